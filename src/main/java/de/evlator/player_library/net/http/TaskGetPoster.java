package de.evlator.player_library.net.http;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Save an InputStream (the poster image) to the file at <code>filePath</code>.
 * If exists it is deleted and re-saved.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskGetPoster extends HttpClientTask {

	public String filePath;

	/**
	 * Copies <code>aStream</code> to the file at <code>filePath</code>.
	 * 
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		boolean aOK = false;
		try {
			final File file = new File (filePath);
			if (file.exists ()) {
				FileManager.deleteRecursive (file);
			}
			aOK = FileManager.putContent (file, aStream);
		} catch (final Exception e) {
			Log.e (this, e);
		}

		if (!aOK) {
			setErrorState (HttpClientTaskState.FailureProcessing);
		}
	}
}

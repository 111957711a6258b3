package de.evlator.player_library.net.http;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Save an InputStream to passed file.
 * If exists it is deleted and re-saved.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskGetSubtitle extends HttpClientTask {

	public File file;

	/**
	 * Copies <code>aStream</code> to file.
	 * 
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		boolean aOK = false;
		try {
			// The file must be set before processing. Otherwise the resulting exception is caught
			// below and ends in FailureProcessing.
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

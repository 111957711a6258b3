package de.evlator.player_library.net.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Save an InputStream (the poster image) to the file at <code>filePath</code>, as {@link TaskGetSubtitle} saves
 * to its file.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskGetPoster extends TaskGetSubtitle {

	public String filePath;

	/**
	 * Copies <code>aStream</code> to the file at <code>filePath</code>.
	 * 
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {
		file = new File (filePath);
		super.onProcess (aStream);
	}
}

package de.evlator.player_library.net.http;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads a marlin license from the response as a string.
 * 
 */
@SuppressWarnings( "javadoc" )
public class TaskRequestLicense extends HttpClientTask {

	public String aData;
	
	/**
	 * Converts aStream to string.  
	 * 
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		try {
			// Always decoded as UTF-8, independent of the platform default. On failure aData keeps
			// its previous value.
			aData = StreamUtil.getContent(aStream, Charset.forName("UTF-8"));
		} catch (final Exception e) {
			Log.e (this, e);
			setErrorState (HttpClientTaskState.FailureProcessing);
		}		
	}
}

/*
 * Copies the response body into a temporary file and, only when the copy and the close both
 * succeed, moves that file onto the target; otherwise the temporary file is deleted and the task
 * gets FailureProcessing, or the pump error is rethrown.
 */
package de.evlator.player_library.net.http;

import android.support.annotation.NonNull;

import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.io.StreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings( "javadoc" )
public class HttpClientFileDownloadTask extends HttpClientStreamTask {

	@NonNull
	private final File aFile;

	public HttpClientFileDownloadTask(@NonNull final File aFile) {

		super ();
		this.aFile = aFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.evlator.player_library.net.http.HttpClientTask#onProcess(java.io.InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		boolean success = false;
		// The do-while(false) block lets the missing-temp-file case break straight to the failure
		// check.
		do {
			final File aTmp = FileManager.getInstance ().createTempFile ();
			if (aTmp == null) {
				break;
			}
			final OutputStream aOutput = new FileOutputStream (aTmp);
			boolean ok;
			try {
				StreamUtil.pump (aStream, aOutput);
				ok = true;
			} catch (final Throwable e) {
				// A read or write error closes and deletes the partial temporary file before
				// rethrowing, so no error state is set on this path.
				try {
					aOutput.close ();
				} catch (final IOException e1) {
				}
				FileManager.deleteRecursive (aTmp);
				throw e;
			}
			try {
				aOutput.close ();
			} catch (final IOException e) {
				ok = false;
			}
			if (ok && FileManager.move (aTmp, aFile, true)) {
				success = true;
			} else {
				FileManager.deleteRecursive (aTmp);
			}
		} while (false);
		if (!success) {
			setErrorState (HttpClientTaskState.FailureProcessing);
		}
	}

}

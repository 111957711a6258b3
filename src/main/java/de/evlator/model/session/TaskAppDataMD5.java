/*
 * Downloads the app data, hashes its body with MD5 and compares it with the hash it was given.
 * When the two differ, it tells the restart listener on the foreground handler's thread that a
 * restart is needed.
 */
package de.evlator.model.session;

import android.text.TextUtils;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.utils.Helper;

import java.io.IOException;
import java.io.InputStream;

class TaskAppDataMD5 extends HttpClientTask
{
	private final SessionHandler.RestartCheckListener listener;
	private final String               lastAppDataMD5;


	TaskAppDataMD5(SessionHandler.RestartCheckListener listener, String appDataMD5)
	{
		this.listener = listener;
		lastAppDataMD5 = appDataMD5;
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String jsonString = StreamUtil.getContent(pIS);
			final String currentMD5 = Helper.md5str(jsonString);
			// TextUtils.equals counts two nulls as equal, so a stored hash of null triggers a
			// restart for any non-null new hash, while an equal hash does nothing.
			if (!TextUtils.equals(currentMD5, lastAppDataMD5))
			{
				// Posted rather than called directly, so the listener runs on the foreground
				// handler's thread and not on the network thread.
				SessionHandler.getForegroundHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onRestartRequired();
					}
				});
			}
		}
		catch (final Throwable t)
		{
			// IOExceptions werden weitergereicht, alles andere wird geschluckt
			if (t instanceof IOException)
				throw (IOException) t;
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}
}

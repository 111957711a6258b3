/*
 * Parses the JSON response of an e-call request and keeps its "fileWritten" flag, which callers
 * read through isSuccess after the task has run.
 */
package de.evlator.model.session;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.util.Log;
import de.evlator.utils.JSONUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskECall extends HttpClientTask
{
	private static final String PROP_SUCCESS = "fileWritten";

	private boolean outSuccess;


	public TaskECall()
	{
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String content = StreamUtil.getContent(pIS);
			final JSONObject json = new JSONObject(content);
			// A missing or non-boolean flag counts as false.
			outSuccess = JSONUtils.getBoolean(json, PROP_SUCCESS, false);
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			// Reset so that a parse failure never reports success alongside the error state.
			outSuccess = false;
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	public boolean isSuccess()
	{
		return outSuccess;
	}
}

/*
 * Parses the JSON response of a status request and keeps its "isAccessable" flag, which callers
 * read through isAccessable after the task has run.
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

public class TaskStatus extends HttpClientTask
{
	private static final String PROP_ACCESS = "isAccessable";

	private boolean outIsAccessable;


	public TaskStatus()
	{
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String content = StreamUtil.getContent(pIS);
			final JSONObject json = new JSONObject(content);
			// Defaults to false when the flag is missing or is not a boolean.
			outIsAccessable = JSONUtils.getBoolean(json, PROP_ACCESS, false);
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			// Forced to false so that a parse error never reports the service as accessible.
			outIsAccessable = false;
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	public boolean isAccessable()
	{
		return outIsAccessable;
	}
}

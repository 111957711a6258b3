/*
 * Turns a JSON response into a FlapInfo of stations with approach and departure times, which
 * callers read through getFlapInfo after processing. createDebugDataForInfoFlap builds the same
 * structure from a bundled asset instead of the network and rewrites its times around the current
 * clock.
 */
package de.evlator.model.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.data.FlapInfo;
import de.evlator.data.Station;
import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.net.http.HttpClientTask;
import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfoFlapData extends HttpClientTask
{
	private String outMessage;
	private FlapInfo outFlapInfo; // holds a list of all Stations together with some informations about time of approach/departure


	public TaskInfoFlapData()
	{
	}


	@Override
	public void onProcess(InputStream pIS) throws IOException
	{
		try
		{
			final String content = StreamUtil.getContent(pIS);
			final JSONObject jsonObj = new JSONObject(content);

			outFlapInfo = FlapInfo.fromJSONObject(jsonObj);
		}
		catch (final JSONException e)
		{
			Log.e(this, e);
			// On a parse error outFlapInfo stays null, so getFlapInfo returns null.
			setErrorState(HttpClientTaskState.FailureProcessing);
		}
	}


	@Nullable
	public String getMessage()
	{
		return outMessage;
	}


	@Nullable
	public FlapInfo getFlapInfo()
	{
		return outFlapInfo;
	}


	@Nullable
	static FlapInfo createDebugDataForInfoFlap(@NonNull Context context)
	{
		FlapInfo info = null;
		try
		{
			final InputStream is = context.getAssets().open("debug_data_info_flap");
			info = FlapInfo.fromJSONObject(new JSONObject(StreamUtil.getContent(is)));

			// Sorgen, dass Abfahrtszeiten korrekt gesetzt sind
			final ArrayList<Station> stations = info.getStations();
			// Times are in seconds, and the first station arrives one hour before now. Each
			// station gets a 5-minute stop and then a 15-minute gap to the next, so arrivals are
			// 20 minutes apart: -60, -40, -20 and 0 minutes for four stations.
			long nowBase = (System.currentTimeMillis() / 1000) - 3600;
			final int countStations = stations.size();
			for (int i = 0; i < countStations; i++)
			{
				final Station station = stations.get(i);
				// Null entries are skipped and do not advance the clock.
				if (station != null)
				{
					station.aApproach = nowBase;
					nowBase += 300;
					station.aDeparture = nowBase;
					nowBase += 15 * 60;
				}
			}
		}
		catch (final Throwable t)
		{
			// Any failure, such as a missing asset or bad JSON, yields null instead of an
			// exception.
			info = null;
		}
		return info;
	}
}

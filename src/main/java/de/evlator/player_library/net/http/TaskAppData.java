/*
 * Reads a JSON object and turns its optional iconTint and background entries, each holding alpha,
 * red, green and blue numbers, into packed ARGB ints.
 */
package de.evlator.player_library.net.http;

import android.graphics.Color;

import de.evlator.player_library.io.StreamUtil;
import de.evlator.player_library.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings( "javadoc" )
public class TaskAppData extends HttpClientTask {

	private static final String	PROP_ALPHA			= "alpha";
	private static final String	PROP_RED			= "red";
	private static final String	PROP_GREEN			= "green";
	private static final String	PROP_BLUE			= "blue";
	private static final String	PROP_BACKGROUND		= "background";
	private static final String	PROP_ICON_TINT		= "iconTint";

	/**
	 * Both fields keep their earlier value when the matching JSON entry is missing or is not an
	 * object.
	 */
	public int	backgroundColor;
	public int	iconTint;

	/**
	 * Parses the stream as JSON and extracts the icon tint and background colors, if present.
	 *
	 * @see HttpClientTask#onProcess(InputStream)
	 */
	@Override
	public void onProcess(final InputStream aStream) throws IOException {

		try {
			final JSONObject aObj = new JSONObject (StreamUtil.getContent(aStream));

			final JSONObject aColor = aObj.optJSONObject (PROP_ICON_TINT);
			if (aColor != null) {
				// Each component is clamped to 0..255 and missing ones default to 255, so
				// {"red":300,"green":-5} gives opaque magenta, argb(255,255,0,255).
				final int a = Math.min (255, Math.max (0, aColor.optInt (PROP_ALPHA, 255)));
				final int g = Math.min (255, Math.max (0, aColor.optInt (PROP_GREEN, 255)));
				final int r = Math.min (255, Math.max (0, aColor.optInt (PROP_RED, 255)));
				final int b = Math.min (255, Math.max (0, aColor.optInt (PROP_BLUE, 255)));
				iconTint = Color.argb (a, r, g, b);
			}
			final JSONObject aBG = aObj.optJSONObject (PROP_BACKGROUND);
			if (aBG != null) {
				// Background components default to 0, so {"alpha":128} alone yields
				// half-transparent black, 0x80000000.
				final int a = Math.min (255, Math.max (0, aBG.optInt (PROP_ALPHA, 0)));
				final int g = Math.min (255, Math.max (0, aBG.optInt (PROP_GREEN, 0)));
				final int r = Math.min (255, Math.max (0, aBG.optInt (PROP_RED, 0)));
				final int b = Math.min (255, Math.max (0, aBG.optInt (PROP_BLUE, 0)));
				backgroundColor = Color.argb (a, r, g, b);
			}
		} catch (final JSONException e) {
			// Only malformed JSON marks the task failed; an IOException from reading the stream
			// propagates to the caller.
			Log.e (this, e);
			setErrorState (HttpClientTaskState.FailureProcessing);
		}
	}

}

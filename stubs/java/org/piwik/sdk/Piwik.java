// Stand-in for the Piwik Android SDK's Piwik: the process-wide entry that makes trackers and keeps the user's opt-out
// (in SharedPreferences, so it outlives the process).
package org.piwik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;

public class Piwik {

	private static final String PREFERENCES_NAME = "org.piwik.sdk";
	private static final String PREFERENCE_OPT_OUT = "piwik.optout";

	private static Piwik sInstance;

	private final SharedPreferences preferences;

	private Piwik(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The one instance; the first call must pass a context, later calls may pass null.
	 */
	public static synchronized Piwik getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Piwik(context.getApplicationContext());
		}
		return sInstance;
	}

	/** Whether the user opted out: then no tracker sends anything. */
	public boolean isOptOut() {
		return preferences.getBoolean(PREFERENCE_OPT_OUT, false);
	}

	public void setOptOut(boolean optOut) {
		preferences.edit().putBoolean(PREFERENCE_OPT_OUT, optOut).apply();
	}

	/**
	 * @param trackerUrl the URL of the tracking endpoint, e.g. "http://host/piwik.php"
	 * @throws MalformedURLException if trackerUrl is not a URL
	 */
	public synchronized Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
		return new Tracker(trackerUrl, siteId, this);
	}
}

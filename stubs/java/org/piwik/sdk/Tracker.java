// Stand-in for the Piwik Android SDK's Tracker: sends each hit as an HTTP GET to the tracker URL with the query
// idsite=<siteId>&rec=1 followed by the hit's parameters (screens: url, action_name; events: url of the last screen
// if any, e_c, e_a, e_n, e_v), on a background thread. Nothing is sent while the user has opted out.
package org.piwik.sdk;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Tracker {

	private static final String TAG = "PiwikTracker";
	private static final int TIMEOUT_MS = 10000;

	private final String trackerUrl;
	private final int siteId;
	private final Piwik piwik;
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "Piwik-Dispatcher");
			thread.setDaemon(true);
			return thread;
		}
	});
	private String lastScreenUrl;

	Tracker(String trackerUrl, int siteId, Piwik piwik) throws MalformedURLException {
		new URL(trackerUrl);
		this.trackerUrl = trackerUrl;
		this.siteId = siteId;
		this.piwik = piwik;
	}

	/**
	 * Sends one hit with the parameters in their order (null values are left out).
	 */
	synchronized void track(Map<String, String> parameters) {
		if (parameters.containsKey("url") && parameters.get("url") != null) {
			lastScreenUrl = parameters.get("url");
		} else if (lastScreenUrl != null) {
			parameters.put("url", lastScreenUrl);
		}
		if (piwik.isOptOut()) {
			return;
		}
		final Uri.Builder builder = Uri.parse(trackerUrl).buildUpon()
				.appendQueryParameter("idsite", String.valueOf(siteId))
				.appendQueryParameter("rec", "1");
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (parameter.getValue() != null) {
				builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
			}
		}
		final String hit = builder.build().toString();
		dispatcher.execute(new Runnable() {
			@Override
			public void run() {
				send(hit);
			}
		});
	}

	private static void send(String hit) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(hit).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			final int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode > 299) {
				Log.w(TAG, "Hit refused with " + responseCode + ": " + hit);
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot send hit " + hit, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

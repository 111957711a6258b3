/*
 * Wraps the Piwik SDK in static methods for screen and event tracking. initialize must run first;
 * until then tracking reports disabled, opt-out changes are ignored and no tracker is created. The
 * tracker is built lazily from the stored URL and site id, and rebuilt after setTrackerSettings
 * changes either of them.
 */
package de.evlator.bahn_base.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import java.net.MalformedURLException;

import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackHelper;

public class Tracker {

	private Tracker() {
	}

	private static org.piwik.sdk.Tracker sTracker;

	private static boolean sInitialized;

	private static int sTrackerSiteId;

	private static String sTrackerUrl;

	public static synchronized boolean isTrackingEnabled() {
		return sInitialized && !Piwik.getInstance(null).isOptOut();
	}

	public static void setTrackingEnabled(final boolean enabled) {
		if (sInitialized) {
			Piwik.getInstance(null).setOptOut(!enabled);
		}
	}

	@Nullable
	private static synchronized org.piwik.sdk.Tracker tracker() {
		// No tracker exists while the site id is 0, so track calls do nothing until settings give
		// a nonzero id. A malformed URL clears sTrackerUrl, so the next call falls back to the
		// built-in default address.
		if (sTracker == null && sInitialized && sTrackerSiteId != 0) {
			try {
				sTracker = Piwik.getInstance(null).newTracker(sTrackerUrl == null ? "https://piwik.tracking.example/" : sTrackerUrl, sTrackerSiteId);
			} catch (final MalformedURLException e) {
				sTrackerUrl = null;
			}
		}
		return sTracker;
	}

	static synchronized void initialize(@NonNull Context ctx) {
		// Later calls pass null and rely on the instance created here with a context.
		Piwik.getInstance(ctx);
		sInitialized = true;
	}

	public static synchronized void trackScreen(final String screen, final String title) {
		final org.piwik.sdk.Tracker tracker = tracker();
		if (tracker != null) {
			TrackHelper.track().screen(screen).title(title).with(tracker);
		}
	}

	public static synchronized void trackEvent(final String category, final String action, final String label, final Float value) {
		final org.piwik.sdk.Tracker tracker = tracker();
		if (tracker != null) {
			TrackHelper.track().event(category, action).name(label).value(value).with(tracker);
		}
	}

	public static synchronized void setTrackerSettings(final @Nullable @Size(min = 1) String trackerUrl, final int trackerId) {
		if (!TextUtils.equals(sTrackerUrl, trackerUrl) || sTrackerSiteId != trackerId) {
			sTrackerUrl = trackerUrl;
			sTrackerSiteId = trackerId;
			sTracker = null;
		}
	}

}

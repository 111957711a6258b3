/*
 * Tests what Tracker sends to the stub server's piwik endpoint. Sending happens in the background,
 * so the test collects the hits that arrive and compares them as sorted "idsite url" strings. A
 * site id of 0 and disabled tracking both send nothing, and later settings replace earlier ones.
 */
package de.evlator.bahn_base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * What the tracker sends: nothing without a site id or while the user has opted out, else each screen to the site
 * that the app data names last.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
	private static final String URL = "http://127.0.0.1:8080/piwik.php";

	@Test
	public void sendsOnlyForNamedSiteAndNotWhileOptedOut() throws Exception
	{
		final PortalServer server = Apps.server();
		// Site id 0 counts as no site, so this screen must not reach the server.
		Tracker.setTrackerSettings(URL, 0);
		Tracker.trackScreen("no-site", null);
		Tracker.setTrackerSettings(URL, 7);
		Tracker.trackScreen("site-7", null);
		Tracker.setTrackingEnabled(false);
		assertFalse(Tracker.isTrackingEnabled());
		Tracker.trackScreen("opted-out", null);
		Tracker.setTrackingEnabled(true);
		Tracker.setTrackerSettings(URL, 8);
		Tracker.trackScreen("site-8", null);

		// Waits up to 5000 ms for the two expected hits, then 500 ms more so that an unexpected
		// third hit would also arrive.
		new AppHost().runUntil(() -> server.getPiwikHits().size() >= 2, 5000);
		new AppHost().runFor(500);
		final List<String> hits = new ArrayList<>();
		for (final Map<String, String> hit : server.getPiwikHits())
		{
			hits.add(hit.get("idsite") + " " + hit.get("url"));
		}
		// Sorting makes the comparison independent of arrival order.
		Collections.sort(hits);
		assertEquals("[7 site-7, 8 site-8]", hits.toString());
	}
}

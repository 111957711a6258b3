package de.evlator.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Job 5: with the Piwik site named by the app data, pages and app-close/app-open reach the tracker; after
 * pit://setTrackingStatus/0 in a page nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest
{
	private AppHost aHost;
	private PortalServer aServer;

	@After
	public void tearDown()
	{
		aHost.close();
	}

	@Test
	public void pagesAndAppScreensTrackedUntilOptOut() throws Exception
	{
		aHost = Apps.startToMainScreen();
		aServer = PortalServer.start();
		final WebView web = Apps.find(aHost, WebView.class);
		// The first hit is named "app/" plus the URL the WebView was last given, and the check
		// waits up to 5 seconds of real time for it.
		assertTrue(aHost.runUntil(() -> tracked("app/" + shadowOf(web).getLastLoadedUrl()), 5000));
		AppHost.finishLoading(web);

		AppHost.tapLink(web, "http://127.0.0.1:8080/portal/info.html");
		AppHost.finishLoading(web);
		aHost.toBackground();
		aHost.toForeground();
		assertTrue(aHost.runUntil(() -> tracked("app-open"), 5000));
		assertTrue(tracked("app/http://127.0.0.1:8080/portal/info.html?app=1&lang=en"));
		assertTrue(tracked("app-close"));
		for (final Map<String, String> hit : aServer.getPiwikHits())
		{
			assertEquals("7", hit.get("idsite"));
		}

		AppHost.tapLink(web, "pit://setTrackingStatus/0");
		aHost.runFor(500);
		assertEquals("javascript:try{setTrackingStatus(false)}catch(error){}", shadowOf(web).getLastLoadedUrl());
		// Clearing the recorded hits here makes the later count of zero cover only what happens
		// after the opt-out.
		aServer.clear();
		AppHost.tapLink(web, "http://127.0.0.1:8080/portal/bistro.html");
		AppHost.finishLoading(web);
		aHost.toBackground();
		aHost.toForeground();
		aHost.runFor(2000);
		assertEquals(0, aServer.getPiwikHits().size());

		AppHost.tapLink(web, "pit://setTrackingStatus/1");
		AppHost.tapLink(web, "http://127.0.0.1:8080/portal/tickets.html");
		assertTrue(aHost.runUntil(() -> tracked("app/http://127.0.0.1:8080/portal/tickets.html?app=1&lang=en"), 5000));
	}

	/**
	 * True when any recorded hit's "url" parameter equals the given text exactly; a hit without
	 * that parameter never matches, since equals on null gives false.
	 */
	private boolean tracked(final String url)
	{
		for (final Map<String, String> hit : aServer.getPiwikHits())
		{
			if (url.equals(hit.get("url")))
			{
				return true;
			}
		}
		return false;
	}
}

/*
 * Tests portal URLs against a started app whose main screen talks to the stub PortalServer.
 * MainActivity turns aliases and full URLs into portal URLs with app and language parameters. The
 * page's WebViewClient completes own-host links by reloading them, passes other hosts through, and
 * swallows app links. It also reacts to load errors depending on network state and the failing
 * URL. Each test stores its host in the field so that close() can shut it down.
 */
package de.evlator.bahn_base.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.bahn_base.R;
import de.evlator.model.session.SessionHandler;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.dialog.NetworkDownDialog;

/**
 * How portal URLs are built from aliases (MainActivity) and decorated or caught in pages (WebViewClient).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalUrlTest
{
	private static final String BASE = PortalServer.BASE_URL;

	private AppHost host;

	@After
	public void close()
	{
		host.close();
	}

	@Test
	public void aliasesBecomePortalUrlsWithAppAndLanguage() throws Exception
	{
		host = Apps.startToMainScreen();
		final MainActivity main = (MainActivity) host.current();

		// A relative alias is put after BASE and gets app=1 and lang=en, English being the
		// language in effect here.
		assertEquals(BASE + "/portal/info.html?app=1&lang=en", main.constructUrl("/portal/info.html"));
		// buildUrlWith adds the missing leading slash, giving the same result as constructUrl.
		assertEquals(BASE + "/portal/info.html?app=1&lang=en", main.buildUrlWith("portal/info.html"));
		assertNull(main.constructUrl(null));
		// full URLs are kept, with app=1 added once
		assertEquals("http://example.org/a?b=2&app=1", main.buildUrlWith("http://example.org/a?b=2"));
		// A URL that already has app=1 is returned unchanged, so the parameter is never doubled.
		assertEquals(BASE + "/x?app=1", main.buildUrlWith(BASE + "/x?app=1"));
		// An empty string comes back as it is, and null as null.
		assertEquals("", main.buildUrlWith(""));
		assertNull(main.buildUrlWith(null));

		// These SessionHandler statics add theme=<operator> to the URL; they are set back to false
		// and null after the assertion.
		SessionHandler.sIsDeveloperSystem = true;
		SessionHandler.sOperator = "dev";
		// A language change shows at once as lang=de in the next built URL.
		Application.setLanguageIfNeeded(main, "de", false, false);
		assertEquals(BASE + "/?app=1&lang=de&theme=dev", main.constructUrl("/"));
		SessionHandler.sIsDeveloperSystem = false;
		SessionHandler.sOperator = null;
	}

	@Test
	public void ownHostLinksGetWhatTheyLackAndOthersPassAsTheyAre() throws Exception
	{
		host = Apps.startToMainScreen();
		final WebView web = Apps.find(host, WebView.class);
		final android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

		// true means the client handled the link itself: an own-host link lacking lang is reloaded
		// with lang=en appended.
		assertTrue(client.shouldOverrideUrlLoading(web, BASE + "/portal/news.html?app=1"));
		assertEquals(BASE + "/portal/news.html?app=1&lang=en", shadowOf(web).getLastLoadedUrl());
		// The missing app=1 is appended after the existing lang=de, which is kept.
		assertTrue(client.shouldOverrideUrlLoading(web, BASE + "/portal/news.html?lang=de"));
		assertEquals(BASE + "/portal/news.html?lang=de&app=1", shadowOf(web).getLastLoadedUrl());
		// A complete own-host link, a foreign host and an empty string all return false, so
		// WebView loads them itself.
		assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/portal/news.html?app=1&lang=en"));
		assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/page.html"));
		assertFalse(client.shouldOverrideUrlLoading(web, ""));
		// A link in the app's own pit scheme returns true without loading anything, so the last
		// loaded URL stays as it was.
		assertTrue("other app links are swallowed", client.shouldOverrideUrlLoading(web, "pit://other"));

		// a pdf with no app to show it goes to the online viewer
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, BASE + "/portal/fahrplan.pdf"));
		// The pdf URL is appended to the viewer URL without encoding.
		assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" + BASE + "/portal/fahrplan.pdf",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void loadErrorsOfPartsAreIgnoredWhileTheNetworkIsUpAndRetriedFromTheDialog() throws Exception
	{
		host = Apps.startToMainScreen();
		final WebView web = Apps.find(host, WebView.class);
		final android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
		final String page = AppHost.finishLoading(web);
		web.loadUrl(page);

		// A failed part from another URL while the network is up is ignored: the page is not
		// replaced and no dialog opens.
		client.onReceivedError(web, -2, "net::ERR_FAILED", "http://example.org/ad.js");
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		assertNull(ShadowDialog.getLatestDialog());

		final ConnectivityManager cm = (ConnectivityManager) host.current().getSystemService(Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo up = cm.getActiveNetworkInfo();
		// No active network counts as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		client.onReceivedError(web, -2, "net::ERR_FAILED", "http://example.org/ad.js");
		assertTrue("offline, any error counts", ShadowDialog.getLatestDialog().isShowing());
		// Offline, even a part's error blanks the page and shows the dialog.
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().dismiss();

		// An error of the page itself opens a NetworkDownDialog.
		client.onReceivedError(web, -2, "net::ERR_FAILED", page);
		final NetworkDownDialog dialog = (NetworkDownDialog) ShadowDialog.getLatestDialog();
		// Yes retries only when a network is available; otherwise the dialog stays open.
		dialog.findViewById(R.id.popupdialog_button_yes).performClick();
		assertTrue("no retry while the network is down", dialog.isShowing());
		// With the network back, Yes closes the dialog and reloads the failed page.
		shadowOf(cm).setActiveNetworkInfo(up);
		dialog.findViewById(R.id.popupdialog_button_yes).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
	}
}

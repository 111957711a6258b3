package de.evlator.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.app.SplashActivity;
import de.evlator.stubs.host.AppHost;
import de.evlator.testing.Apps;

/**
 * Job 3: on another network (the check's name does not resolve and the train's server is out of reach) with the
 * network up, the splash shows the wrong-network page. It runs in the pom's execution other-wifi, with another
 * Wi-Fi's name service (stubs/server/hosts-other-wifi).
 */
@RunWith(RobolectricTestRunner.class)
public class WrongNetworkTest
{
	private final AppHost aHost = new AppHost();

	@After
	public void tearDown()
	{
		aHost.close();
	}

	@Test
	public void showsWrongNetworkPageInSplash() throws Exception
	{
		aHost.launch();
		assertTrue(aHost.runUntil(() -> Apps.find(aHost, WebView.class) != null
				&& shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl() != null, 15000));
		assertEquals("http://127.0.0.1:8080/portal/wrongwlan.html?lang=en", shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl());
		aHost.runFor(3000);
		assertTrue(aHost.current() instanceof SplashActivity);
	}
}

package de.evlator.start;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.app.MainActivity;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Job 4: back from the background the app reads its data again and keeps the screen while the data is the same;
 * changed data, or another Wi-Fi, start it again through the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnFromBackgroundTest
{
	private AppHost aHost;

	@After
	public void tearDown() throws Exception
	{
		Apps.server().setAppDataVariant(null);
		aHost.close();
	}

	@Test
	public void sameDataKeepsScreenChangedDataRestarts() throws Exception
	{
		aHost = Apps.startToMainScreen();
		final PortalServer server = Apps.server();
		final Activity main = aHost.current();

		aHost.toBackground();
		aHost.toForeground();
		assertTrue("app data read again", aHost.runUntil(() -> server.getRequestCount(PortalServer.PATH_APP_DATA) == 1, 5000));
		aHost.runFor(2000);
		assertSame(main, aHost.current());

		server.setAppDataVariant(PortalServer.VARIANT_CHANGED);
		aHost.toBackground();
		aHost.toForeground();
		assertTrue(aHost.runUntil(() -> aHost.current() != main && aHost.current() instanceof MainActivity, 30000));
		assertTrue(MainScreen.drawer(aHost.current()).contains("News"));
	}

	@Test
	public void anotherWifiRestarts() throws Exception
	{
		aHost = Apps.startToMainScreen();
		cycle("ICE");
		assertTrue("first Wi-Fi after mobile data", aHost.runUntil(() -> aHost.current() instanceof MainActivity, 30000));
		final Activity main = aHost.current();

		cycle("ICE");
		aHost.runFor(3000);
		assertSame("same Wi-Fi again", main, aHost.current());

		cycle("Hotel");
		assertTrue(aHost.runUntil(() -> aHost.current() != main && aHost.current() instanceof MainActivity, 30000));
	}

	/**
	 * To the background, the network goes and comes back on the Wi-Fi ssid, back to the foreground.
	 */
	private void cycle(final String ssid)
	{
		aHost.toBackground();
		Device.disconnect();
		aHost.runFor(200);
		Device.connect(ssid);
		aHost.runFor(200);
		aHost.toForeground();
	}
}

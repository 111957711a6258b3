/*
 * Launches the app through AppHost in two failure modes and waits, using runUntil with time
 * limits, for the splash to show NetworkDownDialog. In the first, the device reports no network.
 * In the second, the device is connected, but a local HttpServer on the portal server's host and
 * port answers every request with 500. Each test then restores the conditions, presses the
 * dialog's yes button and expects the main activity. tearDown closes the host and stops the
 * failing server if one was started.
 */
package de.evlator.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.bahn_base.app.SplashActivity;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.dialog.NetworkDownDialog;

/**
 * Job 2: started without a network, the splash shows the network-down dialog; its button starts again once the
 * network is back. A server that fails a start-up request with the network up gets the same dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkDownAtStartTest
{
	private final AppHost aHost = new AppHost();
	private HttpServer aFailingServer;

	@After
	public void tearDown()
	{
		aHost.close();
		if (aFailingServer != null)
		{
			aFailingServer.stop(0);
		}
	}

	@Test
	public void retryButtonRestartsOnceNetworkIsUp() throws Exception
	{
		Apps.server();
		Device.disconnect();
		aHost.launch();
		assertTrue(aHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof NetworkDownDialog, 10000));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// A retry while still disconnected must leave the dialog open and the splash current.
		dialog.findViewById(R.id.popupdialog_button_yes).performClick();
		aHost.runFor(3000);
		assertTrue("still down: the dialog stays", dialog.isShowing());
		assertTrue(aHost.current() instanceof SplashActivity);

		// connect(null) reports mobile data; the retry then dismisses the dialog at once, before
		// the main activity is reached.
		Device.connect(null);
		dialog.findViewById(R.id.popupdialog_button_yes).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(aHost.runUntil(() -> aHost.current() instanceof MainActivity, 30000));
	}

	@Test
	public void appDataServerErrorWithNetworkUpShowsTheDialogAndItsButtonStartsAgain() throws Exception
	{
		// The portal server is stopped first so that the failing server can bind its host and
		// port; a length of -1 sends the 500 with no body.
		PortalServer.stop();
		aFailingServer = HttpServer.create(new InetSocketAddress(PortalServer.HOST, PortalServer.PORT), 0);
		aFailingServer.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		aFailingServer.start();
		aHost.launch();
		assertTrue(aHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof NetworkDownDialog, 10000));

		aFailingServer.stop(0);
		Apps.server();
		ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_button_yes).performClick();
		assertTrue(aHost.runUntil(() -> aHost.current() instanceof MainActivity, 30000));
	}
}

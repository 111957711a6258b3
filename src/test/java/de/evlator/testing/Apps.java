package de.evlator.testing;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.IOException;

import de.evlator.bahn_base.app.MainActivity;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.ui.utils.ViewUtil;

/**
 * Test helpers: the app started as Android starts it, against the portal server stand-in.
 */
public final class Apps
{
	private Apps()
	{
	}

	/**
	 * The server stand-in, running in this process, with its recordings cleared.
	 */
	public static PortalServer server() throws IOException
	{
		final PortalServer server = PortalServer.start();
		assertTrue("port 8080 is held by another process", server.isInProcess());
		server.clear();
		return server;
	}

	/**
	 * Starts the server and the app through the manifest's launcher and runs it until the main screen shows.
	 */
	public static AppHost startToMainScreen() throws IOException
	{
		server();
		final AppHost host = new AppHost();
		host.launch();
		assertTrue("the main screen did not show", host.runUntil(() -> host.current() instanceof MainActivity, 30000));
		host.runFor(1000);
		return host;
	}

	/**
	 * The first view of a class in the front activity's window.
	 */
	public static <T extends View> T find(final AppHost host, final Class<T> type)
	{
		return ViewUtil.findViewByClass(host.current().getWindow().getDecorView(), type);
	}
}

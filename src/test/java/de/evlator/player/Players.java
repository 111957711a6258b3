package de.evlator.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;

import de.evlator.bahn_base.app.PlayerActivity;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Test helpers for the player: a media link followed in the main screen's page, and the player that plays.
 */
final class Players
{
	static final String LINK = "pitmedia://" + PortalServer.HOST + ":" + PortalServer.PORT + "/";

	private Players()
	{
	}

	/**
	 * Follows the link in the main screen's WebView and runs the app until PlayerActivity is in front.
	 */
	static Activity follow(final AppHost host, final String url)
	{
		AppHost.tapLink(Apps.find(host, WebView.class), url);
		assertTrue("no player for " + url, host.runUntil(() -> host.current() instanceof PlayerActivity, 10000));
		return host.current();
	}

	/**
	 * The window manager's part that Robolectric leaves out: the resumed activity's window becomes visible.
	 */
	static void showWindow(final Activity activity)
	{
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	/**
	 * The ExoPlayer of the player activity's widget, or null while none is prepared.
	 */
	static SimpleExoPlayer player(final Activity activity)
	{
		return (SimpleExoPlayer) field(field(activity, "aPlayer"), "aPlayer");
	}

	private static Object field(final Object owner, final String name)
	{
		try
		{
			final Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

package de.evlator.player;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.lang.reflect.Field;

import org.junit.After;

import de.evlator.bahn_base.app.PlayerActivity;
import de.evlator.player_library.widget.PlayerWidget;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Base of the player's tests through the app: a media link followed in the main screen's page, and the player that
 * plays it.
 */
abstract class PlayerApp
{
	static final String LINK = "pitmedia://" + PortalServer.HOST + ":" + PortalServer.PORT + "/";

	/**
	 * The app, started by each test.
	 */
	AppHost host;

	@After
	public void tearDown()
	{
		if (host != null)
		{
			host.close();
		}
	}

	/**
	 * Follows the link in the main screen's WebView and runs the app until PlayerActivity is in front.
	 */
	Activity follow(final String url)
	{
		AppHost.tapLink(Apps.find(host, WebView.class), url);
		assertTrue("no player for " + url, host.runUntil(() -> host.current() instanceof PlayerActivity, 10000));
		return host.current();
	}

	/**
	 * Follows the media link of the hash and runs the app until the video plays.
	 */
	Activity play(final String hash)
	{
		return playLink(LINK + hash);
	}

	/**
	 * Follows the link and runs the app until the video plays.
	 */
	Activity playLink(final String url)
	{
		final Activity activity = follow(url);
		assertTrue("playback did not start", host.runUntil(() -> player(activity) != null
				&& player(activity).getPlaybackState() == Player.STATE_READY, 10000));
		return activity;
	}

	/**
	 * The ExoPlayer of the player activity's widget, or null while none is prepared.
	 */
	static SimpleExoPlayer player(final Activity activity)
	{
		return (SimpleExoPlayer) field(widget(activity), "aPlayer");
	}

	/**
	 * The player activity's widget.
	 */
	static PlayerWidget widget(final Activity activity)
	{
		return (PlayerWidget) field(activity, "aPlayer");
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

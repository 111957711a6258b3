package de.evlator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.evlator.bahn_base.app.MainActivity;
import de.evlator.player_library.R;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Job: a media link that cannot be played (a hash the server doesn't know, no hash, an encrypted video whose
 * licence is refused) tells the user why, and nothing plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerErrorsTest extends PlayerApp
{
	@Test
	public void unknownHashMissingHashAndRefusedLicence() throws Exception
	{
		host = Apps.startToMainScreen();
		final PortalServer server = Apps.server();

		assertToast("0000000000000000", R.string.pit_text_external_error_request_movie_token_failed);
		assertEquals(1, server.getRequestCount("/player/token"));
		// the link's path holds no hash: the widget's check (10002) comes before the handler's (10103)
		assertToast("", R.string.pit_text_external_error_no_parameters_found);
		assertEquals(1, server.getRequestCount("/player/token"));
		assertToast(PortalServer.HASH_ENCRYPTED, R.string.pit_text_external_error_receiving_license_failed);
		assertEquals(1, server.getRequestCount("/player/license"));
		assertEquals(0, server.getRequestCount("/player/video/alpen.mp4"));
	}

	/**
	 * Follows the media link for the hash, expects the toast with the text and no player, then closes the player.
	 */
	private void assertToast(final String hash, final int text)
	{
		ShadowToast.reset();
		final Activity activity = follow(LINK + hash);
		final String expected = activity.getString(text);
		assertTrue("no toast for " + hash, host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
		host.runFor(1000);
		assertNull("a player for " + hash, player(activity));
		assertEquals(1, ShadowToast.shownToastCount());
		activity.findViewById(R.id.pit_player_close).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 5000));
	}
}

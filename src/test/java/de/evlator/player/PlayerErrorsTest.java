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
	 * A licence that comes while the app is in the background starts no playback. The licence service stand-in refuses
	 * every token, so after its refusal the widget is handed a grant, as MediaHandler hands it on; a try to play would
	 * show the stand-in's refusal to decrypt as a second toast.
	 */
	@Test
	public void aLicenceInTheBackgroundPlaysNothing() throws Exception
	{
		host = Apps.startToMainScreen();
		ShadowToast.reset();
		final Activity activity = follow(LINK + PortalServer.HASH_ENCRYPTED);
		final String refused = activity.getString(R.string.pit_text_external_error_receiving_license_failed);
		assertTrue(host.runUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 10000));
		host.toBackground();
		widget(activity).onGetLicenseSuccess("License done");
		host.runFor(1000);
		assertEquals("the player tried to play in the background", 1, ShadowToast.shownToastCount());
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

package de.evlator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.evlator.bahn_base.app.MainActivity;
import de.evlator.player_library.R;
import de.evlator.player_library.ui.ScaleFitImageView;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Job: an unencrypted video from a media link plays, pauses and resumes, the close button ends the player, and the
 * position is kept for the next start of the video until it has played to its end; a direct media link plays too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPlayTest extends PlayerApp
{
	@Test
	public void playPauseCloseAndResume() throws Exception
	{
		host = Apps.startToMainScreen();
		final Activity activity = follow(LINK + PortalServer.HASH_PLAIN);
		// Looked up right after the activity comes to the front, so it can be checked both for the
		// loaded poster and for being hidden once playback runs.
		final ScaleFitImageView curtain = (ScaleFitImageView) activity.findViewById(R.id.pit_player_curtain);
		assertTrue("playback did not start", host.runUntil(() -> player(activity) != null
				&& player(activity).getPlaybackState() == Player.STATE_READY, 10000));
		// A drawable of the expected width on the curtain shows that the poster was loaded into
		// it.
		assertEquals("the poster was not shown", 160, curtain.getDrawable().getIntrinsicWidth());
		final SimpleExoPlayer player = player(activity);
		assertEquals(View.GONE, curtain.getVisibility());
		assertEquals("no audio choice for one audio track", View.GONE, activity.findViewById(R.id.pit_audio_control).getVisibility());
		final long start = player.getCurrentPosition();
		host.runFor(1000);
		// Allows 100 ms of slack against the 1000 ms that ran, for clock steps.
		assertTrue(player.getCurrentPosition() >= start + 900);

		final View playPause = activity.findViewById(R.id.pit_player_play_pause);
		playPause.performClick();
		// Read directly after the click; 1000 ms later the position must be unchanged and
		// playWhenReady false.
		final long paused = player.getCurrentPosition();
		host.runFor(1000);
		assertFalse(player.getPlayWhenReady());
		assertEquals(paused, player.getCurrentPosition());
		playPause.performClick();
		host.runFor(1000);
		assertTrue(player.getCurrentPosition() >= paused + 900);

		activity.findViewById(R.id.pit_player_close).performClick();
		assertTrue("the close button did not end the player", host.runUntil(() -> host.current() instanceof MainActivity, 5000));
		// The old player object still reports its position. Worked bound: start ≥ 0, then ≥ start
		// + 900 before the pause, then ≥ paused + 900 after the resume, so at least 1800.
		final long kept = player.getCurrentPosition();
		assertTrue(kept >= 1800);

		final Activity again = play(PortalServer.HASH_PLAIN);
		// A new activity and a new player; starting at or after kept shows the position was
		// resumed.
		assertTrue("the kept position was not resumed", player(again).getCurrentPosition() >= kept);
		// Playing to the end must drop the kept position, which the third start checks by needing
		// a position below 1000.
		assertTrue("the video did not end", host.runUntil(() -> player(again).getPlaybackState() == Player.STATE_ENDED, 10000));
		again.findViewById(R.id.pit_player_close).performClick();
		assertTrue(host.runUntil(() -> host.current() instanceof MainActivity, 5000));

		final Activity third = play(PortalServer.HASH_PLAIN);
		assertTrue("the position was kept after the end", player(third).getCurrentPosition() < 1000);
		// No toast at any point means no error was reported during the whole run.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A media link whose scheme ends in ".direct" names the video itself: it plays over http, without a movie token.
	 */
	@Test
	public void directLinkPlays() throws Exception
	{
		host = Apps.startToMainScreen();
		final PortalServer server = Apps.server();
		// The path names the video file itself, so no hash and no token step are involved.
		playLink("pitmedia.direct://" + PortalServer.HOST + ":" + PortalServer.PORT + "/player/video/schwarzwald.mp4");
		// Zero token requests proves the direct link skipped the movie token.
		assertEquals(0, server.getRequestCount("/player/token"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}

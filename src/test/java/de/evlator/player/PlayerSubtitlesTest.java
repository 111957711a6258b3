package de.evlator.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.player_library.R;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.utils.ViewUtil;

/**
 * Job: the side-loaded SRT subtitles show the cue of the position, the subtitle dialog switches between the
 * languages and off, and the audio button shows for a video with two audio tracks. The video's third subtitle link
 * has no id (no file name): it is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitlesTest extends PlayerApp
{
	private static final String DE_CUE_2 = "Der Zug fährt am Ufer entlang\nnach Friedrichshafen.";
	private static final String EN_CUE_2 = "The train runs along the shore\nto Friedrichshafen.";

	@Test
	public void cuesAndLanguageChoice() throws Exception
	{
		host = Apps.startToMainScreen();
		final Activity activity = play(PortalServer.HASH_SUBTITLED);
		final SimpleExoPlayer player = player(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pit_audio_control).getVisibility());
		final View subtitleButton = activity.findViewById(R.id.pit_subTitle_control);
		assertEquals(View.VISIBLE, subtitleButton.getVisibility());

		// pause in the second cue (3.5 s to 6.5 s), which has two lines
		assertTrue(host.runUntil(() -> player.getCurrentPosition() >= 4000, 10000));
		activity.findViewById(R.id.pit_player_play_pause).performClick();
		final TextView subtitles = (TextView) activity.findViewById(R.id.pit_player_subtitles);

		assertEquals("Deutsch, English and off", 3, choose(subtitleButton, "Deutsch"));
		assertEquals(DE_CUE_2, subtitles.getText().toString());
		choose(subtitleButton, "English");
		assertEquals(EN_CUE_2, subtitles.getText().toString());
		choose(subtitleButton, activity.getString(R.string.pit_player_view_subtitles_off));
		assertEquals(View.GONE, subtitles.getVisibility());
		choose(subtitleButton, "Deutsch");
		assertEquals(View.VISIBLE, subtitles.getVisibility());
		assertEquals(DE_CUE_2, subtitles.getText().toString());
	}

	/**
	 * Taps the subtitle button and the dialog's entry with the label; returns the number of entries.
	 */
	private int choose(final View subtitleButton, final String label)
	{
		subtitleButton.performClick();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		final ListView list = ViewUtil.findViewByClass(dialog.getWindow().getDecorView(), ListView.class);
		int position = 0;
		while (!label.equals(String.valueOf(list.getAdapter().getItem(position))))
		{
			position++;
		}
		list.performItemClick(null, position, position);
		host.runFor(300);
		return list.getAdapter().getCount();
	}
}

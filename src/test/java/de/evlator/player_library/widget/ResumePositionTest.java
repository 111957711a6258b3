/*
 * Stores resume positions through PlayerMaster's static methods, keyed by stream URL in the app's
 * context. It saves a and b, then saves a again: 1000 is replaced by 1500 while b keeps 2000. A
 * URL never saved reads as C.TIME_UNSET, and clearing a removes only a.
 */
package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * PlayerMaster's resume positions: one entry per stream URL; saving again replaces it, clearing removes only it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumePositionTest
{
	/**
	 * Fills only the URL and the position; the other StreamData fields keep their defaults.
	 */
	private static StreamData stream(final String url, final long position)
	{
		final StreamData data = new StreamData();
		data.streamUrl = url;
		data.resumePosition = position;
		return data;
	}

	@Test
	public void keptPerStreamUrl()
	{
		final Context context = RuntimeEnvironment.getApplication();
		PlayerMaster.saveStreamInfo(context, stream("http://h/a.mp4", 1000));
		PlayerMaster.saveStreamInfo(context, stream("http://h/b.mp4", 2000));
		// A second save for the same URL replaces 1000 with 1500 instead of adding an entry.
		PlayerMaster.saveStreamInfo(context, stream("http://h/a.mp4", 1500));
		assertEquals(1500, PlayerMaster.getResumePositionFromStream(context, "http://h/a.mp4"));
		assertEquals(2000, PlayerMaster.getResumePositionFromStream(context, "http://h/b.mp4"));
		assertEquals(C.TIME_UNSET, PlayerMaster.getResumePositionFromStream(context, "http://h/c.mp4"));

		// Clearing by a's URL: afterwards a reads as C.TIME_UNSET while b still reads 2000.
		PlayerMaster.clearStreamInfo(context, stream("http://h/a.mp4", 0));
		assertEquals(C.TIME_UNSET, PlayerMaster.getResumePositionFromStream(context, "http://h/a.mp4"));
		assertEquals(2000, PlayerMaster.getResumePositionFromStream(context, "http://h/b.mp4"));
	}
}

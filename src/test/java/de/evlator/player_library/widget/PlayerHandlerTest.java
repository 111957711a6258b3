/*
 * Builds a PlayerHandler around a PlayerWidget subclass whose overrides record error codes with
 * their messages, the stream data and the curtain path. errorCodes expects 10103 for an empty
 * hash, 10102 when the token request fails, and 10102 with the invalid-URL text for an empty video
 * URL. onlyTheCurrentHashCounts checks that replies tagged with a hash other than the current one
 * change nothing.
 */
package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.player_library.R;

/**
 * PlayerHandler's steps: the error codes it reports, and that only replies for the current hash count. Without a
 * base URL (no media link seen yet) MediaHandler answers at once, so the steps run here without a server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerHandlerTest
{
	/**
	 * Kept parallel with aMessages: entry i of each list comes from the same error call.
	 */
	private final List<Integer> aCodes = new ArrayList<>();
	private final List<String> aMessages = new ArrayList<>();
	/**
	 * Stays null until setStreamData is called, so null means no playable stream was handed over.
	 */
	private StreamData aStreamData;
	private String aCurtain;
	private Context aContext;
	private PlayerHandler aHandler;

	@Before
	public void setUp()
	{
		aContext = RuntimeEnvironment.getApplication();
		// Overriding these package-private methods works because the test is in the widget's
		// package.
		aHandler = new PlayerHandler(new PlayerWidget()
		{
			@Override
			void onPlayerHandlerError(final int pErrorCode, final String pMessageFurther)
			{
				aCodes.add(pErrorCode);
				aMessages.add(pMessageFurther);
			}

			@Override
			void setStreamData(final StreamData pStreamData)
			{
				aStreamData = pStreamData;
			}

			@Override
			void setCurtainFromPath(final String pCurtainPath)
			{
				aCurtain = pCurtainPath;
			}

			@Override
			boolean handleStart()
			{
				return false;
			}
		});
	}

	@Test
	public void errorCodes()
	{
		// An empty hash is reported as 10103 as soon as hook runs.
		aHandler.setVideoHash("");
		aHandler.hook(aContext);
		assertEquals(Arrays.asList(10103), aCodes);

		aHandler.setVideoHash("abc");
		// With no base URL the token request fails at once and is reported as 10102.
		aHandler.hook(aContext);
		assertEquals("the token request failed", Arrays.asList(10103, 10102), aCodes);

		// A success reply with an empty video URL is still an error: 10102, with the invalid-URL
		// text as the third message, and no stream data.
		aHandler.onRequestMovieTokenSuccess("", false, null, null, null, "abc");
		assertEquals(Arrays.asList(10103, 10102, 10102), aCodes);
		assertEquals(aContext.getString(R.string.pit_text_internal_error_invalid_video_url), aMessages.get(2));
		assertNull(aStreamData);
	}

	@Test
	public void onlyTheCurrentHashCounts()
	{
		aHandler.setVideoHash("old");
		aHandler.hook(aContext);
		aHandler.setVideoHash("new");
		// Hooking "old" can already report its failure; clearing the list leaves only what the
		// late replies add.
		aCodes.clear();

		// The last argument is the hash the reply belongs to; "old" is no longer current, so both
		// replies must be ignored.
		aHandler.onRequestMovieTokenFailure("late", "old");
		aHandler.onRequestMovieTokenSuccess("http://127.0.0.1:8080/player/video/old.mp4", false, null, null, null, "old");
		assertEquals(0, aCodes.size());
		assertNull(aStreamData);

		// The hash matches, so the URL and hash reach the stream data and the poster path reaches
		// the curtain.
		aHandler.onRequestMovieTokenSuccess("http://127.0.0.1:8080/player/video/new.mp4", false, null, null, "/tmp/new.png", "new");
		assertEquals(0, aCodes.size());
		assertEquals("http://127.0.0.1:8080/player/video/new.mp4", aStreamData.streamUrl);
		assertEquals("new", aStreamData.movieHash);
		assertEquals("/tmp/new.png", aCurtain);
	}
}

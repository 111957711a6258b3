/*
 * Feeds token-reply JSON to TaskRequestToken.onProcess through parse and reads the public fields
 * the task fills. One reply has a video URL, an encrypted flag, a poster and three subtitle
 * entries. The other reply has no video URL and must fail processing.
 */
package de.evlator.player_library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.player_library.net.http.TaskRequestToken;

/**
 * The movie token reply: video URL (required), encrypted flag, poster and subtitles (URL required, language
 * "Sprache" when missing).
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRequestTokenTest
{
	/**
	 * Returns the task even when processing failed, so each test can check its state.
	 */
	private static TaskRequestToken parse(final String json) throws Exception
	{
		final TaskRequestToken task = new TaskRequestToken();
		task.onProcess(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		return task;
	}

	@Test
	public void videoAndSubtitles() throws Exception
	{
		// encrypted is the string "true" and must still give true. Of the subtitles, the first has
		// a URL and a language, the second only a URL, and the third only a language, so it is
		// dropped; that leaves 2, and the second gets "Sprache".
		final TaskRequestToken task = parse("{\"video\":{\"url\":\"http://h/v.mpd\",\"encrypted\":\"true\",\"poster\":\"http://h/p?id=p.png\"},"
				+ "\"subtitles\":[{\"url\":\"http://h/s?id=de.srt\",\"language\":\"Deutsch\"},{\"url\":\"http://h/s?id=x.srt\"},"
				+ "{\"language\":\"English\"}]}");
		assertFalse(task.getState().isFailure());
		assertEquals("http://h/v.mpd", task.videoUrl);
		assertTrue(task.isEncrypted);
		assertEquals("http://h/p?id=p.png", task.posterUrl);
		assertEquals(2, task.subtitles.size());
		assertEquals("Deutsch", task.subtitles.get(0).aLanguage);
		assertEquals("http://h/s?id=x.srt", task.subtitles.get(1).aUrl);
		assertEquals("Sprache", task.subtitles.get(1).aLanguage);
	}

	@Test
	public void aVideoWithoutUrlFails() throws Exception
	{
		// Without a video URL the state is FailureProcessing, and subtitles stays null although no
		// subtitles were given anyway.
		final TaskRequestToken task = parse("{\"video\":{\"poster\":\"http://h/p?id=p.png\"}}");
		assertEquals(HttpClientTaskState.FailureProcessing, task.getState());
		assertNull(task.subtitles);
	}
}

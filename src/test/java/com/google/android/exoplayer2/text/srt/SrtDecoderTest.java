/*
 * Tests SRT decoding end to end: each test turns an SRT string into UTF-8 bytes, runs it through
 * SrtDecoder and checks the SrtSubtitle's event times and the cue text at chosen positions.
 * decode() appends a stale tail past the reported length, so every test also checks that only the
 * first length bytes are read. text() fails whenever more than one cue is active, so overlapping
 * blocks have to come back as one merged cue.
 */
package com.google.android.exoplayer2.text.srt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SRT rules of SrtDecoder and SrtSubtitle: times, cue lines, optional index lines, the cues of a position and
 * malformed blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class SrtDecoderTest
{
	/**
	 * The buffer is longer than the length passed to the decoder, like a reused buffer that still
	 * holds a longer, older input; a decoder that read the whole array would pick up the tail's
	 * extra block.
	 */
	private static SrtSubtitle decode(final String srt, final String staleTail) throws SubtitleDecoderException
	{
		final byte[] data = srt.getBytes(StandardCharsets.UTF_8);
		final byte[] buffer = (srt + staleTail).getBytes(StandardCharsets.UTF_8);
		return new SrtDecoder().decode(buffer, data.length, true);
	}

	private static String text(final SrtSubtitle subtitle, final long timeUs)
	{
		final List<Cue> cues = subtitle.getCues(timeUs);
		// At most one cue per position is allowed, so the overlapping test passes only if the
		// decoder joins simultaneous texts into a single cue.
		assertTrue(cues.size() <= 1);
		return cues.isEmpty() ? null : cues.get(0).text.toString();
	}

	@Test
	public void timesLinesAndIndexes() throws Exception
	{
		// the second block has no index line, the first no hours
		final SrtSubtitle subtitle = decode("1\n02:10,000 --> 02:11,500\nOhne Stunden\n\n"
				+ "01:02:03,462 --> 01:02:04,000\nErste Zeile\nzweite &amp; letzte\n",
				"\n3\n03:00:00,000 --> 03:00:01,000\nAlter Rest im Puffer\n");
		// Two blocks give a start and an end each; the tail's block at three hours would raise the
		// count to six.
		assertEquals(4, subtitle.getEventTimeCount());
		// "02:10,000" has no hour field and is read as minutes:seconds: 2 × 60 + 10 = 130 s =
		// 130000000 µs.
		assertEquals(130000000L, subtitle.getEventTime(0));
		assertEquals(131500000L, subtitle.getEventTime(1));
		// 1 h 2 min 3.462 s = 3600 + 120 + 3.462 = 3723.462 s = 3723462000 µs.
		assertEquals(3723462000L, subtitle.getEventTime(2));
		assertEquals(3724000000L, subtitle.getEventTime(3));
		// The block's two text lines are joined with "<br />", and the entity &amp; comes back as
		// a plain &.
		assertEquals("Erste Zeile<br />zweite & letzte", text(subtitle, 3723462000L));
		assertEquals("Ohne Stunden", text(subtitle, 130000000L));
	}

	@Test
	public void cuesOfThePosition() throws Exception
	{
		final SrtSubtitle subtitle = decode("1\n00:00:01,000 --> 00:00:02,000\nEins\n\n"
				+ "2\n00:00:02,000 --> 00:00:03,000\nZwei\n\n3\n00:00:04,000 --> 00:00:05,000\nDrei\n", "");
		// Starts are inclusive and ends exclusive: 999999 µs is before the first cue, while
		// 1999999 µs is still inside it.
		assertEquals(null, text(subtitle, 999999L));
		assertEquals("Eins", text(subtitle, 1000000L));
		assertEquals("Eins", text(subtitle, 1999999L));
		assertEquals("the next cue starts where the last ends", "Zwei", text(subtitle, 2000000L));
		// 3.5 s lies in the gap between the second cue's end (3 s) and the third cue's start (4
		// s).
		assertEquals(null, text(subtitle, 3500000L));
		assertEquals("Drei", text(subtitle, 4000000L));
		assertEquals(null, text(subtitle, 5000000L));
		// The next event must lie strictly after the given time, so at 2000000 µs it is the
		// 3000000 µs end and not the start at that same instant.
		assertEquals(3000000L, subtitle.getEventTime(subtitle.getNextEventTimeIndex(2000000L)));
		// -1 means no event lies after the last end time.
		assertEquals(-1, subtitle.getNextEventTimeIndex(5000000L));
	}

	@Test
	public void overlappingCues() throws Exception
	{
		final SrtSubtitle subtitle = decode("1\n00:00:01,000 --> 00:00:05,000\nLang\n\n"
				+ "2\n00:00:02,000 --> 00:00:03,000\nKurz\n", "");
		// Between 2 s and 3 s both blocks are active and come back as one cue, with the earlier
		// block's text first; after 3 s only "Lang" remains.
		assertEquals("Lang<br />Kurz", text(subtitle, 2500000L));
		assertEquals("Lang", text(subtitle, 4000000L));
	}

	@Test
	public void byteOrderMark() throws Exception
	{
		// The byte order mark before the first index line is skipped, so the block still decodes.
		final SrtSubtitle subtitle = decode("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nEins\n", "");
		assertEquals("Eins", text(subtitle, 1000000L));
	}

	@Test
	public void malformedBlocks()
	{
		// The first input has times without milliseconds; the second has a text line where a time
		// line is expected.
		final String[] malformed = {
				"1\n00:00:01,000 --> 00:00:02,000\nEins\n\n2\n00:00:03 --> 00:00:04\nZwei\n",
				"1\n00:00:01,000 --> 00:00:02,000\nEins\n\nZwei ohne Zeiten\n",
		};
		for (final String srt : malformed)
		{
			try
			{
				// fail() throws an AssertionError, which the catch below does not take, so an
				// input that decodes without an exception fails the test.
				decode(srt, "");
				fail("decoded: " + srt);
			}
			catch (SubtitleDecoderException expected)
			{
				// the decoder's error, which the player reports
			}
		}
	}
}

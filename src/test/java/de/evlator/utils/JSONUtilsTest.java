package de.evlator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stream readers that take a default, in the app's JSONUtils and in the player library's copy: a value they
 * cannot read gives the default, and the reader goes on with the next field.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest
{
	private static final String FIELDS = "{\"count\":null,\"size\":\"large\",\"track\":1.5,\"live\":null,\"id\":7}";

	@Test
	public void readersTakeTheDefaultForNullTextOrFractionsAndReadOn() throws Exception
	{
		final JsonReader reader = open();
		assertEquals(3, JSONUtils.getInt(next(reader), 3));
		assertEquals(4, JSONUtils.getShort(next(reader), (short) 4));
		assertEquals(5, JSONUtils.getInt(next(reader), 5));
		assertTrue(JSONUtils.getBoolean(next(reader), true));
		assertEquals(7, JSONUtils.getInt(next(reader), 0));
		assertFalse(reader.hasNext());
	}

	@Test
	public void thePlayersReadersTakeTheDefaultForNullTextOrFractionsAndReadOn() throws Exception
	{
		final JsonReader reader = open();
		assertEquals(3, de.evlator.player_library.util.JSONUtils.getInt(next(reader), 3));
		assertEquals(4, de.evlator.player_library.util.JSONUtils.getShort(next(reader), (short) 4));
		assertEquals(5, de.evlator.player_library.util.JSONUtils.getInt(next(reader), 5));
		assertTrue(de.evlator.player_library.util.JSONUtils.getBoolean(next(reader), true));
		assertEquals(7, de.evlator.player_library.util.JSONUtils.getInt(next(reader), 0));
		assertFalse(reader.hasNext());
	}

	private static JsonReader open() throws IOException
	{
		final JsonReader reader = new JsonReader(new StringReader(FIELDS));
		reader.beginObject();
		return reader;
	}

	/** Reads the next field's name, as a caller does before its value. */
	private static JsonReader next(final JsonReader reader) throws IOException
	{
		reader.nextName();
		return reader;
	}
}

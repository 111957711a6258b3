/*
 * Checks how TaskAppData parses app data and how TaskAppDataMD5 decides on a restart. The first
 * test feeds JSON and reads the defaults and the kept language sets. The second parses good data
 * and then broken data, in that order. It then reads SessionHandler's static sLastAppDataMD5 by
 * reflection and hands it to TaskAppDataMD5 together with a callback that counts restarts.
 * Identical bytes must cause no restart, and bytes that differ must cause exactly one.
 */
package de.evlator.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.player_library.net.http.HttpClientTaskState;
import de.evlator.stubs.host.AppHost;

/**
 * The app data's parsing defaults, and the MD5 of the last good app data that the restart check compares with.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskAppDataTest
{
	/**
	 * One language block with a single main-menu entry, which is what lets a language set count.
	 */
	private static final String MENU = "{\"menus\":{\"mainmenu\":[{\"label\":\"Info\",\"type\":\"page\",\"alias\":\"/i.html\"}]}}";

	@Test
	public void defaultsAndLanguageSets() throws Exception
	{
		final TaskAppData task = new TaskAppData();
		// "fr" has an empty menus object and "xx" is a string rather than an object, so only "de"
		// should survive; the empty piwikUrl must come back as null, not as "".
		task.onProcess(stream("{\"piwikUrl\":\"\",\"de\":" + MENU + ",\"fr\":{\"menus\":{}},\"xx\":\"text\"}"));

		assertFalse(task.getState().isFailure());
		assertEquals("no site id: no tracking", 0, task.getPiwikSiteId());
		assertNull(task.getPiwikUrl());
		assertFalse(task.getEmergencyCall());
		assertEquals("only sets with menu entries", 1, task.getLanguageSets().size());
		assertEquals("de", task.getLanguageSets().get(0).getLanguageCode());
	}

	@Test
	public void restartCheckComparesWithLastGoodAppData() throws Exception
	{
		final String good = "{\"piwik\":7,\"en\":" + MENU + "}";
		new TaskAppData().onProcess(stream(good));
		final TaskAppData broken = new TaskAppData();
		// The truncated JSON fails processing, and it must leave the stored MD5 as that of good;
		// otherwise the first check would see a change and count a restart.
		broken.onProcess(stream("{\"piwik\":7,\"en\":"));
		assertEquals(HttpClientTaskState.FailureProcessing, broken.getState());

		final Field last = SessionHandler.class.getDeclaredField("sLastAppDataMD5");
		last.setAccessible(true);
		final int[] restarts = {0};
		// A one-element array, because the lambda needs an effectively final variable it can still
		// increment.
		final TaskAppDataMD5 same = new TaskAppDataMD5(() -> restarts[0]++, (String) last.get(null));
		same.onProcess(stream(good));
		// Runs the app for 200 ms so that a restart callback, if one was posted, has run before
		// the counter is read.
		new AppHost().runFor(200);
		assertEquals("same data: no restart", 0, restarts[0]);
		assertFalse(same.getState().isFailure());
		// One trailing space changes the bytes and so the MD5, which must trigger exactly one
		// restart.
		new TaskAppDataMD5(() -> restarts[0]++, (String) last.get(null)).onProcess(stream(good + " "));
		new AppHost().runFor(200);
		assertEquals("changed data: restart", 1, restarts[0]);
	}

	/**
	 * Encodes as UTF-8 so the parsed bytes, and the MD5 over them, are the same on every platform.
	 */
	private static InputStream stream(final String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}

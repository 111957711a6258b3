/*
 * Exercises WatchItemManager through its static calls and the "watchlist" shared preferences it
 * writes, with no screens. Each test starts from OnTheTrain's fresh-process state; calling
 * Reminders.newProcess mid-test resets the statics, so initialize has to reload from storage.
 * Reminders.alarm reduces the single scheduled alarm to its trigger second followed by the station
 * ids in its payload. The tests cover the stored layout, the cleaning of inconsistent stored data
 * and which alert time gets armed.
 */
package de.evlator.reminders;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.model.ModificationResult;
import de.evlator.model.session.WatchItemManager;
import de.evlator.model.session.WatchItemManager.WatchItemNG;

/**
 * WatchItemManager's rules: what it stores and loads, how it cleans a stored list, and which alarm it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchItemManagerTest extends OnTheTrain
{
	private SharedPreferences stored()
	{
		return aApp.getSharedPreferences("watchlist", Context.MODE_PRIVATE);
	}

	/**
	 * Serialises an item in its stored JSON array form so that a test can write the preferences
	 * directly; the last four fields are fixed filler.
	 */
	private static String item(final int id, final long approach, final String name)
	{
		return new WatchItemNG(id, approach, name, "t", "p", "m", "s").toJSONArray().toString();
	}

	/**
	 * Ids of the loaded items, in the order getWatchItems returns them.
	 */
	private static long[] ids()
	{
		final WatchItemNG[] items = WatchItemManager.getWatchItems();
		final long[] ids = new long[items.length];
		for (int i = 0; i < ids.length; i++)
		{
			ids[i] = items[i].getId();
		}
		return ids;
	}

	@Test
	public void remindersAreStoredAndComeBackInANewProcess() throws Exception
	{
		WatchItemManager.setWatchItem(aApp, 7, aNow + 3600, "Ulm Hbf", true);
		WatchItemManager.setWatchItem(aApp, 5, aNow + 1800, "Aalen", true);
		// Times are stored as flat id, alert pairs, each alert 300 s before its approach: id 5
		// with approach aNow+1800 gives aNow+1500, and it comes first even though id 7 was set
		// first.
		assertEquals("[5," + (aNow + 1500) + ",7," + (aNow + 3300) + "]", stored().getString("times", null));
		final JSONArray items = new JSONArray(stored().getString("items", null));
		assertEquals(asList("Aalen", "Ulm Hbf"), asList(items.getJSONArray(0).getString(2), items.getJSONArray(1).getString(2)));

		Reminders.newProcess(aApp);
		WatchItemManager.initialize(aApp, true);
		assertEquals("[5, 7]", java.util.Arrays.toString(ids()));
		assertEquals("Ulm Hbf", WatchItemManager.getWatchItems()[1].getName());
		// After the reload, only the earliest alert is armed: trigger aNow+1500, carrying id 5
		// alone.
		assertEquals(asList(aNow + 1500, 5L), Reminders.alarm(aApp));
	}

	@Test
	public void remindersSwitchedOffStayOffInANewProcess() throws Exception
	{
		WatchItemManager.setWatchItem(aApp, 5, aNow + 1800, "Aalen", true);
		// Switching alarms off removes the alarm but keeps the item; the off state is stored, so
		// it still holds after newProcess and initialize.
		WatchItemManager.setAlarmEnabled(aApp, false);
		assertEquals(Collections.emptyList(), Reminders.alarm(aApp));

		Reminders.newProcess(aApp);
		WatchItemManager.initialize(aApp, true);
		assertFalse(WatchItemManager.isAlarmEnabled(aApp));
		assertEquals(Collections.emptyList(), Reminders.alarm(aApp));
	}

	@Test
	public void aReminderEqualsOnlyAReminderOfItsStation()
	{
		final WatchItemNG aalen = new WatchItemNG(5, aNow + 1800, "Aalen", "t", "p", "m", "s");
		// Equality goes by station id only: a different approach still compares equal, while null
		// and objects of other types do not.
		assertTrue(aalen.equals(new WatchItemNG(5, aNow + 2400, "Aalen", "t", "p", "m", "s")));
		assertFalse(aalen.equals(null));
		assertFalse(asList("Aalen", 5).contains(aalen));
	}

	@Test
	public void loadingDropsWhatDoesNotFitTogether() throws Exception
	{
		// an item without time (2), a second item with id 1, an unreadable one, a time without item (4)
		stored().edit().putString("items", "[" + item(1, aNow + 1800, "A") + "," + item(2, aNow + 2400, "B") + ","
				+ item(1, aNow + 3000, "A2") + ",[3," + aNow + ",\"C\"],\"junk\"]")
				.putString("times", "[1," + (aNow + 1500) + ",4," + (aNow + 900) + "]").commit();
		// Expected outcome: id 1 keeps its first item "A"; id 2 has no time; the second id 1, the
		// short entry and "junk" are dropped; time 4 has no item. Only id 1 remains, alarmed at
		// aNow+1500.
		WatchItemManager.initialize(aApp, true);
		assertEquals("[1]", java.util.Arrays.toString(ids()));
		assertEquals("A", WatchItemManager.getWatchItems()[0].getName());
		assertFalse(WatchItemManager.has(4));
		assertEquals(asList(aNow + 1500, 1L), Reminders.alarm(aApp));

		// times that do not read: every item (one per id) stays watched, without alarm
		Reminders.newProcess(aApp);
		// With an unreadable times entry, the first item of each id comes back but no alarm is
		// armed.
		stored().edit().putString("times", "[1,\"soon\"]").commit();
		WatchItemManager.initialize(aApp, true);
		assertEquals("[1, 2]", java.util.Arrays.toString(ids()));
		assertEquals(Collections.emptyList(), Reminders.alarm(aApp));

		// a list of another version is dropped
		Reminders.newProcess(aApp);
		// A stored version of 0 makes the loaded list be discarded and the items key removed from
		// storage.
		stored().edit().putInt("version", 0).putString("times", "[1," + (aNow + 1500) + "]").commit();
		WatchItemManager.initialize(aApp, true);
		assertEquals(0, WatchItemManager.getWatchItems().length);
		assertFalse(stored().contains("items"));
	}

	@Test
	public void theEarliestReminderIsArmedFiveMinutesAhead() throws Exception
	{
		WatchItemManager.setWatchItem(aApp, 7, aNow + 3600, "Ulm Hbf", true);
		WatchItemManager.setWatchItem(aApp, 5, aNow + 1800, "Aalen", true);
		assertEquals(asList(aNow + 1500, 5L), Reminders.alarm(aApp));

		// the same time: both in one alarm
		WatchItemManager.setWatchItem(aApp, 8, aNow + 1800, "Plochingen", true);
		// Three entries: the trigger second plus ids 5 and 8, which share the alert aNow+1500.
		assertEquals(3, Reminders.alarm(aApp).size());

		// the flap's new approach time moves the reminder; an unknown station is not added that way
		assertEquals(ModificationResult.Changed, WatchItemManager.setWatchItem(aApp, 5L, true, aNow + 2400));
		assertEquals(ModificationResult.Failure, WatchItemManager.setWatchItem(aApp, 6L, true, aNow + 2400));
		assertEquals(asList(aNow + 1500, 8L), Reminders.alarm(aApp));

		// an alerted reminder stays watched without alarm
		WatchItemManager.clearAlertTimes(aApp, new int[] {8});
		assertTrue(WatchItemManager.has(8));
		assertEquals(asList(aNow + 2100, 5L), Reminders.alarm(aApp));

		// a station already passed is dropped
		WatchItemManager.setWatchItem(aApp, 9, aNow - 60, "Stuttgart Hbf", true);
		assertFalse(WatchItemManager.has(9));
		assertEquals(3, WatchItemManager.getWatchItems().length);
	}
}

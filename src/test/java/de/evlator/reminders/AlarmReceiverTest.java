/*
 * Sends AlarmReceiver broadcasts and fires scheduled alarms, then inspects the notifications
 * posted to the shadow NotificationManager and the next armed reminder; aApp and aNow come from
 * OnTheTrain. Each test idles the main looper after sending, so the receiver's posted work has run
 * before the checks. One test uses ShadowFailingNotificationManager to count how often posting is
 * retried. The last test installs an English language set with empty texts and expects the app's
 * own wording.
 */
package de.evlator.reminders;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import de.evlator.bahn_base.app.AlarmReceiver;
import de.evlator.data.LanguageSet;
import de.evlator.model.session.Session;
import de.evlator.model.session.WatchItemManager;
import de.evlator.model.session.WatchItemManager.WatchItemNG;
import de.evlator.testing.ShadowFailingNotificationManager;

/**
 * AlarmReceiver at the alarm: one notification per item with its texts, the next reminder armed, the app's
 * own texts where the translations have none.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest extends OnTheTrain
{
	/**
	 * Session.sLanguageSets is static; clearing it keeps the language set added by one test out of
	 * the others.
	 */
	@Before
	public void noLanguages()
	{
		Session.sLanguageSets.clear();
	}

	/**
	 * Read back from the shadow NotificationManager, so every notification the receiver posted is
	 * counted.
	 */
	private List<Notification> posted()
	{
		return shadowOf((NotificationManager) aApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(final Notification n, final String key)
	{
		return n.extras.getCharSequence(key).toString();
	}

	/**
	 * Fires the earliest scheduled alarm and then idles the main looper so the receiver has
	 * finished before any check.
	 */
	private void fire()
	{
		final ShadowAlarmManager alarms = Reminders.alarms(aApp);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachItemGetsItsNotification()
	{
		// Item with id 5 and approach time aNow + 1800, followed by its texts: station, ticker,
		// title prefix, big-text format and short text.
		final String a = new WatchItemNG(5, aNow + 1800, "Aalen", "Soon", "Arrival at", "Next: %s in %d min", "Soon.").toJSONArray().toString();
		final String b = new WatchItemNG(7, aNow + 1800, "Ulm Hbf", "Bald", "Ankunft in ", "Halt %s in %d Min.", "Bald.").toJSONArray().toString();
		// The middle entry cannot be read as an item and must be skipped without losing the other
		// two, hence exactly 2 notifications.
		aApp.sendBroadcast(new Intent(aApp, AlarmReceiver.class).putExtra("items", new String[] {a, "[5,\"broken\"]", b}));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, posted().size());
		final TreeSet<String> seen = new TreeSet<>();
		for (final Notification n : posted())
		{
			// Collected into a sorted set, so the check does not depend on the order of posting.
			seen.add(n.tickerText + " | " + text(n, Notification.EXTRA_TITLE) + " | " + text(n, Notification.EXTRA_TEXT) + " | "
					+ text(n, Notification.EXTRA_BIG_TEXT));
			// Tapping a notification must open the app's alarm URI with the station id, the
			// approach time and the _startedByAlarm flag.
			final Intent open = shadowOf(n.contentIntent).getSavedIntent();
			final int id = open.getIntExtra("alarmStationId", -1);
			assertEquals(aApp.getPackageName() + "://alarm/" + id, open.getDataString());
			assertEquals(aNow + 1800, open.getLongExtra("alarmApproachTime", -1));
			assertTrue(open.getBooleanExtra("_startedByAlarm", false));
			assertEquals(Notification.CATEGORY_ALARM, n.category);
		}
		assertEquals(new TreeSet<>(asList("Soon | Arrival at Aalen | Soon. | Next: Aalen in 5 min",
				"Bald | Ankunft in Ulm Hbf | Bald. | Halt Ulm Hbf in 5 Min.")), seen);
	}

	@Test
	@Config(shadows = ShadowFailingNotificationManager.class)
	public void aNotificationThatKeepsFailingIsGivenUpOnceLightsVibrationAndSoundAreDropped()
	{
		// ShadowFailingNotificationManager makes each notify fail and counts the tries in sTries.
		final String a = new WatchItemNG(5, aNow + 1800, "Aalen", "Soon", "Arrival at", "Next: %s in %d min", "Soon.").toJSONArray().toString();
		aApp.sendBroadcast(new Intent(aApp, AlarmReceiver.class).putExtra("items", new String[] {a}));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, posted().size());
		// 4 tries: one with all defaults, then one more each after lights, vibration and sound are
		// dropped; after that the receiver gives up and nothing is posted.
		assertEquals("all defaults, then without lights, vibration, sound", 4, ShadowFailingNotificationManager.sTries);
	}

	@Test
	public void afterTheAlarmTheNextReminderIsArmed() throws Exception
	{
		// Both items are stored and armed; the fire below delivers the earliest, Aalen's.
		WatchItemManager.setWatchItem(aApp, 5, aNow + 1800, "Aalen", true);
		WatchItemManager.setWatchItem(aApp, 7, aNow + 3600, "Ulm Hbf", true);
		fire();

		assertEquals(1, posted().size());
		assertTrue(text(posted().get(0), Notification.EXTRA_TITLE).endsWith(" Aalen"));
		assertEquals(2, WatchItemManager.getWatchItems().length);
		// Both items are still stored, and the next alarm is for id 7 at aNow + 3300, which is 300
		// before its approach time of aNow + 3600.
		assertEquals(asList(aNow + 3300, 7L), Reminders.alarm(aApp));
	}

	@Test
	public void emptyTranslationsGiveTheAppsOwnTexts() throws Exception
	{
		// An English set built from an empty JSON object; its texts are replaced below.
		final LanguageSet english = LanguageSet.fromJSONObject(new JSONObject(), "en");
		final TreeMap<String, String> texts = new TreeMap<>();
		// Sets the base key and its _TICKER, _POST_TITLE and _SHORT variants to empty strings, so
		// every one of them must fall back.
		for (final String key : asList("", "_TICKER", "_POST_TITLE", "_SHORT"))
		{
			texts.put("PIT_NOTIFICATION_ARRIVAL_MESSAGE" + key, "");
		}
		english.setTexts(texts);
		Session.sLanguageSets.add(english);
		WatchItemManager.setWatchItem(aApp, 5, aNow + 1800, "Aalen", true);
		fire();

		final Notification n = posted().get(0);
		// The app's own texts, with the station name filled in.
		assertEquals("Your station is coming up", n.tickerText.toString());
		assertEquals("Arrival at Aalen", text(n, Notification.EXTRA_TITLE));
		assertEquals("Your station is coming up soon.", text(n, Notification.EXTRA_TEXT));
		assertEquals("The train arrives at Aalen in about 5 minutes.", text(n, Notification.EXTRA_BIG_TEXT));
	}
}

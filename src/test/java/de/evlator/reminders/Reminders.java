package de.evlator.reminders;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import de.evlator.model.session.Session;
import de.evlator.model.session.WatchItemManager;

/**
 * Reminder helpers for tests without the app's screens.
 */
final class Reminders
{
	private Reminders()
	{
	}

	/**
	 * The reminders' side of a new app process: WatchItemManager's statics as a fresh process has them (the watch
	 * list not loaded yet, no alarm registered) and the session's context, while what was stored stays.
	 */
	static void newProcess(final Context app)
	{
		ReflectionHelpers.setStaticField(WatchItemManager.class, "sNeedLoad", true);
		ReflectionHelpers.setStaticField(WatchItemManager.class, "sWatchItems", WatchItemManager.WatchItemNG.EMPTY);
		ReflectionHelpers.setStaticField(WatchItemManager.class, "sRegisteredForRemoteTime", 0);
		ReflectionHelpers.setStaticField(WatchItemManager.class, "sRegisteredWhat", 0);
		ReflectionHelpers.setStaticField(Session.class, "sContext", app);
	}

	static ShadowAlarmManager alarms(final Context app)
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The station ids in the payload of the one alarm set, after its trigger time in seconds; empty without alarm.
	 */
	static List<Long> alarm(final Context app) throws JSONException
	{
		final List<Long> result = new ArrayList<>();
		final List<ShadowAlarmManager.ScheduledAlarm> all = alarms(app).getScheduledAlarms();
		if (all.size() > 1)
		{
			throw new AssertionError("more than one alarm: " + all.size());
		}
		if (!all.isEmpty())
		{
			result.add(all.get(0).getTriggerAtMs() / 1000L);
			for (final String item : shadowOf(all.get(0).operation).getSavedIntent().getStringArrayExtra("items"))
			{
				result.add(new JSONArray(item).getLong(0));
			}
		}
		return result;
	}
}

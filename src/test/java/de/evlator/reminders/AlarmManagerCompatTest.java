/*
 * callOn forces Build.VERSION.SDK_INT by reflection and builds the compat object with or without
 * the alarm-clock flag. It sets an RTC_WAKEUP alarm at 1000000 and reads the scheduled alarm from
 * the shadow AlarmManager. It then cancels the alarm, infers from the alarm's fields which
 * AlarmManager call made it, and restores the real level in finally. The test maps API levels and
 * flags to the expected call.
 */
package de.evlator.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import de.evlator.bahn_base.app.AlarmManagerCompat;

/**
 * AlarmManagerCompat picks the AlarmManager call by the device's API level and the alarm-clock flag.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerCompatTest
{
	private final Application aApp = RuntimeEnvironment.getApplication();

	private String callOn(final int sdk, final Boolean alarmClock)
	{
		// Saved so that the finally block restores it and later tests see the real level even
		// after a failed assertion.
		final int realSdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try
		{
			final PendingIntent operation = PendingIntent.getBroadcast(aApp, 0, new Intent("reminder"), 0);
			final PendingIntent info = PendingIntent.getActivity(aApp, 0, new Intent("show"), 0);
			final AlarmManagerCompat.IAlarmManagerCompat compat = alarmClock == null ? AlarmManagerCompat.newInstance(aApp)
					: AlarmManagerCompat.newInstance(aApp, alarmClock);
			compat.set(AlarmManager.RTC_WAKEUP, 1000000L, operation, info);
			// Peeked before cancel, because afterwards no alarm would be left to inspect.
			final ShadowAlarmManager.ScheduledAlarm alarm = Reminders.alarms(aApp).peekNextScheduledAlarm();
			assertEquals(1000000L, alarm.getTriggerAtMs());
			compat.cancel(operation);
			// cancel with the same operation must remove the alarm completely.
			assertEquals(0, Reminders.alarms(aApp).getScheduledAlarms().size());
			// Only setAlarmClock leaves alarm-clock info, and its show intent must be the info
			// intent that was passed in.
			if (alarm.getAlarmClockInfo() != null)
			{
				assertSame(info, alarm.getAlarmClockInfo().getShowIntent());
				return "setAlarmClock";
			}
			// Idle-allowed means setExactAndAllowWhileIdle; a window of 0 means setExact; anything
			// else is the windowed set.
			return alarm.isAllowWhileIdle() ? "setExactAndAllowWhileIdle" : alarm.getWindowLengthMs() == 0 ? "setExact" : "set";
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", realSdk);
		}
	}

	@Test
	public void theCallFitsTheApiLevelAndTheFlag()
	{
		// At M, false and a missing flag (null) both give setExactAndAllowWhileIdle. LOLLIPOP
		// honours the flag, KITKAT ignores it and uses setExact, and JELLY_BEAN_MR2 uses set.
		assertEquals("setAlarmClock", callOn(Build.VERSION_CODES.M, true));
		assertEquals("setExactAndAllowWhileIdle", callOn(Build.VERSION_CODES.M, false));
		assertEquals("setExactAndAllowWhileIdle", callOn(Build.VERSION_CODES.M, null));
		assertEquals("setAlarmClock", callOn(Build.VERSION_CODES.LOLLIPOP, true));
		assertEquals("setExact", callOn(Build.VERSION_CODES.LOLLIPOP, false));
		assertEquals("setExact", callOn(Build.VERSION_CODES.KITKAT, true));
		assertEquals("set", callOn(Build.VERSION_CODES.JELLY_BEAN_MR2, true));
	}
}

/*
 * Simulates a reboot after a reminder was set by tapping the last station's bell: the test resets
 * WatchItemManager's statics, cancels every alarm and forgets started services, then sends
 * BOOT_COMPLETED and idles the main looper so the receiver runs. The reminder must be armed again
 * from storage, at the stored time, with WatchItemService started.
 */
package de.evlator.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import de.evlator.bahn_base.app.WatchItemService;

/**
 * Job: after a reboot the stored reminders are armed again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RebootTest extends OnTheTrain
{
	@Test
	public void bootCompletedArmsTheStoredReminderAgain() throws Exception
	{
		startToMainScreen();
		final AlarmManager manager = (AlarmManager) aApp.getSystemService(Context.ALARM_SERVICE);
		final ShadowAlarmManager alarms = shadowOf(manager);
		Bells.watchLastStation(aHost, aFlap);
		aHost.close();

		// the reboot: the aApp's process and the system's alarms are gone
		Reminders.newProcess(aApp);
		manager.cancelAll();
		shadowOf(aApp).clearStartedServices();
		assertNull(alarms.peekNextScheduledAlarm());

		aApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		// The trigger is in milliseconds while the approach is in seconds: an approach of 10000 s
		// gives (10000 - 300) * 1000 = 9700000 ms.
		assertEquals((aLast.getApproach() - 5 * 60) * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(WatchItemService.class.getName(), shadowOf(aApp).getNextStartedService().getComponent().getClassName());
	}
}

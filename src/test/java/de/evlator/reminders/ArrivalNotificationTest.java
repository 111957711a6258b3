/*
 * Drives a reminder from bell to notification: the test starts the app to the main screen, taps
 * the bell of the flap's last station through Bells, fires the alarm that tap scheduled, and reads
 * what was posted from Robolectric's NotificationManager shadow. It then sends the notification's
 * content intent and checks which activity became current and what intent it received.
 */
package de.evlator.reminders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import de.evlator.bahn_base.app.Application;

/**
 * Job: the arrival notification. At the reminder's alarm the app posts the notification with the server's texts;
 * tapping it opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrivalNotificationTest extends OnTheTrain
{
	@Test
	public void theAlarmPostsTheArrivalNotificationThatOpensTheMainScreen() throws Exception
	{
		startToMainScreen();
		final ShadowAlarmManager alarms = Reminders.alarms(aApp);
		Bells.watchLastStation(aHost, aFlap);

		// peekNextScheduledAlarm returns the alarm the bell tap armed, and firing it does what
		// reaching its trigger time would; runFor then lets the app react before the notifications
		// are read.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		aHost.runFor(300);

		final List<Notification> posted = shadowOf((NotificationManager) aApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only one notification may be posted for the one watched station.
		assertEquals(1, posted.size());
		final Notification n = posted.get(0);
		assertEquals("Your stop is coming up soon", n.tickerText.toString());
		assertEquals("Arriving at " + aLast.getName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your stop is coming up soon.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The big text names the station and about five minutes, the same lead that the alarm is
		// armed with before the approach.
		assertEquals("Next stop: " + aLast.getName() + ". We will arrive at the station in about 5 minutes.",
				n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// send() fires the PendingIntent as a tap would; the activity started is compared by class
		// name with the app's main activity intent, and the alarmStationId extra defaults to -1 so
		// that a missing extra fails.
		n.contentIntent.send();
		aHost.runFor(500);
		final Intent main = ((Application) aApp).getMainActivityIntent(aApp);
		assertEquals(main.getComponent().getClassName(), aHost.current().getClass().getName());
		final Intent opened = aHost.current().getIntent();
		assertEquals(aApp.getPackageName() + ".action.ALARM_BROADCAST", opened.getAction());
		assertEquals(aLast.getId(), opened.getIntExtra("alarmStationId", -1));
	}
}

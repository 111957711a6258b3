package de.evlator.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import de.evlator.bahn_base.app.WatchItemService;
import de.evlator.model.session.WatchItemManager;

/**
 * Job: watch a station. Tapping a station's bell in the info flap asks, sets the reminder (stored, alarm 5 minutes
 * before the approach, service running) and lights the bell; tapping it again removes it all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStationTest extends OnTheTrain
{
	@Test
	public void tappingTheBellSetsAndRemovesTheReminder() throws Exception
	{
		startToMainScreen();
		final ShadowAlarmManager alarms = Reminders.alarms(aApp);
		shadowOf(aApp).clearStartedServices();
		while (shadowOf(aApp).getNextStoppedService() != null)
		{
			// stops from the start-up, with no reminder
		}

		final Point bell = Bells.watchLastStation(aHost, aFlap);
		final WatchItemManager.WatchItemNG[] items = WatchItemManager.getWatchItems();
		assertEquals(1, items.length);
		assertEquals(aLast.getId(), items[0].getId());
		assertEquals(aLast.getName(), items[0].getName());
		assertEquals((aLast.getApproach() - 5 * 60) * 1000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(WatchItemService.class.getName(), shadowOf(aApp).getNextStartedService().getComponent().getClassName());
		assertEquals(Bells.ON, Bells.colourAt(aFlap, bell));

		Bells.tap(aHost, aFlap, bell);
		assertEquals(0, WatchItemManager.getWatchItems().length);
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals(WatchItemService.class.getName(), shadowOf(aApp).getNextStoppedService().getComponent().getClassName());
		assertEquals(Bells.OFF, Bells.colourAt(aFlap, bell));
	}
}

package de.evlator.testing;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A notification service whose posts fail, {@link #FAILURES} times in a row (more than any fallback of the app
 * tries), and then post as Robolectric's; it counts the tries.
 */
@Implements(NotificationManager.class)
public class ShadowFailingNotificationManager extends ShadowNotificationManager
{
	public static final int FAILURES = 50;
	public static int sTries;

	@Override
	@Implementation
	protected void notify(final String tag, final int id, final Notification notification)
	{
		if (++sTries <= FAILURES)
		{
			throw new IllegalStateException("notification service failed");
		}
		super.notify(tag, id, notification);
	}

	@Resetter
	public static void reset()
	{
		ShadowNotificationManager.reset();
		sTries = 0;
	}
}

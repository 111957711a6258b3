package de.evlator.bahn_base.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.evlator.model.session.WatchItemManager;

/**
 * Started by WatchItemManager while a reminder alarm is registered and stopped when none is left,
 * so that the process and the watch list it holds stay alive until the alarm. Not bound.
 */
public class WatchItemService extends Service
{
	/**
	 * A null intent means the system restarted the service after the process was killed: the
	 * watch items are loaded again and the alarm set up anew, which also stops this service when
	 * no alarm is left. Starts from WatchItemManager itself only keep the service running, as a
	 * refresh there would start it again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			WatchItemManager.refreshWatchItems(this);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}

package de.evlator.bahn_base.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import de.evlator.bahn_base.R;
import de.evlator.model.session.WatchItemManager;
import de.evlator.player_library.util.Log;

import java.util.Locale;

/**
 * Turns the "items" string array extra into watch items and posts one notification per item that
 * parses. It then clears the alert times of the items that were notified. The watch items are
 * refreshed in every case, even when parsing or posting throws.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Raised only after a successful notify, so each alerted item keeps its own notification and a
	 * failed attempt reuses the id. It starts at 2 because Application posts its emergency call
	 * notification under the fixed id 1. The value lives in memory only and starts over with a new
	 * process.
	 */
	private static int sNotificationId = 2;
	
	public static Uri createDetailUri(final Context ctx, long stationId) {
		return new Uri.Builder().scheme(ctx.getPackageName()).authority("alarm").path(Long.toString(stationId)).build();
	}

	/**
	 * With a null item, the data URI has no path and no station extras are added.
	 */
	public static Intent createDetailIntent(final Context ctx, final WatchItemManager.WatchItemNG item) {
		Intent result = new Intent(ctx.getPackageName() + ".action.ALARM_BROADCAST");
		if (item != null) {
			result.setData(createDetailUri(ctx, item.getId())).putExtra("alarmStationId", item.getId()).putExtra("alarmApproachTime", item.getApproachTime());
		} else {
			result.setData(new Uri.Builder().scheme(ctx.getPackageName()).authority("alarm").build());
		}
		return result.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("_startedByAlarm", true).setPackage(ctx.getPackageName());
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
	    // we need to refresh the watch service to start... no matter what(!)
		try {
		    // get raw item data from intent and parse it into watch items
			final String[] rawItems = intent.getStringArrayExtra("items");
			if ( (rawItems != null) && (rawItems.length > 0) )
			{
			    // create items to later update their alarm occurrence times
				final WatchItemManager.WatchItemNG[] items = new WatchItemManager.WatchItemNG [rawItems.length];
				for ( int i = 0; i < items.length; i++ )
				{
				    if ( rawItems [i] != null ) {
				    	// A string that does not parse may leave its slot null; null slots are
				    	// skipped below.
				    	items [i] = WatchItemManager.WatchItemNG.fromJSONArrayNoThrow(rawItems [i]);
				    }
				}
				
				// An entry stays 0 for every item that was skipped or whose notification failed.
				final int[] iAlertedItemIds = new int [items.length];
				
				// Only the first item gets the step-by-step fallback; all later items get a single
				// attempt.
				boolean bFirstAlarm = true;
				
				// get notification manager
				final NotificationManagerCompat mgr = NotificationManagerCompat.from(context);

				// notification defaults, shared by all items
				int dflt = 0;

				//
				// iterate over all items
				// 
				for ( int i = 0; i < items.length; i++ )
				{
				    if ( (items [i] == null) ) {
				    	continue;
				    }

				    // create intent for notification of this occurrence time to be activated when the notification is pressed
				    final Intent notificationIntent = createDetailIntent(context, items[i]);

				    // create notification data					
					final String sMessageFormatText = items[i].getMessage();
					final String sMessageTextShort = items[i].getMessageShort();
					final String sTicker = items[i].getTicker();
					
					String sTitleFormatText = items[i].getPostTitle();
					// The title and the name are joined directly, so a separating space is ensured
					// here.
					if (!sTitleFormatText.endsWith(" ")) {
						sTitleFormatText += " ";
					}
					
					final StringBuilder longText = new StringBuilder();

					// collect notification text
					longText.append(String.format(Locale.ENGLISH, sMessageFormatText, items[i].getName(), 5));

					final NotificationCompat.Builder notificationBuilder = 
							new NotificationCompat.Builder(context).
								setSmallIcon(R.drawable.ic_stat_notify).
								setTicker(sTicker).
								setOnlyAlertOnce(true).
								setColor(ContextCompat.getColor(context, R.color.notificationBackgroundColor)).
								setContentIntent(PendingIntent.getActivity(context, -1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)).
								setContentTitle(sTitleFormatText + items[i].getName()).
								setContentText(sMessageTextShort).
								setCategory(NotificationCompat.CATEGORY_ALARM).
								setAutoCancel(true);
					
					boolean bNotifySound = false;

					{
						final String soundName = "gcm";
						
						// getIdentifier returns 0 when no raw resource named "gcm" exists.
						final int soundId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
						if (soundId != 0) {
							bNotifySound = true;
						}
					}

					if (bNotifySound) 
					{
						// Uses |=, so the defaults carry over from one item to the next.
						dflt |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
						
						notificationBuilder.
							setDefaults(dflt).
							setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + "gcm"));
					}
					
					// try to set big text style
					try {
						// If the big text style fails, the notification is still posted without
						// the expanded text.
						notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(longText.toString()));
					} catch ( Throwable err ) {
						err.printStackTrace();
					}
					
					int iSuccessCounter = 1;
					
					if ( bFirstAlarm ) {
						bFirstAlarm = false;

						// the first alarm signals the user, falling back step by step on failure
						notifyLoop:
						while ( iSuccessCounter > 0 )
						{
							// Lights, vibration and the default sound are turned on. After each failure
							// one feature is dropped, in this order: the custom sound, then lights, then
							// vibration, then the default sound.
							dflt = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;

							while ( true )
							{
								try {
									if (bNotifySound) {
										mgr.notify(sNotificationId, notificationBuilder.build());
									} else {
										mgr.notify(sNotificationId, notificationBuilder.setDefaults(dflt).build());
									}

									// Recorded only after notify returned, so clearAlertTimes sees
									// only items that were shown.
									iAlertedItemIds [i] = items [i].getId();
									
									sNotificationId++;
									
									break notifyLoop;
								} catch ( Throwable err ) {
									Log.e(this, err);
									
									if (bNotifySound) {
										bNotifySound = false;
									} else if (dflt == 0) {
										notificationBuilder.setStyle(null);
										
										iSuccessCounter--;
										break;
									} else if ((dflt & Notification.DEFAULT_LIGHTS) != 0) {
										dflt &= ~Notification.DEFAULT_LIGHTS;
									} else if ((dflt & Notification.DEFAULT_VIBRATE) != 0) {
										dflt &= ~Notification.DEFAULT_VIBRATE;
									} else if ((dflt & Notification.DEFAULT_SOUND) != 0) {
										dflt &= ~Notification.DEFAULT_SOUND;
									}
								}
							}
						}
					} else {
						// iSuccessCounter starts at 1, so a failure drops the style and ends the
						// loop, and the item's id stays 0.
						while ( iSuccessCounter > 0 )
						{
							try {
								mgr.notify(sNotificationId, notificationBuilder.build());

								iAlertedItemIds [i] = items [i].getId();

								sNotificationId++;

								break;
							} catch ( Throwable err ) {
								Log.e(this, err);

								notificationBuilder.setStyle(null);

								iSuccessCounter--;
							}
						}
					}
				}

				// clear the occurrence times of all items that produced notification(s)
				WatchItemManager.clearAlertTimes(context, iAlertedItemIds);
			}
		} catch ( Throwable err) {
			Log.e(this, err);
		} finally {
		    // in every case, refresh the watch items
		    WatchItemManager.refreshWatchItems(context);
		}
	}
}

/*
 * Keeps a process-wide list of watched items, each with an alarm time held in a separate
 * id-to-seconds map, stores both in a private SharedPreferences file and registers one wake-up
 * alarm for the earliest pending time. The alarm and mutating entry points first call initialize,
 * which loads the stored state once under the class lock and hooks Session.sAlarmItemObservable so
 * that each change notification reruns refreshWatchItems. The setWatchItem overloads and
 * clearAlertTimes change the static state and save it through save, which first runs sanitize so
 * items and time entries describe the same ids; they then send a change notification.
 * refreshWatchItems drops expired entries, picks the items sharing the smallest future alarm time,
 * registers a broadcast to AlarmReceiver carrying their JSON, and starts or stops WatchItemService
 * to match.
 */
package de.evlator.model.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.AlarmManagerCompat;
import de.evlator.bahn_base.app.AlarmReceiver;
import de.evlator.bahn_base.app.WatchItemService;
import de.evlator.model.ItemUpdate;
import de.evlator.model.ModificationResult;
import de.evlator.player_library.util.Log;
import de.evlator.utils.CalendarUtil;
import de.evlator.utils.Helper;
import de.evlator.utils.JSONUtils;
import android.support.v4.util.LongSparseArray;
import de.evlator.utils.LongSparseIntArray;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemManager {

	private static final String TAG = "WatchItemManager";
	
	/**
	 * Alarm lead time: an item approaching at remote second 10,000 gets alarm time 9,700.
	 */
	public final static long REMEMBER_TIME_SECONDS = 5 * 60;

	/**
	 * Bundled fallback notification texts, used when Session has no localized text under the
	 * matching KEY_ constant below.
	 */
	private final static int PH_NOTIFICATION_TICKER = R.string.textNotificationArrivalTicker;
	private final static int PH_NOTIFICATION_POST_TITLE = R.string.textNotificationArrivalPostTitle;
	private final static int PH_NOTIFICATION_MESSAGE = R.string.textNotificationArrivalMessage;
	private final static int PH_NOTIFICATION_MESSAGE_SHORT = R.string.textNotificationArrivalMessageShort;

	/**
	 * Keys looked up through Session.getLocalizedString when a new item is created; the chosen
	 * texts are stored inside the item.
	 */
	private final static String KEY_NOTIFICATION_TICKER = "PIT_NOTIFICATION_ARRIVAL_MESSAGE_TICKER";
	private final static String KEY_NOTIFICATION_POST_TITLE = "PIT_NOTIFICATION_ARRIVAL_MESSAGE_POST_TITLE";
	private final static String KEY_NOTIFICATION_MESSAGE = "PIT_NOTIFICATION_ARRIVAL_MESSAGE";
	private final static String KEY_NOTIFICATION_MESSAGE_SHORT = "PIT_NOTIFICATION_ARRIVAL_MESSAGE_SHORT";

	private static final String WATCHLIST_PREFERENCES = "watchlist";
	private static final String WATCHLIST_VERSION = "version";

	/**
	 * Format version of the preferences file; getWatchListPreferences clears a file stored under
	 * any other version.
	 */
	private static final int WATCHLIST_VERSION_CURRENT = 1;

	/**
	 * Preference keys: items holds a JSON array of seven-element item arrays, times a flat array
	 * of id and time pairs, alarmsEnabled the master switch.
	 */
	private static final String WATCHLIST_ITEMS = "items";
	private static final String WATCHLIST_TIMES = "times";
	private static final String WATCHLIST_ALARM_ENABLED = "alarmsEnabled";

	/**
	 * Opens the watch-list preferences and enforces the format version: a missing version counts
	 * as current, while a stored version such as 0 clears every key and writes the current one, so
	 * later reads see defaults.
	 */
	private static SharedPreferences getWatchListPreferences(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE);
		switch (preferences.getInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT)) {
			case WATCHLIST_VERSION_CURRENT:
				break;
			default:
				preferences.edit().clear().putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).commit();
				break;
		}
		return preferences;
	}

	/**
	 * Whether AlarmManagerCompat uses its alarm-clock variant; read from a boolean resource during
	 * load and left false if that read fails.
	 */
	private static boolean sUseAlarmClock = false;
	/**
	 * Remote-time second of the alarm this process has registered, or 0 when none; used to skip
	 * re-registration and to know when to cancel.
	 */
	private static int sRegisteredForRemoteTime = 0;
	/**
	 * Arrays.hashCode of the item JSON strings placed in the registered alarm, so the same time
	 * with a different item set still re-registers.
	 */
	private static int sRegisteredWhat = 0;
	
	/** Set up next alarm, if not exists or outdated */
	public static synchronized void refreshWatchItems(@NonNull Context ctx) {

		// Loads state if needed but asks for no refresh, since this method is the refresh.
		initialize(ctx, false);
		
		if (ctx.getApplicationContext() != null) {
			ctx = ctx.getApplicationContext();
		}
		
		AlarmManagerCompat.IAlarmManagerCompat alarmManager = null;

		// Save if something was changed
		boolean isChanged = false;
		
		final WatchItemNG[] all = sWatchItems;
		final LongSparseIntArray times = sWatchItemTimes;
		
		// Alarm times are kept in remote time; mapDiff is the offset between local now and its
		// mapped value, added back before scheduling.
		final int now = (int) (System.currentTimeMillis() / 1000);
		final int remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote(now);
		final int mapDiff = now - remoteNow;

        // -1 marks no candidate yet; bestItems stays null until a future alarm time is seen.
        int bestTime = -1;
		LongSparseArray<WatchItemNG> bestItems = null;
        final boolean alarmEnabled = sAlarmEnabled;

		// Remove expired items
		for (WatchItemNG item : all) {
			// Only the time entry is dropped here; the stale item itself goes when save runs
			// sanitize, which discards items without a time.
			if (item.getApproachTime() < remoteNow) {
				// Remove alarm if arrival time expired
				times.delete(item.getId());
				isChanged = true;
            } else {
				// Missing entries and cleared ones (-1, see clearAlertTimes) both fail the time >
				// remoteNow test, so such items never schedule.
				int time = times.get(item.getId(), -1);
				// Keeps the smallest future time and every item sharing it. Example with remoteNow
				// 50 and times 100, 80, 80 in that order: 100 starts the set, the first 80 clears
				// and restarts it, the second 80 joins, ending with two items at 80.
				if (time > remoteNow && (bestTime >= time || bestItems == null)) {
					// Collect all items sharing the earliest alarm time
					if (bestTime != time && bestItems != null) {
						bestItems.clear();
					}
					bestTime = time;
					if (bestItems == null) {
						bestItems = new LongSparseArray<>();
					}
					bestItems.put(item.getId(), item);
				}
			}

        }

		// Saving both items and times lets sanitize prune items left without a time; the
		// notification also reaches the hook installed by initialize.
		if (isChanged) {
			// Something was removed from any list - persist
			save(ctx, false, true, true);

			// Notify observers
			Session.sAlarmItemObservable.notifyChanged();
		}
		
		// Schedules only while the master switch is on; otherwise a registered alarm is cancelled
		// in the else branch.
		if (bestTime > remoteNow && bestItems != null && bestItems.size() > 0 && alarmEnabled) {
			final String[] itemData = new String[bestItems.size()];
			for (int i = 0, s = bestItems.size(); i < s; i++) {
				itemData[i] = bestItems.valueAt(i).toJSONArray().toString();
			}
            // Fingerprint of the item set, compared together with the time so an unchanged alarm
            // is not registered again.
            final int what = Arrays.hashCode(itemData);
			if (sRegisteredForRemoteTime != bestTime || sRegisteredWhat != what) {
				final Intent intent = new Intent(ctx, AlarmReceiver.class);
                // An intent with the same component and request code 0 matches the registered
                // broadcast, since extras are not part of intent matching, so the old alarm can be
                // cancelled before the new one is set.
                if (sRegisteredForRemoteTime > 0) {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,	PendingIntent.FLAG_UPDATE_CURRENT);
					if (pendingIntent != null) {
						if (alarmManager == null) {
							alarmManager = AlarmManagerCompat.newInstance(ctx, sUseAlarmClock);
						}
						try {
							alarmManager.cancel(pendingIntent);
						} catch (Throwable t) {
							Log.e(WatchItemManager.class, t);
						}
                    }
                    sRegisteredForRemoteTime	= 0;
				}
				
                // FLAG_CANCEL_CURRENT replaces any existing PendingIntent, so the receiver gets
                // the new items extra instead of stale extras.
                intent.putExtra("items", itemData);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,	PendingIntent.FLAG_CANCEL_CURRENT);
				// Detail-screen intent handed to the alarm manager wrapper together with the
				// broadcast.
				PendingIntent infoIntent = PendingIntent.getActivity(ctx, -1, AlarmReceiver.createDetailIntent(ctx, null), PendingIntent.FLAG_UPDATE_CURRENT);
				if (pendingIntent != null) {
					if (alarmManager == null) {
						alarmManager = AlarmManagerCompat.newInstance(ctx, sUseAlarmClock);
					}
					// Converts back to local epoch milliseconds. Example: now 1,000 mapping to
					// remoteNow 4,600 gives mapDiff -3,600; bestTime 5,000 becomes 1,400 s,
					// scheduled at 1,400,000 ms.
					long t = bestTime + mapDiff;
					t *= 1000L;
					try {
						alarmManager.set(AlarmManager.RTC_WAKEUP, t, pendingIntent, infoIntent);
						// Recorded only after set returns, so a registration that threw is retried
						// on the next refresh.
						sRegisteredForRemoteTime = bestTime;
						sRegisteredWhat = what;
					} catch (Throwable th) {
						Log.e(WatchItemManager.class, th);
					}
				}
			}
		} else if (sRegisteredForRemoteTime > 0) {
			// Cancel
			Intent intent = new Intent(ctx, AlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (pendingIntent != null) {
				if (alarmManager == null) {
					alarmManager = AlarmManagerCompat.newInstance(ctx, sUseAlarmClock);
				}
				alarmManager.cancel(pendingIntent);
			}
			sRegisteredForRemoteTime = 0;
        }
        // The service runs exactly while this process has an alarm registered.
        if (sRegisteredForRemoteTime > 0) {
            ctx.startService(new Intent(ctx, WatchItemService.class));
        } else {
            ctx.stopService(new Intent(ctx, WatchItemService.class));
        }
	}

	private static boolean sAlarmEnabled;

	/**
	 * Loads on first use, with a refresh if this call did the load.
	 */
	public static synchronized boolean isAlarmEnabled(@NonNull Context context) {
		initialize(context, true);
		return sAlarmEnabled;
	}

	/**
	 * Persists only the switch, then refreshes so the alarm is registered or cancelled to match.
	 */
	public static synchronized void setAlarmEnabled(@NonNull Context context, boolean enabled) {
		initialize(context, true);
		if (sAlarmEnabled != enabled) {
			sAlarmEnabled = enabled;
			save(context, true, false, false);
			refreshWatchItems(context);
		}
	}

	/**
	 * Alarm time per item id in remote seconds, -1 when cleared; after sanitize each key belongs
	 * to one item in sWatchItems.
	 */
	private static final LongSparseIntArray sWatchItemTimes = new LongSparseIntArray();
	/**
	 * Watched items kept sorted by approach time; ids are unique after sanitize.
	 */
	private static WatchItemNG[] sWatchItems = WatchItemNG.EMPTY;

	/**
	 * Set until the first load finishes and until the change hook is registered; each is
	 * re-checked under the class lock before its step runs.
	 */
	private static boolean sNeedLoad = true;
	private static boolean sNeedHook = true;
	
	/**
	 * Lazily loads the stored state and installs the change hook, each at most once.
	 */
	public static void initialize(@NonNull Context applicationContext, boolean refreshOnLoad) {

		if (applicationContext.getApplicationContext() != null) {
			applicationContext = applicationContext.getApplicationContext();
		}

		// True only for the call that performed the load, so refreshOnLoad triggers at most one
		// refresh.
		boolean load = false;
		if (sNeedLoad) {
			synchronized (WatchItemManager.class) {
				if (sNeedLoad) {
					// Retrieve user preferences
					SharedPreferences preferences = getWatchListPreferences(applicationContext);

					// Load watch items
					JSONArray jsonArray = null;
					try {
						// A missing key yields an empty list; unparsable text is logged and
						// treated as no items.
						jsonArray = new JSONArray(preferences.getString(WATCHLIST_ITEMS, "[]"));
					} catch (JSONException e) {
						Log.e(WatchItemManager.class, e);
						jsonArray = null;
					}
					WatchItemNG[] items = WatchItemNG.EMPTY;
					if (jsonArray != null && jsonArray.length() > 0) {
						items = new WatchItemNG[jsonArray.length()];
						int itemIndex = 0;
						// Valid items are packed to the front; entries that are not arrays or not
						// exactly seven values are skipped. Example: three entries with the middle
						// one broken leave itemIndex 2.
						for (int i = 0; i < items.length; i++) {
							final JSONArray itemArray = jsonArray.optJSONArray(i);
							if (itemArray != null) {
								final WatchItemNG item = WatchItemNG.fromJSONArrayNoThrow(itemArray);
								if (item != null) {
									items[itemIndex] = item;
									itemIndex++;
								}
							}
						}
						if (itemIndex == 0) {
							items = WatchItemNG.EMPTY;
						} else {
							// Only the filled prefix is sorted, since the tail still holds nulls.
							Arrays.sort(items, 0, itemIndex);
						}
						if (itemIndex != items.length) {
							WatchItemNG[] x = new WatchItemNG[itemIndex];
							System.arraycopy(items, 0, x, 0, itemIndex);
							items = x;
						}
					}
					
					// Load times
					JSONArray jsonArrayTimes = null;
					try {
						jsonArrayTimes = new JSONArray(preferences.getString(WATCHLIST_TIMES, "[]"));
					} catch (JSONException e) {
						Log.e(WatchItemManager.class, e);
						jsonArrayTimes = null;
					}
					LongSparseIntArray times = sWatchItemTimes;
					times.clear();
					if (jsonArrayTimes != null && jsonArrayTimes.length() > 0) {
						try {
							// Reads id and time pairs; i + 1 < s ignores a trailing unpaired
							// value, so five entries give two pairs.
							for (int i = 0, s = jsonArrayTimes.length(); i + 1 < s; i += 2) {
								long k = jsonArrayTimes.getLong(i);
								int v = jsonArrayTimes.getInt(i + 1);
								times.put(k, v);
							}
						} catch (JSONException e) {
							Log.e(WatchItemManager.class, e);
							// A bad pair discards all times but keeps each loaded item with a
							// cleared time of -1, so nothing is scheduled for them until a new
							// time is set.
							times.clear();
							
							// Try to restore times, if no close information about, it just ok
							for (WatchItemNG item : items) {
								times.put(item.getId(), -1);
							}
						}
					}
					
					// Sanitize arrays (no orphan items, no redundant id's)
					sWatchItems = sanitize(items, times);

                    load = true;
                    // The alarm switch defaults to on when never saved.
                    sAlarmEnabled = preferences.getBoolean(WATCHLIST_ALARM_ENABLED, true);
					
					// Get config setting for alarm clock
					try {
						sUseAlarmClock = applicationContext.getResources().getBoolean(R.bool.useAlarmClockForRememberNotification);
					} catch (Throwable ignored) {
					}
					
					// Get rid of possible previously registered alarms
					try {
						// sRegisteredForRemoteTime starts at 0 in a new process, so an alarm left
						// from before would otherwise never be cancelled; failures here are
						// ignored.
						Intent intent = new Intent(applicationContext, AlarmReceiver.class);
						final PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						if (pendingIntent != null) {
							AlarmManagerCompat.IAlarmManagerCompat alarmManager = AlarmManagerCompat.newInstance(applicationContext, sUseAlarmClock);
							alarmManager.cancel(pendingIntent);
						}
					} catch (Throwable ignored) {} 

					// Cleared last, so a load that throws before this point is attempted again on
					// the next call.
					sNeedLoad = false;
				}
			}
		}

		if (sNeedHook) {
			synchronized (WatchItemManager.class) {
				if (sNeedHook) {
					// The observer refreshes with Session.sContext, not the context passed here.
					Session.sAlarmItemObservable.registerObserver(new DataSetObserver() {
						@Override
						public void onChanged() {
							refreshWatchItems(Session.sContext);
						}
					});
					sNeedHook = false;
				}
			}
		}

		// refreshWatchItems calls initialize with false, so this cannot loop.
		if (load && refreshOnLoad) {
			refreshWatchItems(applicationContext);
		}
	}

	/**
	 * Makes items and times describe the same ids and returns the possibly new items array; times
	 * is edited directly. items may be shifted in place before being trimmed into a fresh copy, so
	 * callers detect a change by array identity.
	 */
	private static synchronized WatchItemNG[] sanitize(WatchItemNG[] items, LongSparseIntArray times) {
		
		// First of all, check trivial cases
		if (items.length == 0 || times.size() == 0) {
			// If there is no items and any times - remove times
			if (items.length == 0 && times.size() != 0) {
				times.clear();
			}
			// If there is no times, but any items - remove items
			if (times.size() == 0 && items.length != 0) {
				items = WatchItemNG.EMPTY;
			}
		}
		
		int N = items.length;
		
		int i = 0;
		
		// Remove items with non-existing times and with same id's
		while (i < N) {
			boolean remove = false;

			// Check item has time 
			if (times.indexOfKey(items[i].getId()) < 0) {
				remove = true;
			}

			if (!remove && i > 0) {
				// Check item is duplicated
				for (int k = 0; k < i; k++) {
					if (items[i].getId() == items[k].getId()) {
						remove = true;
						break;
					}
				}
			}
			
			// Something goes wrong, remove item
			if (remove) {
				N--;
				System.arraycopy(items, i + 1, items, i, N - i);
				// Steps back so the element shifted into slot i is checked after i++.
				i--;
			}

			// Increase index
			i++;
		}
		
		// Reduce storage
		if (N != items.length) {
			if (N > 0) {
				WatchItemNG[] x = new WatchItemNG[N];
				System.arraycopy(items, 0, x, 0, N);
				items = x;
			} else {
				items = WatchItemNG.EMPTY;
			}
		}
		
		// Now remove all orphan times
		if (items.length != times.size()) {
			i = 0;
			N = times.size();
			while (i < N) {
				boolean found = false;
				if (N > items.length) {
					long watchId = times.keyAt(i);
					for (int k = 0; k < items.length; k++) {
						if (items[k].getId() == watchId) {
							found = true;
							break;
						}
					}
				} else {
					break;
				}
				if (!found) {
					N--;
					times.removeAt(i);
					// removeAt shifts later keys down, so the same index is examined again.
					i--;
				}
				i++;
			}
		}
		
		return items;
		
	}
	
	/**
	 * Writes the selected parts in one commit. Asking for items or times always runs sanitize
	 * first, and whichever part it changed (new array identity or different times size) is written
	 * too, even if not requested.
	 */
	private static synchronized void save(@NonNull Context context, boolean alarms, boolean items, boolean times) {
		
		if (alarms || items || times) {
			SharedPreferences.Editor editor = getWatchListPreferences(context).edit();
			if (alarms) {
				editor.putBoolean(WATCHLIST_ALARM_ENABLED, sAlarmEnabled);
			}
			if (items || times) {
				
				// Sanitize and also save whatever the sanitizing changed
				WatchItemNG[] all1 = sWatchItems;
				int sz1 = sWatchItemTimes.size();
				
				sWatchItems = sanitize(sWatchItems, sWatchItemTimes);
				
				WatchItemNG[] all2 = sWatchItems;
				int sz2 = sWatchItemTimes.size();

				items = items || all1 != all2;
				times = times || sz1 != sz2;
				
				if (items) {
					// Save full items array
					JSONArray array = new JSONArray();
					for (WatchItemNG item : sWatchItems) {
						array.put(item.toJSONArray());
					}
					editor.putString(WATCHLIST_ITEMS, array.toString());
				}
				if (times) {
					// Save full item times array
					JSONArray array = new JSONArray();
					LongSparseIntArray a = sWatchItemTimes;
					int s = a.size();
					for (int i = 0; i < s; i++) {
						// Flattened as id, time, id, time, the layout initialize reads back.
						array.put(a.keyAt(i)).put(a.valueAt(i));
					}
					editor.putString(WATCHLIST_TIMES, array.toString());
				}
			}
			editor.commit();
		}
	}

	/**
	 * Changes only an existing item's alarm time or removes the item; never adds. Returns Failure
	 * for an unknown id when remembering, Nothing for an unknown id when removing or for an
	 * unchanged alarm time, otherwise Changed or Removed.
	 */
	public static synchronized ModificationResult setWatchItem(@NonNull Context context, long itemId, boolean rememberNeeded, long remoteApproach) {
		
		// Initialize, if nothing was done yet
		initialize(context, true);

		ModificationResult result = ModificationResult.Failure;

		final WatchItemNG[] all = sWatchItems;
		final WatchItemNG item = WatchItemNG.findItem(itemId, all); 
		final int oldTime = sWatchItemTimes.get(itemId, -1);
		// Alarm time is REMEMBER_TIME_SECONDS before approach, cast to int to match the stored
		// times: 10,000 gives 9,700.
		final int newTime = (int) (remoteApproach - REMEMBER_TIME_SECONDS);
		
		if (item == null) {
			if (rememberNeeded) {
				// We want to add item, but it was not found - set error
				result = ModificationResult.Failure;
			} else {
				// We want to remove/skip item, but it does not exist -> all ok
				result = ModificationResult.Nothing;
			}
		} else {
			if (oldTime == newTime) {
				// Alarm time did not change -> nothing to do
				result = ModificationResult.Nothing;
			} else {
				if (rememberNeeded) {
					// We want to update
					sWatchItemTimes.put(itemId, newTime);

					// Save changed times
					save(context, false, false, true);

					// Notify observers
					Session.sAlarmItemObservable.notifyChanged();

					// Success
					result = ModificationResult.Changed;
				} else {
					// We want to remove/skip
					
					// Remember new array of items
					int index = WatchItemNG.findItemPosition(itemId, all);
					// Copies around the found index, keeping the sort order. Example: length 3,
					// index 1: x gets all[0] then all[2]; for the last index only the first copy
					// runs.
					WatchItemNG[] x = new WatchItemNG[all.length - 1];
					if (index > 0) {
						System.arraycopy(all, 0, x, 0, index);
					}
					if (index < x.length) {
						System.arraycopy(all, index + 1, x, index, all.length - index - 1);
					}
					sWatchItems = x;
					
					// Remove time and save
					sWatchItemTimes.delete(itemId);

					// Save items and times
					save(context, false, true, true);

					// Notify observers
					Session.sAlarmItemObservable.notifyChanged();

					// Success
					result = ModificationResult.Removed;
				}
			} 
		}

		return result;
	}
	
	/**
	 * Updates or removes an existing id like the other overload, but creates the item when it is
	 * missing and rememberNeeded is set, returning Added.
	 */
	public static synchronized ModificationResult setWatchItem(@NonNull Context context, int itemId, long timeApproach, String name, boolean rememberNeeded) {

		// Initialize, if nothing was done yet
		initialize(context, true);

		ModificationResult result = ModificationResult.Failure;

		final WatchItemNG[] all = sWatchItems;
		final WatchItemNG item = WatchItemNG.findItem(itemId, all); 
		final int newTime = (int) (timeApproach - REMEMBER_TIME_SECONDS);
		
		if (item != null) {
			long oldTime = sWatchItemTimes.get(itemId, -1);
			if (oldTime == newTime) {
				// Alarm time did not change -> nothing to do
				result = ModificationResult.Nothing;
			} else {
				if (rememberNeeded) {
					// We want to update
					sWatchItemTimes.put(itemId, newTime);

					// Save changed times
					save(context, false, false, true);

					// Notify observers
					Session.sAlarmItemObservable.notifyChanged();

					// Success
					result = ModificationResult.Changed;
				} else {
					// We want to remove/skip

					// Remember new array of items
					int index = WatchItemNG.findItemPosition(itemId, all);
					WatchItemNG[] x = new WatchItemNG[all.length - 1];
					if (index > 0) {
						System.arraycopy(all, 0, x, 0, index);
					}
					if (index < x.length) {
						System.arraycopy(all, index + 1, x, index, all.length - index - 1);
					}
					sWatchItems = x;

					// Remove time and save
					sWatchItemTimes.delete(itemId);

					// Save items and times
					save(context, false, true, true);

					// Notify observers
					Session.sAlarmItemObservable.notifyChanged();

					// Success
					result = ModificationResult.Removed;
				}
			}

		} else {
			if (rememberNeeded) {
				// Each notification text is chosen by Helper.selectNotEmpty between the session's
				// localized value for its key and the bundled string; the results are stored in
				// the item for later alarms.
				final String ticker = Helper.selectNotEmpty(Session.getLocalizedString(context, KEY_NOTIFICATION_TICKER), context.getString(PH_NOTIFICATION_TICKER));
				final String postTitle = Helper.selectNotEmpty(Session.getLocalizedString(context, KEY_NOTIFICATION_POST_TITLE), context.getString(PH_NOTIFICATION_POST_TITLE));
				final String template = Helper.selectNotEmpty(Session.getLocalizedString(context, KEY_NOTIFICATION_MESSAGE), context.getString(PH_NOTIFICATION_MESSAGE));
				final String shortTemplate = Helper.selectNotEmpty(Session.getLocalizedString(context, KEY_NOTIFICATION_MESSAGE_SHORT), context.getString(PH_NOTIFICATION_MESSAGE_SHORT));
				// The item keeps the full approach time while the map stores the earlier alarm
				// time.
				WatchItemNG newItem = new WatchItemNG(itemId, timeApproach, name, ticker, postTitle, template, shortTemplate);
				
				WatchItemNG[] x = new WatchItemNG[all.length + 1];
				if (all.length > 0) {
					System.arraycopy(all, 0, x, 0, all.length);
				}
				x[all.length] = newItem;
				
				// Re-sorts by approach time to keep the order initialize sets up.
				Arrays.sort(x);
				
				sWatchItems = x;
				sWatchItemTimes.put(itemId, newTime);
				
				save(context, false, true, true);
				
				Session.sAlarmItemObservable.notifyChanged();

				result = ModificationResult.Added;
			} else {
				// We want to remove/skip item, but it does not exist -> all ok
				result = ModificationResult.Nothing;
			}
		} 
			
		return result;
	}

	/**
	 * Sets the alarm time of each listed existing id to -1, which keeps the item (sanitize only
	 * checks that a key exists) but stops refreshWatchItems from scheduling it. Unknown and
	 * already cleared ids are skipped; it saves and notifies only if some entry changed.
	 */
	public static synchronized void clearAlertTimes(@NonNull Context context, int[] watchItemIds) {

		if (context.getApplicationContext() != null) {
			context = context.getApplicationContext();
		}

		initialize(context, false);

		boolean changed = false;
		LongSparseIntArray times = sWatchItemTimes;
		for (int itemId : watchItemIds) {
			int index = times.indexOfKey(itemId);
			if (index >= 0 && times.valueAt(index) != -1) {
				times.putValueAt(index, -1);
				changed = true;
			}
		}
		if (changed) {
			save(context, false, false, true);
			Session.sAlarmItemObservable.notifyChanged();
		}
	}

	/**
	 * Returns the live static array without loading, so before initialize it is empty.
	 */
	@NonNull public static WatchItemNG[] getWatchItems() {
		return sWatchItems;
	}

	public static int getWatchItemCount() {
		return sWatchItems.length;
	}

	/**
	 * True for an empty array, false for null. More ids than stored entries returns false at once;
	 * otherwise each id needs a time entry, cleared or not.
	 */
	public static synchronized boolean hasAll(long[] ids) {
		boolean result = false;
		if (ids != null) {
			LongSparseIntArray times = sWatchItemTimes;
			if (ids.length > 0) {
				if (ids.length > times.size()) {
					return result;
				}
				for (long id : ids) {
					if (times.indexOfKey(id) < 0) {
						return result;
					}
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * False for null or empty input or an empty map; true at the first id with a time entry.
	 */
	public static synchronized boolean hasAny(long[] ids) {
		boolean result = false;
		if (ids != null) {
			LongSparseIntArray times = sWatchItemTimes;
			if (ids.length > 0 && times.size() > 0) {
				for (long id : ids) {
					if (times.indexOfKey(id) >= 0) {
						return true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Counts an entry even if its time was cleared to -1.
	 */
	public static synchronized boolean has(long id) {
		return sWatchItemTimes.indexOfKey(id) >= 0;
	}
	
	/**
	 * A watched item: id, approach time, display name and four notification texts. Ordered by
	 * approach time and equal by id; its seven-element array form is what the preferences file
	 * stores.
	 */
	public static class WatchItemNG implements Comparable<WatchItemNG> {

		public final static WatchItemNG[] EMPTY = new WatchItemNG[0];

		static final String PROP_ID = "id";
		static final String PROP_TIME_APPROACH = "time_approach";
		static final String PROP_NAME = "name";
		static final String PROP_TICKER = "ticker";
		static final String PROP_POST_TITLE = "post_title";
		static final String PROP_MESSAGE = "message";
		static final String PROP_MESSAGE_SHORT = "message_short";

		WatchItemNG() {
		}

		/**
		 * Reads only id, approach time and name; the notification texts stay null.
		 */
		WatchItemNG(@NonNull JSONObject object) throws JSONException {
			mId = object.getInt(PROP_ID);
			mApproachTime = object.getLong(PROP_TIME_APPROACH);
			mName = object.getString(PROP_NAME);
		}

		public WatchItemNG fromObject(@NonNull JSONObject object) throws JSONException {
			return new WatchItemNG(object);
		}

		public WatchItemNG fromObjectNoThrow(@NonNull JSONObject object) {
			WatchItemNG result = null;
			try {
				result = new WatchItemNG(object);
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		/**
		 * Positional layout matching toJSONArray: id, approach time, name, ticker, post title,
		 * message, short message.
		 */
		private WatchItemNG(JSONArray object) throws JSONException {
			int index = 0;
			mId = JSONUtils.toInt(object.get(index++));
			mApproachTime = JSONUtils.toLong(object.get(index++));
			mName = JSONUtils.toNotNullString(object.get(index++));
			mTicker = JSONUtils.toNotNullString(object.get(index++));
			mPostTitle = JSONUtils.toNotNullString(object.get(index++));
			mMessage = JSONUtils.toNotNullString(object.get(index++));
			mMessageShort = JSONUtils.toNotNullString(object.get(index++));
		}

		public static WatchItemNG fromJSONArrayNoThrow(JSONArray object) {
			WatchItemNG result = null;
			// Requires exactly seven entries; anything else or a conversion error yields null,
			// which initialize treats as a skipped entry.
			if (object != null && object.length() == 7) {
				try {
					result = new WatchItemNG(object);
				} catch (JSONException e) {
					Log.e(WatchItemNG.class, e);
					result = null;
				}
			}
			return result;
		}

		public JSONObject toJSONObject() throws JSONException {
			return new JSONObject().put(PROP_ID, mId).put(PROP_TIME_APPROACH, mApproachTime).put(PROP_NAME, mName)
					.put(PROP_TICKER, mTicker).put(PROP_POST_TITLE, mPostTitle).put(PROP_MESSAGE, mMessage)
					.put(PROP_MESSAGE_SHORT, mMessageShort);
		}
		
		/**
		 * Parses from text; there is no length check here, so a shorter array fails in get and
		 * returns null.
		 */
		public static WatchItemNG fromJSONArrayNoThrow(String serialized) {
			WatchItemNG result = null;
			if (serialized != null && serialized.length() > 0) {
				try {
					result = new WatchItemNG(new JSONArray(serialized));
				} catch (JSONException e) {
					Log.e(WatchItemNG.class, e);
					result = null;
				}
			}
			return result;
		}

		public JSONArray toJSONArray() {
			return new JSONArray().put(mId).put(mApproachTime).put(mName).put(mTicker).put(mPostTitle).put(mMessage).put(mMessageShort);
		}
		
		public WatchItemNG(int id, long timeApproach, @NonNull String name, @Size(min = 1L) String ticker, @Size(min = 1L) String postTitle, @Size(min = 1L) String message, @Size(min = 1L) String messageShort) {
			mId = id;
			mApproachTime = timeApproach;
			mName = name;
			mTicker = ticker;
			mPostTitle = postTitle;
			mMessage = message;
			mMessageShort = messageShort;
		}

		@Override
		public boolean equals(Object o) {
			// Identity or same id; approach time and texts are ignored.
			return super.equals(o) || (o instanceof WatchItemNG && ((WatchItemNG)o).mId == getId());
		}

		/**
		 * Merges approach time and name from another instance with the same id; returns FAILED for
		 * a different id, UPDATE if either field changed, SAME otherwise. Notification texts are
		 * not merged.
		 */
		public ItemUpdate update(WatchItemNG from) {
			ItemUpdate result = ItemUpdate.SAME;
			if (this.mId != from.mId) {
				result = ItemUpdate.FAILED;
			} else {
				if (this.mApproachTime != from.mApproachTime) {
					this.mApproachTime = from.mApproachTime;
					result = ItemUpdate.UPDATE;
				}
				// Reference check first, then equals, so two nulls count as equal.
				if (this.mName != from.mName && (this.mName == null || !this.mName.equals(from.mName))) {
					this.mName = from.mName;
					result = ItemUpdate.UPDATE;
				}
			}
			return result;
		}

		/**
		 * Linear scan returning the first index with the id, skipping null slots; -1 for a null
		 * array or no match.
		 */
		public static int findItemPosition(long id, WatchItemNG[] all) {
			int result = -1;
			if (all != null) {
				for (int i = 0; i < all.length; i++) {
					if (all[i] != null && all[i].mId == id) {
						return i;
					}
				}
			}
			return result;
		}

		public static WatchItemNG findItem(long id, WatchItemNG[] all) {
			final int index = findItemPosition(id, all);
			return index != -1 ? all[index] : null;
		}
		
		/**
		 * @serial Сквозной идентификатор
		 */
		int mId;
		
		/**
		 * @serial Название
		 */
		String mName;
		
		/**
		 * @serial Заголовок для уведомления в статус баре
		 */
		String mTicker;
		
		/**
		 * @serial Заголовок уведомления в статус баре
		 */
		String mPostTitle;
		
		/**
		 * @serial Шаблон уведомления
		 */
		String mMessage;
		
		/**
		 * @serial Сокращенный шаблон уведомления
		 */
		String mMessageShort;

		/**
		 * Сохраненное значение времени прибытия.
		 * Применяется для сортировки списков.
		 */
		long mApproachTime;

		/** {@inheritDoc} */
		@Override
		public int compareTo(WatchItemNG another) {

			// Orders by approach time only, so items with equal times compare equal whatever their
			// ids.
			if (mApproachTime < another.mApproachTime) {
				return -1;
			}
			if (mApproachTime > another.mApproachTime) {
				return 1;
			}
			return 0;
		}

		public int getId() {
			return mId;
		}

		@NonNull
		public String getName() {
			return mName;
		}

		@NonNull
		public String getPostTitle() {
			return mPostTitle;
		}

		@NonNull
		public String getTicker() {
			return mTicker;
		}

		@NonNull
		public String getMessage() {
			return mMessage;
		}

		@NonNull
		public String getMessageShort() {
			return mMessageShort;
		}

		public long getApproachTime() {
			return mApproachTime;
		}
	}

}

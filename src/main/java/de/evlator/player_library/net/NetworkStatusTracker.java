package de.evlator.player_library.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.net.ConnectivityManagerCompat;
import android.text.TextUtils;

import de.evlator.player_library.util.Log;

import java.util.LinkedList;

/**
 * This class simply tracks network connection status.
 * 
 */

public class NetworkStatusTracker extends BroadcastReceiver {

	private static final String TAG = "NetworkStatusTracker";
	/**
	 * This is the last known state and is also updated by isNetworkUp(). It starts false, so the
	 * first connected broadcast fires an up event.
	 */
	private static boolean hasNetwork = false;
	private static boolean isTracking = false;
	private static LinkedList<INetworkListener> listenersNetwork = new LinkedList<INetworkListener> ();

	/**
	 * Check is internet is available. If a valid context is passed, it will be re-checked (costly);
	 * otherwise returned the value from last update (from
	 * {@link #onReceive(Context, Intent)}).
	 * 
	 * @param aContext any context or <code>null</code>
	 * @return <code>true</code> if internet is available
	 */
	public synchronized static boolean isNetworkUp(final Context aContext) {

		if (aContext != null) {
			// Reset before querying, so a missing ConnectivityManager or no active network reports
			// false. This overwrites the cached state that onReceive compares against.
			hasNetwork = false;
			final ConnectivityManager aCM =
					(ConnectivityManager) aContext.getSystemService (Context.CONNECTIVITY_SERVICE);
			if (aCM != null) {
				final NetworkInfo aNI = aCM.getActiveNetworkInfo ();
				hasNetwork = aNI != null && aNI.isConnected ();
			}
		}
		return hasNetwork;
	}

	/**
	 * Add listener to notify after network has been connected or disconnected.
	 * 
	 * @param aContext the context used to enable tracking
	 * @param aListener listener to add
	 */
	public synchronized static void addListener(
			@NonNull final Context aContext,
			@NonNull final INetworkListener aListener) {

		// Checked before the add, so the receiver is enabled only when the first listener arrives.
		if (listenersNetwork.isEmpty ()) {
			startTracking (aContext);
		}

		// Duplicate listeners are ignored, so each is notified once per event.
		if (!listenersNetwork.contains (aListener)) {
			listenersNetwork.add (aListener);
		}
	}

	/**
	 * Remove formerly added <code>aListener</code>.
	 * 
	 * @param aContext the context used to disable tracking
	 * @param aListener listener to remove
	 */
	public synchronized static void removeListener(
			@NonNull final Context aContext,
			@NonNull final INetworkListener aListener) {

		if (listenersNetwork.remove (aListener)) {

		}

		// Runs even if aListener was not registered, so removing from an empty list also disables
		// the receiver.
		if (listenersNetwork.isEmpty ()) {
			stopTracking (aContext);
		}
	}

	/**
	 * Notifies all listeners with {@link INetworkListener#onNetworkUp ()}.
	 */
	private synchronized static void fireNetworkUp() {

		if (!listenersNetwork.isEmpty ()) {
			// Callbacks iterate over a snapshot, so a listener may add or remove listeners from
			// its callback. Callbacks run while holding the class lock.
			final INetworkListener[] aArray =
					listenersNetwork.toArray (new INetworkListener[listenersNetwork.size ()]);

			for (final INetworkListener aListener : aArray) {
				aListener.onNetworkUp ();
			}
		}
	}

	/**
	 * Notifies all listeners with {@link INetworkListener#onNetworkDown ()}.
	 */
	private synchronized static void fireNetworkDown() {

		if (!listenersNetwork.isEmpty ()) {
			final INetworkListener[] aArray =
					listenersNetwork.toArray (new INetworkListener[listenersNetwork.size ()]);

			for (final INetworkListener aListener : aArray) {
				aListener.onNetworkDown ();
			}
		}
	}

	private synchronized static void startTracking(final Context aContext) {

		if (!isTracking) {
			final ComponentName aReceiver =
					new ComponentName (aContext, NetworkStatusTracker.class);
			PackageManager aPM = aContext.getPackageManager ();
			// Enables this receiver through the package manager. DONT_KILL_APP keeps the running
			// process alive when the setting changes.
			aPM.setComponentEnabledSetting (
					aReceiver,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			isTracking = true;
		}
	}

	private synchronized static void stopTracking(final Context aContext) {

		if (isTracking) {
			final ComponentName aReceiver =
					new ComponentName (aContext, NetworkStatusTracker.class);
			PackageManager aPM = aContext.getPackageManager ();
			aPM.setComponentEnabledSetting (
					aReceiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			isTracking = false;
		}
	}

	/**
	 * Listens for network status changes coming from OS and
	 * fires events for up or down.
	 * 
	 * @param aContext the receiving context
	 * @param aIntent the broadcast intent
	 */
	@Override
	public void onReceive(final Context aContext, final Intent aIntent) {

		// Uses the same monitor as the static synchronized methods, so hasNetwork and the listener
		// list are not changed mid-evaluation.
		synchronized (NetworkStatusTracker.class) {
			final NetworkInfo aNetworkInfo;
			try {
				final ConnectivityManager aCM =
						(ConnectivityManager) aContext.getSystemService (Context.CONNECTIVITY_SERVICE);
				NetworkInfo aNI = null;
				if (aCM != null) {
					aNI = ConnectivityManagerCompat.getNetworkInfoFromBroadcast (aCM, aIntent);
				}
				// Fallback for the two actions whose NetworkInfo is in the "networkInfo" extra.
				// Other actions leave it null.
				if (aNI == null) {
					if (TextUtils.equals (aIntent.getAction (), "android.net.wifi.STATE_CHANGE")) {
						aNI = (NetworkInfo) aIntent.getParcelableExtra ("networkInfo");
					} else if (TextUtils.equals (aIntent.getAction (), ConnectivityManager.CONNECTIVITY_ACTION)) {
						aNI = (NetworkInfo) aIntent.getParcelableExtra ("networkInfo");
					}
				}
				aNetworkInfo = aNI;
			} catch (final Throwable e) {
				Log.e (this, e);
				return;
			}
			boolean bFireUpEvent = false;
			boolean bFireDownEvent = false;
			if (aNetworkInfo != null) {
				final boolean isConnected = aNetworkInfo.isConnected ();
				if (isConnected) {
					// Up fires only on a change from no network to network.
					bFireUpEvent = hasNetwork == false;
					hasNetwork = true;
				} else {
					bFireDownEvent = hasNetwork;
					// A disconnect may concern just one of several networks. The active network is
					// queried again, and down fires only if none is connected.
					if (hasNetwork) {
						final boolean bIsNetworkUp = isNetworkUp (aContext);
						bFireDownEvent = !bIsNetworkUp;
					}
				}
			} else {
				// The broadcast carries no NetworkInfo, so the current state is queried and
				// compared with the previous one.
				final boolean wasUp = hasNetwork;
				final boolean isUp = isNetworkUp (aContext);
				if (isUp) {
					bFireUpEvent = wasUp == false;
				} else {
					bFireDownEvent = wasUp;
				}
			}
			// At most one event per broadcast, and up takes precedence.
			if (bFireUpEvent) {
				fireNetworkUp ();
			} else if (bFireDownEvent) {
				fireNetworkDown ();
			}
		}
	}
}

/*
 * Reports whether the Bluetooth adapter is on and tells registered listeners when it switches. The
 * first addListener enables this broadcast receiver component through PackageManager, and the last
 * removeListener disables it, so state broadcasts arrive only while someone listens. Meanwhile
 * onReceive keeps the static hasBluetooth flag current, so queries may answer from it. All static
 * state is guarded by the class lock, which onReceive also takes.
 */
package de.evlator.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import de.evlator.bahn_base.app.Application;
import de.evlator.player_library.util.Log;

import java.util.LinkedList;

public class BluetoothStatusTracker extends BroadcastReceiver
{
	/**
	 * True between startTracking and stopTracking; decides whether the one-argument
	 * isBluetoothEnabled may use the cached value.
	 */
	private static boolean isTracking;
	private static boolean hasBluetooth;
	/**
	 * False until the adapter has been read once; startTracking resets it so the first query after
	 * enabling the receiver reads the adapter again.
	 */
	private static boolean isBluetoothTested;
	private static LinkedList<IBluetoothListener> listeners = new LinkedList<IBluetoothListener>();

	public static synchronized boolean isBluetoothEnabled(Context context)
	{
		return isBluetoothEnabled(context, !isTracking);
	}

	public static synchronized boolean isBluetoothEnabled(Context context, boolean nocache)
	{
		// A null context falls back to the application instance; if that is null too, the last
		// cached value is returned unchanged.
		if (context == null) context = Application.getInstance();
		if ((!isBluetoothTested || nocache) && (context != null))
		{
			hasBluetooth = false;
			BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null)
			{
				final BluetoothAdapter bluetoothAdapter = manager.getAdapter();

				if (bluetoothAdapter != null)
				{
					hasBluetooth = bluetoothAdapter.isEnabled();
				}
			}

			isBluetoothTested = true;
		}
		return hasBluetooth;
	}

	public static synchronized void addListener(@NonNull final Context context, @NonNull final IBluetoothListener listener)
	{
		// Tracking starts with the first listener; a listener added twice is stored twice and must
		// be removed twice.
		if (listeners.isEmpty()) startTracking(context);
		listeners.add(listener);
	}

	public static synchronized void removeListener(@NonNull final Context context, @NonNull final IBluetoothListener listener)
	{
		listeners.remove(listener);
		if (listeners.isEmpty()) stopTracking(context);
	}

	private static synchronized void fireBluetoothEnabled()
	{
		if (!listeners.isEmpty())
		{
			// A snapshot lets a listener add or remove listeners from its callback; the class lock
			// is reentrant, so such calls would otherwise change the list mid-loop.
			final IBluetoothListener[] l = listeners.toArray(new IBluetoothListener[listeners.size()]);

			Log.d(BluetoothStatusTracker.class.getSimpleName(), ".fireBluetoothEnabled() [" + l.length + " listeners]");
			for (IBluetoothListener listener : l)
			{
				listener.onBluetoothEnabled();
			}
		}
	}

	private static synchronized void fireBluetoothDisabled()
	{
		if (!listeners.isEmpty())
		{
			final IBluetoothListener[] l = listeners.toArray(new IBluetoothListener[listeners.size()]);

			Log.d(BluetoothStatusTracker.class.getSimpleName(), ".fireBluetoothDisabled() [" + l.length + " listeners]");
			for (IBluetoothListener listener : l)
			{
				listener.onBluetoothDisabled();
			}
		}
	}


	@Override
	public void onReceive(Context context, Intent intent)
	{
		synchronized (BluetoothStatusTracker.class)
		{
			boolean fired = false;

			boolean disabled = false;
			boolean enabled = false;

			if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch (bluetoothState)
				{
					case BluetoothAdapter.STATE_ON:
						// Enabled is reported only on a change from off, so repeated STATE_ON
						// broadcasts notify once.
						if (!hasBluetooth)
						{
							enabled = true;
						}
						fired = true;
						hasBluetooth = true;
						break;
					case BluetoothAdapter.STATE_OFF:
						if (hasBluetooth)
						{
							// Rereads the adapter, which also updates hasBluetooth, and reports
							// disabled only if it really is off.
							if (!isBluetoothEnabled(context, true))
							{
								disabled = true;
							}
						}
						fired = true;
						break;
				}
			}

			if (fired)
			{
				if (disabled)
				{
					fireBluetoothDisabled();
				}
				else if (enabled)
				{
					fireBluetoothEnabled();
				}
			}
		}
	}

	private static synchronized void startTracking(Context context)
	{
		if (!isTracking)
		{
			ComponentName receiver = new ComponentName(context, BluetoothStatusTracker.class);

			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// Forces the next isBluetoothEnabled call to read the adapter, since the cache was not
			// kept current while untracked.
			isBluetoothTested = false;

			isTracking = true;
		}
	}

	private static synchronized void stopTracking(Context context)
	{
		if (isTracking)
		{
			ComponentName receiver = new ComponentName(context, BluetoothStatusTracker.class);

			PackageManager pm = context.getPackageManager();

			pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			isTracking = false;
		}
	}
}

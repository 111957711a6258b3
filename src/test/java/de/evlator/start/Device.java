package de.evlator.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's network as the system changes it: Robolectric's connectivity and Wi-Fi state, then the
 * connectivity broadcast that Android sends.
 */
final class Device
{
	private Device()
	{
	}

	/**
	 * Connected to the Wi-Fi with this SSID, or over mobile data when ssid is null.
	 */
	static void connect(final String ssid)
	{
		final int type = ssid == null ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		if (ssid != null)
		{
			final WifiInfo wifi = ShadowWifiInfo.newInstance();
			shadowOf(wifi).setSSID(ssid);
			shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		}
		change(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED), true);
	}

	/**
	 * No network at all.
	 */
	static void disconnect()
	{
		change(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED), false);
	}

	private static void change(final NetworkInfo info, final boolean active)
	{
		final ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setNetworkInfo(info.getType(), info);
		shadowOf(manager).setActiveNetworkInfo(active ? info : null);
		broadcast(info);
	}

	/**
	 * The connectivity broadcast for a change of this network, delivered.
	 */
	static void broadcast(final NetworkInfo info)
	{
		context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}
}

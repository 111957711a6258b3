/*
 * Checks whether the active network is a connected Wi-Fi network and, only then, asks the Wi-Fi
 * service for the SSID.
 */
package de.evlator.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import de.evlator.bahn_base.app.Application;

public class WifiStatusTracker
{
	public static synchronized boolean isNetworkWifiUp(Context context)
	{
		// A null context falls back to the application instance; with neither, or without a
		// connectivity service, the answer is false.
		if (context == null) context = Application.getInstance();
		if (context != null)
		{
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null)
			{
				final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				return (activeNetwork != null) && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
			}
		}
		return false;
	}

	public static String getWifiSSID(@NonNull final Context ctx)
	{
		if (isNetworkWifiUp(ctx))
		{
			// Any failure from the Wi-Fi service, including a missing service, yields null, the
			// same as no Wi-Fi.
			try
			{
				final WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

				final WifiInfo info = manager.getConnectionInfo();
				return info.getSSID();
			}
			catch (Throwable ignored)
			{
			}
		}
		return null;
	}
}

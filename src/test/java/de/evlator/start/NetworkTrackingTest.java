/*
 * Checks NetworkStatusTracker and Application.refreshWifiSSID against connectivity changes made
 * through Device, which updates Robolectric's connectivity and Wi-Fi shadows and delivers the
 * connectivity broadcast. The first test registers a listener that records events, drives a
 * sequence of changes, and compares the recorded list and the enabled state of the tracker's
 * receiver component. The second test calls refreshWifiSSID after each change and reads its result
 * as whether a new SSID was seen.
 */
package de.evlator.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.evlator.bahn_base.app.Application;
import de.evlator.player_library.net.INetworkListener;
import de.evlator.player_library.net.NetworkStatusTracker;

/**
 * NetworkStatusTracker and the Wi-Fi SSID check as the activities use them: up and down only on a change, no down
 * while another network stays connected, the receiver on only while someone listens; a new SSID counts once,
 * mobile data in between does not.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTrackingTest
{
	private final Context aContext = RuntimeEnvironment.getApplication();

	@Test
	public void eventsOnChangeOnlyWhileListening()
	{
		final List<String> events = new ArrayList<>();
		final INetworkListener listener = new INetworkListener()
		{
			@Override
			public void onNetworkUp()
			{
				events.add("up");
			}

			@Override
			public void onNetworkDown()
			{
				events.add("down");
			}
		};
		final ComponentName receiver = new ComponentName(aContext, NetworkStatusTracker.class);
		NetworkStatusTracker.addListener(aContext, listener);
		// Adding a listener must switch the tracker's receiver component on.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aContext.getPackageManager().getComponentEnabledSetting(receiver));

		// Only the first Wi-Fi connect and the first full disconnect may be recorded. The repeated
		// connect and disconnect, the loss of mobile while Wi-Fi stays active, and the connect
		// after removeListener add nothing, which gives [up, down].
		Device.disconnect();
		Device.connect("ICE");
		Device.connect("ICE");
		final NetworkInfo mobileLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileLost);
		Device.broadcast(mobileLost);
		Device.disconnect();
		Device.disconnect();
		NetworkStatusTracker.removeListener(aContext, listener);
		Device.connect(null);

		assertEquals("[up, down]", events.toString());
		// With its listener removed, the receiver component is off again.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aContext.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void newSsidCountsOnce()
	{
		// The first call only records ICE; its result is not checked.
		Device.connect("ICE");
		Application.refreshWifiSSID(aContext);
		Device.connect(null);
		// Mobile data returns false and keeps ICE as the last SSID, so reconnecting to ICE is not
		// new either. Hotel counts as new once, and asking again returns false.
		assertFalse("mobile data keeps the last SSID", Application.refreshWifiSSID(aContext));
		Device.connect("ICE");
		assertFalse(Application.refreshWifiSSID(aContext));
		Device.connect("Hotel");
		assertTrue(Application.refreshWifiSSID(aContext));
		assertFalse(Application.refreshWifiSSID(aContext));
	}
}

/*
 * Drives the alarm-button screen of a started app using Robolectric's Bluetooth shadows. start()
 * sets up LE hardware, the adapter state, the location permission and a real BluetoothLeService
 * binder that bindService hands over; then it opens the screen. Helpers play the user and the
 * button: tapping the switch, scanning, picking the device, connecting GATT and notifying press
 * values. Each step is followed by host.runFor so that work the app posts can run before the next
 * check. tearDown switches the alarm off if it is still on and then closes the host.
 */
package de.evlator.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.AlarmButtonFragment;
import de.evlator.model.session.BluetoothLeService;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.Switch;
import de.evlator.ui.dialog.AlarmSendConfirmDialog;
import de.evlator.ui.dialog.YesNoDialog;

/**
 * The Bluetooth alarm button (AlarmButtonFragment, BluetoothControllerSimple, BluetoothLeService, BLEDeviceAdapter,
 * BluetoothStatusTracker). Robolectric's Bluetooth shadows are the phone's adapter and the V.ALRT button.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmButtonTest
{
	/**
	 * Name and address the fake button reports; the scan list and the connection indicator show
	 * them.
	 */
	private static final String BUTTON = "V.ALRT 4711";
	private static final String ADDRESS = "C4:7C:8D:00:47:11";

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private AppHost host;
	private View screen;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic detection;

	/** Switches the alarm off before the app ends: the controller's statics outlive the test, as in a process. */
	@After
	public void tearDown()
	{
		// Only runs when a test got as far as opening the screen; a checked switch is toggled back
		// off.
		if (screen != null && ((Switch) screen.findViewById(R.id.alarm_btn_switch)).isChecked())
		{
			switchAlarm();
		}
		if (host != null)
		{
			host.close();
		}
	}

	@Test
	public void switchOnEnableScanConnectPressSendsCallAndDisconnect() throws Exception
	{
		// Bluetooth off with location allowed: switching on must first ask for Bluetooth through a
		// YesNoDialog.
		final PortalServer server = start(false, true);
		switchAlarm();
		final YesNoDialog prompt = (YesNoDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bluetooth is off. Please turn on Bluetooth to connect the emergency button.",
				text(prompt.findViewById(R.id.popupdialog_message)));
		prompt.findViewById(R.id.popupdialog_button_yes).performClick();
		host.runFor(300);
		// The enable request is the last intent the app sent to another app.
		final Intent enable = host.outside().get(host.outside().size() - 1);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		// The adapter is enabled before the result is delivered, as the system would do after the
		// user agrees.
		shadowOf(host.current()).receiveResult(enable, Activity.RESULT_OK, null);
		host.runFor(300);
		// Once Bluetooth is on, the status banner is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.bluetooth_status).getVisibility());

		scanAndConnect();
		assertEquals(BUTTON, text(screen.findViewById(R.id.btn_indicator_text_name)));
		assertEquals(ADDRESS, text(screen.findViewById(R.id.btn_indicator_text_address)));

		// Value 1 is the press value; the emergency call runs in the background, so the test waits
		// up to 10000 ms for the confirmation dialog.
		press(1);
		assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlarmSendConfirmDialog, 10000));
		// A single press leads to exactly one call at the server.
		assertEquals(1, server.getEmergencyCalls().size());
		assertEquals(EmergencyCallTest.SENT, text(ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_message)));
		ShadowDialog.getLatestDialog().dismiss();

		// Disconnecting resets the indicator to "Not connected" and closes the GATT connection.
		screen.findViewById(R.id.btn_indicator_disconnect_btn).performClick();
		host.runFor(300);
		assertEquals("Not connected", text(screen.findViewById(R.id.btn_indicator_text_name)));
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void decliningBluetoothSwitchesTheAlarmOffAndReleasesTheServiceAndTheNextSwitchOnAsksAgain() throws Exception
	{
		start(false, true);
		switchAlarm();
		final YesNoDialog first = (YesNoDialog) ShadowDialog.getLatestDialog();
		// Declining the enable prompt switches the alarm off, removes the stored on flag and
		// unbinds the service once.
		first.findViewById(R.id.popupdialog_button_no).performClick();
		host.runFor(300);
		assertFalse(((Switch) screen.findViewById(R.id.alarm_btn_switch)).isChecked());
		assertFalse(app.getSharedPreferences(AlarmButtonFragment.PREFERENCES_ALARM, Context.MODE_PRIVATE).contains(AlarmButtonFragment.PROP_ALARM_ON));
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		switchAlarm();
		assertTrue(ShadowDialog.getLatestDialog() instanceof YesNoDialog);
		// The next switch-on builds a new prompt instead of reusing the first one.
		assertNotSame(first, ShadowDialog.getLatestDialog());
	}

	@Test
	public void scanWaitsForLocationPermissionAndListsOnlyAlarmButtons() throws Exception
	{
		// Bluetooth on but location not granted, so tapping search has to ask for the permission
		// before scanning.
		start(true, false);
		switchAlarm();
		screen.findViewById(R.id.empty_view).performClick();
		host.runFor(300);
		// No LE scan has been started while the permission is missing.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		final ShadowActivity.PermissionsRequest request = shadowOf(host.current()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The result is delivered to the activity by hand, as the system would after the user
		// grants it.
		host.current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.runFor(300);
		// A device that is not an alarm button is left out, and the button reported twice is
		// listed once.
		found("Headset", "00:11:22:33:44:55");
		found(BUTTON, ADDRESS);
		found(BUTTON, ADDRESS);
		host.runFor(300);
		final ListView list = screen.findViewById(R.id.device_container);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(BUTTON, ((BluetoothDevice) list.getAdapter().getItem(0)).getName());
		// The progress bar stays visible while the scan runs.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_bar).getVisibility());

		// 2500 ms later the scan has been stopped: its callback is gone and the progress bar is
		// hidden.
		host.runFor(2500);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
	}

	@Test
	public void onlyThePressValueSendsACallAndBluetoothOffEmptiesTheList() throws Exception
	{
		final PortalServer server = start(true, true);
		switchAlarm();
		scanAndConnect();
		// Values other than 1 (0, 3 and 9 here) must not send a call, checked after 1000 ms.
		press(0);
		press(3);
		press(9);
		host.runFor(1000);
		assertEquals(0, server.getEmergencyCalls().size());

		shadowOf(adapter).setEnabled(false);
		// The state broadcast for Bluetooth off empties the device list and shows the status
		// banner again.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.runFor(300);
		assertEquals(0, ((ListView) screen.findViewById(R.id.device_container)).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetooth_status).getVisibility());
	}

	/**
	 * The phone's part: Bluetooth LE hardware, the adapter on or off, location allowed or not, and the bound service as
	 * the system hands it over; then the app starts and the conductor opens the alarm-button screen.
	 */
	private PortalServer start(final boolean bluetoothOn, final boolean locationAllowed) throws Exception
	{
		// The app checks this feature, so LE hardware is switched on in every test.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(bluetoothOn);
		if (locationAllowed)
		{
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		final Intent bind = new Intent(app, BluetoothLeService.class);
		// The service is created here and its binder registered, so the app's bindService connects
		// to this instance.
		final BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
		host = Apps.startToMainScreen();
		final PortalServer server = Apps.server();
		screen = Screens.openAlarmButtonScreen(host).getView();
		return server;
	}

	private void switchAlarm()
	{
		// A click toggles the switch; the 300 ms let the resulting dialogs or scans start.
		screen.findViewById(R.id.alarm_btn_switch).performClick();
		host.runFor(300);
	}

	/** Taps "search", the adapter finds the button, the user picks it, and the button accepts the connection. */
	private void scanAndConnect()
	{
		screen.findViewById(R.id.empty_view).performClick();
		host.runFor(300);
		final BluetoothDevice button = found(BUTTON, ADDRESS);
		host.runFor(300);
		((ListView) screen.findViewById(R.id.device_container)).performItemClick(null, 0, 0);
		host.runFor(300);
		// The first GATT object the app opened for the button.
		gatt = shadowOf(button).getBluetoothGatts().get(0);
		// Builds the button's GATT layout: two write characteristics plus the notify
		// characteristic for presses, which carries the descriptor the app writes to turn on
		// notifications.
		final BluetoothGattService service = new BluetoothGattService(UUID.fromString("fffffff0-00f7-4000-b000-000000000000"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic("fffffff5", BluetoothGattCharacteristic.PROPERTY_WRITE));
		service.addCharacteristic(characteristic("fffffff2", BluetoothGattCharacteristic.PROPERTY_WRITE));
		detection = characteristic("fffffff4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		detection.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(detection);
		shadowOf(gatt).addDiscoverableService(service);
		// Lets the app enable notifications on the detection characteristic; press() later
		// notifies through it.
		shadowOf(gatt).allowCharacteristicNotification(detection);
		// Reports the connection as successful, which starts the app's service discovery and
		// setup.
		shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		host.runFor(300);
		// The first written byte must match ENABLE_NOTIFICATION_VALUE, showing that the app
		// subscribed to presses.
		assertTrue("notifications were not enabled", shadowOf(gatt).getLatestWrittenBytes() != null
				&& shadowOf(gatt).getLatestWrittenBytes()[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0]);
	}

	private static BluetoothGattCharacteristic characteristic(final String prefix, final int properties)
	{
		// All characteristic UUIDs share the service's suffix and differ only in the prefix.
		return new BluetoothGattCharacteristic(UUID.fromString(prefix + "-00f7-4000-b000-000000000000"), properties, 0);
	}

	/** The adapter reports a device that the running scan found. */
	private BluetoothDevice found(final String name, final String address)
	{
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Calls the running scan's callback with signal strength -60 and an empty scan record.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		return device;
	}

	/** The button notifies a new value of its detection characteristic. */
	private void press(final int value)
	{
		// Each press is a single byte; only the value 1 counts as a press.
		final byte[] bytes = {(byte) value};
		detection.setValue(bytes);
		// Calls the app's GATT callback directly, as a notification from the button would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, detection, bytes);
	}

	private static String text(final View view)
	{
		// Every view read here is a TextView; a different view type would throw a
		// ClassCastException.
		return ((TextView) view).getText().toString();
	}
}

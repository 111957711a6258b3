/*
 * The single test enables the default Bluetooth adapter through its Robolectric shadow,
 * initializes BluetoothController with the application and connects it to two devices in turn.
 * Each device's GATT is read from the shadow's list of GATTs opened for that device. Connecting
 * the second device must close the first one's GATT and leave its own open, and stop must close
 * the second.
 */
package de.evlator.model.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * BluetoothController, the GATT client of a Bluetooth LE device; Robolectric's Bluetooth shadows are the adapter and
 * the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest
{
	@Test
	public void aGattIsClosedWhenAnotherDeviceIsConnectedAndAtTheStop()
	{
		final Application app = RuntimeEnvironment.getApplication();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothController.initialize(app);
		// Two different addresses give two separate remote devices, each with its own list of
		// GATTs.
		final BluetoothDevice first = adapter.getRemoteDevice("C4:7C:8D:00:47:11");
		final BluetoothDevice second = adapter.getRemoteDevice("C4:7C:8D:00:47:12");

		assertTrue(BluetoothController.connectWithDevice(app, first));
		// The first GATT opened for the device is the one the controller holds.
		final BluetoothGatt firstGatt = shadowOf(first).getBluetoothGatts().get(0);
		assertTrue(BluetoothController.connectWithDevice(app, second));
		assertTrue(shadowOf(firstGatt).isClosed());
		final BluetoothGatt secondGatt = shadowOf(second).getBluetoothGatts().get(0);
		assertFalse(shadowOf(secondGatt).isClosed());

		BluetoothController.stop(app);
		assertTrue(shadowOf(secondGatt).isClosed());
	}
}

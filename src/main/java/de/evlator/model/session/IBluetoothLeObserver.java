/*
 * Receives Bluetooth LE connection changes, and scan results with signal strength and raw record.
 */
package de.evlator.model.session;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothLeObserver {
	void onConnectionStateChanged(BluetoothDevice device, boolean connected);

	void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}

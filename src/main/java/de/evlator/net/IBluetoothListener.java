/*
 * Callbacks BluetoothStatusTracker invokes when the adapter switches on or off.
 */
package de.evlator.net;

public interface IBluetoothListener
{
	void onBluetoothDisabled();

	void onBluetoothEnabled();
}

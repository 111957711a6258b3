/*
 * Adds a button-press callback to the Bluetooth LE observer callbacks.
 */
package de.evlator.model.session;

public interface IVAlrtButtonBLeObserver extends IBluetoothLeObserver{
	
	public void onButtonPressDetected();

}

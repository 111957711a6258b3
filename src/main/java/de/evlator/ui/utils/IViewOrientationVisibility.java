/*
 * Gets and sets a view's orientation visibility as an int.
 */
package de.evlator.ui.utils;

public interface IViewOrientationVisibility {

	public int getOrientationVisibility();

	public void setOrientationVisibility(int orientation);
}

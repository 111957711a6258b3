/*
 * Getters and setters for a view's maximum width and height.
 */
package de.evlator.ui.utils;

public interface IViewMaxSize {

	public int getMaxWidth();

	public int getMaxHeight();

	public void setMaxWidth(int maxWidth);

	public void setMaxHeight(int maxHeight);
}

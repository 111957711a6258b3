/*
 * Holds two process-wide colors, a controls background and an icon tint, together with observer
 * lists that are told when either color changes. Defaults are read from resources on the first
 * read or set, which is why every getter and setter takes a Context. A setter notifies only when
 * the new color differs from the current one.
 */
package de.evlator.player_library.util;

import android.content.Context;

import de.evlator.player_library.R;

import java.util.ArrayList;

public class ColorHolder {
	/**
	 * The zero-length arrays are shared and only give toArray its element type.
	 */
	private static final IDynamicBackgroundAwareObserver[]	EMPTY_BG		= new ColorHolder.IDynamicBackgroundAwareObserver[0];

	private static final IDynamicTintAwareObserver[]	    EMPTY_TINT		= new ColorHolder.IDynamicTintAwareObserver[0];

	private static int					                    aBackgroundColor;

	private static int					                    aIconTint;

	/**
	 * Once this is true, resources are never read again, so a color set later is not overwritten
	 * by the defaults.
	 */
	private static boolean					                aDefaultValuesSet	= false;

	private static ArrayList<IDynamicBackgroundAwareObserver>	bgObservers	    = new ArrayList<IDynamicBackgroundAwareObserver>();

	private static ArrayList<IDynamicTintAwareObserver>	    tintObservers	= new ArrayList<IDynamicTintAwareObserver>();

	public interface IDynamicBackgroundAwareObserver {

		void onDynamicBackgroundChanged(int pNewColor);
	}

	public interface IDynamicTintAwareObserver {

		void onDynamicTintChanged(int pNewColor);
	}

	public static synchronized boolean registerBGObserver(final IDynamicBackgroundAwareObserver pObserver) {
		return bgObservers.add(pObserver);
	}

	public static synchronized boolean unregisterBGObserver(final IDynamicBackgroundAwareObserver pObserver) {
		return bgObservers.remove(pObserver);
	}

	public static synchronized boolean registerTintObserver(final IDynamicTintAwareObserver pObserver) {
		return tintObservers.add(pObserver);
	}

	public static synchronized boolean unregisterTintObserver(final IDynamicTintAwareObserver pObserver) {
		return tintObservers.remove(pObserver);
	}

	static synchronized void initDefaultColors(final Context pContext) {
		if (!aDefaultValuesSet) {
			aBackgroundColor = pContext.getResources().getColor(R.color.pit_default_controls_bg);
			aIconTint = pContext.getResources().getColor(R.color.pit_default_icon_tint);
			aDefaultValuesSet = true;
		}
	}

	public static synchronized void setBackground(final Context pContext, final int pColor) {
		// The getter loads the defaults first, so setting a color equal to the default triggers no
		// notification.
		if (getBackgroundColor(pContext) != pColor) {
			aBackgroundColor = pColor;
			// Observers are iterated over a copied array, so a callback may register or unregister
			// observers without disturbing the loop.
			for (final IDynamicBackgroundAwareObserver lObserver : bgObservers.toArray(EMPTY_BG)) {
				lObserver.onDynamicBackgroundChanged(aBackgroundColor);
			}
		}
	}

	public static synchronized void setIconTint(final Context pContext, final int pColor) {
		if (getIconTint(pContext) != pColor) {
			aIconTint = pColor;
			for (final IDynamicTintAwareObserver lObserver : tintObservers.toArray(EMPTY_TINT)) {
				lObserver.onDynamicTintChanged(pColor);
			}
		}
	}

	/**
	 * The flag is checked outside the lock, and initDefaultColors checks it again inside, so two
	 * racing first calls load the resources only once.
	 */
	public static int getBackgroundColor(final Context pContext) {
		if (!aDefaultValuesSet) {
			synchronized (ColorHolder.class) {
				initDefaultColors(pContext);
			}
		}
		
		return aBackgroundColor;
	}
	
	public static int getIconTint(final Context pContext) {
		if (!aDefaultValuesSet) {
			synchronized (ColorHolder.class) {
				initDefaultColors(pContext);
			}
		}
		
		return aIconTint;
	}
	
}

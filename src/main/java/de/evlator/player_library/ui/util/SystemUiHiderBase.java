package de.evlator.player_library.ui.util;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status bar and, by flags, navigation bar) of an activity, anchored to one of its
 * views. {@link #getInstance(Activity, View, int)} makes the implementation; call {@link #setup()} once after it.
 */
public abstract class SystemUiHiderBase {

	/**
	 * Hide the status bar as well (fullscreen).
	 */
	public static final int FLAG_FULLSCREEN = 0x2;

	/**
	 * Hide the navigation bar as well; implies {@link #FLAG_FULLSCREEN}.
	 */
	public static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

	/**
	 * Told of nothing; the listener until another is set.
	 */
	private static final OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
		@Override
		public void onUiVisibilityChange(boolean visible) {
		}
	};

	/**
	 * The view whose system UI visibility is changed.
	 */
	protected final View mAnchorView;

	/**
	 * FLAG_* bits.
	 */
	protected final int mFlags;

	/**
	 * Never null.
	 */
	protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	/**
	 * Called when the system UI shows or hides.
	 */
	public interface OnVisibilityChangeListener {

		void onUiVisibilityChange(boolean visible);
	}

	/**
	 * Makes the hider for the running Android version (the app's minimum, 14, has the Honeycomb API).
	 *
	 * @param pActivity the activity whose system UI is controlled
	 * @param pAnchorView a view of that activity
	 * @param pFlags FLAG_* bits
	 */
	public static SystemUiHiderBase getInstance(final Activity pActivity, final View pAnchorView, final int pFlags) {
		return new SystemUiHiderHoneycomb(pActivity, pAnchorView, pFlags);
	}

	protected SystemUiHiderBase(final Activity pActivity, final View pAnchorView, final int pFlags) {
		mAnchorView = pAnchorView;
		mFlags = pFlags;
	}

	/**
	 * Starts listening to the system UI visibility; call once after making the hider.
	 */
	public abstract void setup();

	public abstract boolean isVisible();

	public abstract void hide();

	public abstract void show();

	/**
	 * @param pListener told when the system UI shows or hides; null for none
	 */
	public void setOnVisibilityChangeListener(final OnVisibilityChangeListener pListener) {
		mOnVisibilityChangeListener = pListener != null ? pListener : sDummyListener;
	}
}

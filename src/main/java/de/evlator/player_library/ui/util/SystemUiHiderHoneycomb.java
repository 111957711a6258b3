package de.evlator.player_library.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * An implementation of {@link de.evlator.player_library.ui.util.SystemUiHiderBase} that
 * uses Android 3.0's {@link View#setSystemUiVisibility(int)} to alter the visibility of
 * the status bar.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {
	/**
	 * Whether the system UI is currently considered visible; updated when the anchor
	 * view's system UI visibility changes.
	 */
	private boolean              mVisible                    = true;
	
	/*
	 * Listens for changes in the system UI visibility flags. mTestFlags contains the flags
	 * used to detect whether the system UI has been hidden.
	 */
	private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
		// Any test flag in vis means hidden. The listener is told before mVisible changes, so
		// isVisible() still returns the old state inside the callback.
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			// If one of the test flags is set, the system UI is hidden
			if ((mTestFlags & vis) != 0) {
				mOnVisibilityChangeListener.onUiVisibilityChange(false);
				mVisible = false;
			}
			// otherwise restore the show flags and report the UI as visible.
			else {
				// Re-applies the show flags once the system reports the test flags cleared, so the
				// layout flags stay in effect.
				mAnchorView.setSystemUiVisibility(mShowFlags);
				mOnVisibilityChangeListener.onUiVisibilityChange(true);
				mVisible = true;
			}
		}
	};
	
	/*
	 * The flags to pass to {@link View#setSystemUiVisibility(int)}.
	 */
	private int                  mShowFlags                  = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
	
	private int                  mHideFlags                  = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
	
	private int                  mTestFlags                  = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	
	/**
	 * Constructor not intended to be called by clients.
	 */
	protected SystemUiHiderHoneycomb(Activity pActivity, View pAnchorView, int pFlags) {
		super(pActivity, pAnchorView, pFlags);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// This extra hide flag is added only from KitKat on.
			mHideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		
		// FLAG_FULLSCREEN in mFlags adds layout-fullscreen to both flag sets, and FULLSCREEN on hide.
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}
		
		// The FLAG_HIDE_NAVIGATION mask holds FLAG_FULLSCREEN, so FLAG_FULLSCREEN alone also hides
		// navigation. A hidden navigation bar then counts as hidden UI as well.
		if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}
	
	@Override
	public void setup() {
		// Without this call mVisible never leaves its initial true.
		mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
	}
	
	@Override
	public void hide() {
		mAnchorView.setSystemUiVisibility(mHideFlags);
	}
	
	@Override
	public void show() {
		mAnchorView.setSystemUiVisibility(mShowFlags);
	}
	
	@Override
	public boolean isVisible() {
		return mVisible;
	}
	
}

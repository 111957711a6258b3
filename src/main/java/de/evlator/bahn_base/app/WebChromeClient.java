/*
 * Shows a page's full-screen custom views, such as video, by laying them over the hosting
 * activity's content. It removes them again when the page hides them or a caller asks.
 */
package de.evlator.bahn_base.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;

public class WebChromeClient extends android.webkit.WebChromeClient {

	private @Nullable Pair<View, CustomViewCallback> aCustomFullscreenView;
	
	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		releaseFullscreenView();
		Context ctx = view.getContext();
		// Unwraps ContextWrappers until an Activity is found. If none is found, the view is not
		// shown and no callback is kept.
		while (ctx != null && !(ctx instanceof Activity)) {
			if (ctx instanceof ContextWrapper) {
				ctx = ((ContextWrapper) ctx).getBaseContext();
			} else {
				break;
			}
		}
		if (ctx instanceof Activity) {
			aCustomFullscreenView = new Pair<>(view, callback);
			view.setBackgroundColor(Color.BLACK);
			((Activity)ctx).addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void onHideCustomView() {
		releaseFullscreenView();
	}

	/**
	 * Returns true only if a custom view was shown and has now been removed, with its callback
	 * told. The field is cleared first, so a repeat call returns false.
	 */
	public boolean releaseFullscreenView() {
		final Pair<View, CustomViewCallback> customFullscreenView = aCustomFullscreenView;
		aCustomFullscreenView = null;
		if (customFullscreenView != null) {
			((ViewGroup)customFullscreenView.first.getParent()).removeView(customFullscreenView.first);
			customFullscreenView.second.onCustomViewHidden();
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Holds several drawables of one image and, at each draw, picks the first one in array order whose
 * intrinsic size covers the current bounds. Bounds, alpha and colour filter are passed to every
 * level, so any level can be drawn without further setup. Each level's invalidate and schedule
 * requests are forwarded as this drawable's own.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * One image in several scale levels, e.g. cache drawables of differently sized files, ordered
 * from the smallest to the largest. Draws the smallest level that covers its bounds, else the
 * largest. BitmapCache.release releases every level.
 */
public class ScaleLevelDrawable extends Drawable implements Drawable.Callback {
	private final Drawable[] aDrawables;

	public ScaleLevelDrawable(Drawable... drawables) {
		// Stored as given, so getDrawables returns the caller's own array, and the given order
		// decides which level is picked.
		aDrawables = drawables;
		for ( Drawable lDrawable : drawables )
			lDrawable.setCallback(this);
	}

	public Drawable[] getDrawables() {
		return aDrawables;
	}

	private Drawable getCurrent(Rect bounds) {
		for ( Drawable lDrawable : aDrawables )
			if ( lDrawable.getIntrinsicWidth() >= bounds.width() && lDrawable.getIntrinsicHeight() >= bounds.height() )
				return lDrawable;
		// An empty array yields null, which draw and getOpacity both handle.
		return aDrawables.length > 0 ? aDrawables[aDrawables.length - 1] : null;
	}

	@Override
	public void draw(Canvas canvas) {
		final Drawable lDrawable = getCurrent(getBounds());
		if ( lDrawable != null )
			lDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		for ( Drawable lDrawable : aDrawables )
			lDrawable.setBounds(bounds);
	}

	@Override
	public int getIntrinsicWidth() {
		// Reports the last level's size, or -1 (no intrinsic size) when there are no levels.
		return aDrawables.length > 0 ? aDrawables[aDrawables.length - 1].getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return aDrawables.length > 0 ? aDrawables[aDrawables.length - 1].getIntrinsicHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha) {
		for ( Drawable lDrawable : aDrawables )
			lDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		for ( Drawable lDrawable : aDrawables )
			lDrawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		final Drawable lDrawable = getCurrent(getBounds());
		return lDrawable != null ? lDrawable.getOpacity() : PixelFormat.TRANSPARENT;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		unscheduleSelf(what);
	}
}

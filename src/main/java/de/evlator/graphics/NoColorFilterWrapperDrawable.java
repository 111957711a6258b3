package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and passes everything on to it except colour filters set from outside, which
 * are ignored. The wrapped drawable keeps the filter it was given before wrapping, e.g. a
 * highlight inside a StateListDrawable whose owner pushes its own filter into all children.
 */
public class NoColorFilterWrapperDrawable extends Drawable implements Drawable.Callback {
	final Drawable aDrawable;

	public NoColorFilterWrapperDrawable(Drawable drawable) {
		aDrawable = drawable;
		aDrawable.setCallback(this);
	}

	@Override
	public void draw(Canvas canvas) {
		aDrawable.draw(canvas);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		aDrawable.setBounds(bounds);
	}

	@Override
	public boolean isStateful() {
		return aDrawable.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		return aDrawable.setState(state);
	}

	@Override
	protected boolean onLevelChange(int level) {
		return aDrawable.setLevel(level);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		final boolean changed = super.setVisible(visible, restart);
		return aDrawable.setVisible(visible, restart) || changed;
	}

	@Override
	public void setAlpha(int alpha) {
		aDrawable.setAlpha(alpha);
	}

	/**
	 * Ignored: the wrapped drawable keeps its own filter.
	 */
	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return aDrawable.getOpacity();
	}

	@Override
	public int getIntrinsicWidth() {
		return aDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return aDrawable.getIntrinsicHeight();
	}

	@Override
	public boolean getPadding(Rect padding) {
		return aDrawable.getPadding(padding);
	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | aDrawable.getChangingConfigurations();
	}

	@Override
	public Drawable mutate() {
		aDrawable.mutate();
		return this;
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

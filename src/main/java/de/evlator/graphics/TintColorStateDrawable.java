package de.evlator.graphics;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Wraps a drawable and tints it with the colour that a ColorStateList gives for the current
 * state (SRC_IN), updated on every state change. Colour filters from outside are ignored, as the
 * tint supplies the filter.
 */
public class TintColorStateDrawable extends NoColorFilterWrapperDrawable {
	private final ColorStateList aTint;
	private int aColor;
	private boolean aColorSet = false;

	private TintColorStateDrawable(ColorStateList tint, Drawable drawable) {
		// mutate, so that the tint stays out of the state shared with other drawables
		super(drawable.mutate());
		aTint = tint;
		updateTint(getState());
	}

	public static Drawable createFromColorStateList(ColorStateList tint, Drawable drawable) {
		return new TintColorStateDrawable(tint, drawable);
	}

	/**
	 * True when the tint colour changed.
	 */
	private boolean updateTint(int[] state) {
		final int color = aTint.getColorForState(state, aTint.getDefaultColor());
		if ( !aColorSet || color != aColor ) {
			aColor = color;
			aColorSet = true;
			aDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			return true;
		}
		return false;
	}

	@Override
	public boolean isStateful() {
		return aTint.isStateful() || super.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state) {
		final boolean changed = super.onStateChange(state);
		if ( updateTint(state) ) {
			invalidateSelf();
			return true;
		}
		return changed;
	}

	/**
	 * Creates tinted copies from the wrapped drawable's constant state; null when that has none.
	 */
	@Override
	public ConstantState getConstantState() {
		final ConstantState lState = aDrawable.getConstantState();
		return lState == null ? null : new TintState(aTint, lState);
	}

	private static class TintState extends ConstantState {
		private final ColorStateList aTint;
		private final ConstantState aState;

		TintState(ColorStateList tint, ConstantState state) {
			aTint = tint;
			aState = state;
		}

		@Override
		public Drawable newDrawable() {
			return new TintColorStateDrawable(aTint, aState.newDrawable());
		}

		@Override
		public Drawable newDrawable(Resources res) {
			return new TintColorStateDrawable(aTint, aState.newDrawable(res));
		}

		@Override
		public int getChangingConfigurations() {
			return aState.getChangingConfigurations();
		}
	}
}

/*
 * Turns Android MeasureSpec values into measured sizes for views. getMeasuredSize resolves one
 * dimension. The two aspect-ratio methods resolve both dimensions at once: they get one scale
 * factor from GraphicUtils and apply it to both preferred content sizes, with padding added
 * outside the scaled content. The overscan variant differs in the scale call it makes and in how
 * it clamps the result. Callers may pass a Point to be filled in; if they pass null, a new one is
 * created and returned.
 */
package de.evlator.player_library.ui.util;

import android.graphics.Point;
import android.view.View.MeasureSpec;

public final class MeasureUtils {
	
	/**
	 * Only static helpers live here, so instances are blocked.
	 */
	private MeasureUtils() {
	}
	
	/**
	 * Example with a preferred size of 300: AT_MOST 200 gives 200, EXACTLY 500 gives 500 and
	 * UNSPECIFIED gives 300. A mode outside the three cases also leaves the preferred size
	 * unchanged.
	 */
	public static int getMeasuredSize(final int pPreferredSize, final int pMeasureSpec) {
		final int lMode = MeasureSpec.getMode(pMeasureSpec);
		
		int lReturn = pPreferredSize;
		
		switch (lMode) {
			case MeasureSpec.UNSPECIFIED:
				// nothing to do here
				break;
			case MeasureSpec.AT_MOST:
				lReturn = Math.min(pPreferredSize, MeasureSpec.getSize(pMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				lReturn = MeasureSpec.getSize(pMeasureSpec);
				break;
		}
		
		return lReturn;
	}
	
	/**
	 * Same as the full overload with all four paddings set to zero.
	 */
	public static Point measureDimensionWithAspectRatio(final int pContentPreferredWidth, final int pContentPreferredHeight,
			final int pWidthMeasureSpec, final int pHeightMeasureSpec, Point pOut) {
		return MeasureUtils.measureDimensionWithAspectRatio(pContentPreferredWidth, pContentPreferredHeight, 0, 0, 0, 0,
				pWidthMeasureSpec, pHeightMeasureSpec, pOut);
	}
	
	public static Point measureDimensionWithAspectRatio(final int pContentPreferredWidth, final int pContentPreferredHeight,
			final int pPaddingLeft, final int pPaddingTop, final int pPaddingRight, final int pPaddingBottom,
			final int pWidthMeasureSpec, final int pHeightMeasureSpec, Point pOut) {
		final int lWidthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		final int lWidthAllowed = MeasureSpec.getSize(pWidthMeasureSpec);
		final int lHeightMode = MeasureSpec.getMode(pHeightMeasureSpec);
		final int lHeightAllowed = MeasureSpec.getSize(pHeightMeasureSpec);
		
		// A non-null pOut is overwritten and returned, so one Point can be reused across measure
		// passes.
		if (pOut == null) {
			pOut = new Point();
		}
		
		// When both sizes are exact, the parent's sizes win and no aspect ratio is applied.
		if ((lWidthMode == MeasureSpec.EXACTLY) && (lHeightMode == MeasureSpec.EXACTLY)) {
			pOut.x = lWidthAllowed;
			pOut.y = lHeightAllowed;
		} else if ((lWidthMode == MeasureSpec.UNSPECIFIED) && (lHeightMode == MeasureSpec.UNSPECIFIED)) {
			// When both sides are unbounded, the content keeps its preferred size unscaled, plus
			// padding.
			pOut.x = pContentPreferredWidth + pPaddingLeft + pPaddingRight;
			pOut.y = pContentPreferredHeight + pPaddingTop + pPaddingBottom;
		} else {
			//      At least one of the dimensions is constrained
			float lScale;
			// Only the height is bounded here, so Integer.MAX_VALUE is passed as the width bound
			// and the height bound loses the vertical padding.
			if (lWidthMode == MeasureSpec.UNSPECIFIED) {
				lScale = GraphicUtils.measureScale(Integer.MAX_VALUE, lHeightAllowed - pPaddingTop - pPaddingBottom,
						pContentPreferredWidth, pContentPreferredHeight);
			} else if (lHeightMode == MeasureSpec.UNSPECIFIED) {
				// Only the width is bounded, so the two-argument form gets the inner width and the
				// preferred width.
				lScale = GraphicUtils.measureScale(lWidthAllowed - pPaddingLeft - pPaddingRight, pContentPreferredWidth);
			} else {
				// Both sides are bounded here (any mix of AT_MOST and EXACTLY), and both inner
				// sizes go into the scale.
				lScale = GraphicUtils.measureScale(lWidthAllowed - pPaddingLeft - pPaddingRight, lHeightAllowed - pPaddingTop
						- pPaddingBottom, pContentPreferredWidth, pContentPreferredHeight);
			}
			
			//      Now use this scale for both dimensions
			switch (lWidthMode) {
				case MeasureSpec.EXACTLY:
					// Use full width from what is allowed
					pOut.x = lWidthAllowed;
					break;
				case MeasureSpec.AT_MOST:
					// Example: AT_MOST 400, padding 10 and 10, preferred width 200 and scale 1.5
					// give 20 + 300 = 320, and min(400, 320) = 320.
					pOut.x = Math.min(lWidthAllowed, pPaddingLeft + pPaddingRight + Math.round(pContentPreferredWidth * lScale));
					break;
				case MeasureSpec.UNSPECIFIED:
					// Use scaled preferred width
					pOut.x = pPaddingLeft + pPaddingRight + Math.round(pContentPreferredWidth * lScale);
					break;
			}
			
			// The height uses the same scale as the width, so proportions hold unless EXACTLY or
			// the AT_MOST cap overrides them.
			switch (lHeightMode) {
				case MeasureSpec.EXACTLY:
					// Use full height from what is allowed
					pOut.y = lHeightAllowed;
					break;
				case MeasureSpec.AT_MOST:
					pOut.y = Math.min(lHeightAllowed, pPaddingTop + pPaddingBottom + Math.round(pContentPreferredHeight * lScale));
					break;
				case MeasureSpec.UNSPECIFIED:
					// Use scaled preferred height
					pOut.y = pPaddingTop + pPaddingBottom + Math.round(pContentPreferredHeight * lScale);
					break;
			}
		}
		
		return pOut;
	}
	
	/**
	 * Same branches as measureDimensionWithAspectRatio, but it uses measureScaleOverscan whenever
	 * both sides are constrained. A single bound still uses measureScale.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(final int pContentPreferredWidth, final int pContentPreferredHeight,
			final int pPaddingLeft, final int pPaddingTop, final int pPaddingRight, final int pPaddingBottom,
			final int pWidthMeasureSpec, final int pHeightMeasureSpec, Point pOut) {
		final int lWidthMode = MeasureSpec.getMode(pWidthMeasureSpec);
		final int lWidthAllowed = MeasureSpec.getSize(pWidthMeasureSpec);
		final int lHeightMode = MeasureSpec.getMode(pHeightMeasureSpec);
		final int lHeightAllowed = MeasureSpec.getSize(pHeightMeasureSpec);
		
		if (pOut == null) {
			pOut = new Point();
		}
		
		if ((lWidthMode == MeasureSpec.EXACTLY) && (lHeightMode == MeasureSpec.EXACTLY)) {
			pOut.x = lWidthAllowed;
			pOut.y = lHeightAllowed;
		} else if ((lWidthMode == MeasureSpec.UNSPECIFIED) && (lHeightMode == MeasureSpec.UNSPECIFIED)) {
			pOut.x = pContentPreferredWidth + pPaddingLeft + pPaddingRight;
			pOut.y = pContentPreferredHeight + pPaddingTop + pPaddingBottom;
		} else {
			//      At least one of the dimensions is constrained
			float lScale;
			if (lWidthMode == MeasureSpec.UNSPECIFIED) {
				// Without a width bound nothing is left to cover, so the height bound decides.
				lScale = GraphicUtils.measureScale(lHeightAllowed - pPaddingTop - pPaddingBottom, pContentPreferredHeight);
			} else if (lHeightMode == MeasureSpec.UNSPECIFIED) {
				lScale = GraphicUtils.measureScale(lWidthAllowed - pPaddingLeft - pPaddingRight, pContentPreferredWidth);
			} else {
				lScale = GraphicUtils.measureScaleOverscan(lWidthAllowed - pPaddingLeft - pPaddingRight, lHeightAllowed - pPaddingTop
						- pPaddingBottom, pContentPreferredWidth, pContentPreferredHeight);
			}
			
			// The scaled size plus padding is computed first for both sides, then clamped below.
			pOut.x = pPaddingLeft + pPaddingRight + Math.round(pContentPreferredWidth * lScale);
			pOut.y = pPaddingTop + pPaddingBottom + Math.round(pContentPreferredHeight * lScale);
			
			// EXACTLY always replaces the size, AT_MOST only caps it when it is too large, and
			// UNSPECIFIED keeps it. Example: if the scale is 3, content of 100 by 100 becomes 300
			// by 300; an AT_MOST 300 width stays 300, while an AT_MOST 200 height is cut to 200.
			if ((lWidthMode == MeasureSpec.EXACTLY) || ((lWidthMode == MeasureSpec.AT_MOST) && (pOut.x > lWidthAllowed))) {
				pOut.x = lWidthAllowed;
			}
			
			if ((lHeightMode == MeasureSpec.EXACTLY) || ((lHeightMode == MeasureSpec.AT_MOST) && (pOut.y > lHeightAllowed))) {
				pOut.y = lHeightAllowed;
			}
		}
		
		return pOut;
	}
	
}

/*
 * Computes view sizes from Android measure specs. getMeasuredSize clamps one size to a single
 * spec. The aspect-ratio methods scale a source size, plus padding, against the width and height
 * specs. Their scale comes from GraphicUtils: one fits the source inside the bounds, the other
 * covers them. Both reuse the caller's Point when one is given.
 */
package de.evlator.ui.utils;

import android.graphics.Point;
import android.view.View.MeasureSpec;

public final class MeasureUtils {

	private MeasureUtils() {
	}

	/**
	 * AT_MOST caps aSize at the spec size, EXACTLY replaces it, and UNSPECIFIED returns it
	 * unchanged; e.g. 300 against AT_MOST 200 gives 200.
	 */
	public static int getMeasuredSize(int aSize, int aSpec) {
        switch (MeasureSpec.getMode(aSpec)) {
	        case MeasureSpec.AT_MOST:
		    	aSize = Math.min(aSize, MeasureSpec.getSize(aSpec));
		    	break;
		    case MeasureSpec.EXACTLY:
		    	aSize = MeasureSpec.getSize(aSpec);
		    	break;
			default:
		    	break;
		}
        
		return aSize;
    }

	public static Point measureDimensionWithAspectRatio(int aSourceWidth, int aSourceHeight, int aWidthMeasureSpec, int aHeightMeasureSpec, Point aMeasure) {
		return measureDimensionWithAspectRatio(aSourceWidth, aSourceHeight, 0, 0, 0, 0, aWidthMeasureSpec,  aHeightMeasureSpec, aMeasure);
	}
	
	public static Point measureDimensionWithAspectRatio(int aSourceWidth, int aSourceHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int aWidthMeasureSpec, int aHeightMeasureSpec, Point aMeasure) {
		int widthMeasureSpecMode  = MeasureSpec.getMode(aWidthMeasureSpec);
		int widthMeasureSpecSize  = MeasureSpec.getSize(aWidthMeasureSpec);
		int heightMeasureSpecMode = MeasureSpec.getMode(aHeightMeasureSpec);
		int heightMeasureSpecSize = MeasureSpec.getSize(aHeightMeasureSpec);
		
		if (aMeasure==null) {
			aMeasure=new Point();
		}
		
		// When both specs are exact, their sizes win and the source ratio is ignored.
		if ((widthMeasureSpecMode == MeasureSpec.EXACTLY) && (heightMeasureSpecMode == MeasureSpec.EXACTLY)) {
			aMeasure.x = widthMeasureSpecSize;
			aMeasure.y = heightMeasureSpecSize;
		} else {
			// With neither axis bounded, the source size plus padding is the result.
			if ((widthMeasureSpecMode == MeasureSpec.UNSPECIFIED) && (heightMeasureSpecMode == MeasureSpec.UNSPECIFIED)) {
				aMeasure.x = aSourceWidth + paddingLeft + paddingRight;
				aMeasure.y = aSourceHeight + paddingTop + paddingBottom;
			} else {
				float finalScale;
					
				if (widthMeasureSpecMode != MeasureSpec.UNSPECIFIED) {
					if (heightMeasureSpecMode == MeasureSpec.UNSPECIFIED) {
						finalScale = GraphicUtils.measureScale(widthMeasureSpecSize - paddingLeft - paddingRight, aSourceWidth);
					} else {
						// Both axes bounded: the fit scale takes the smaller of the two axis
						// ratios; e.g. 200x200 content for a 400x100 source gives 0.5, so 200x50.
						finalScale = GraphicUtils.measureScale(widthMeasureSpecSize - paddingLeft - paddingRight, heightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
					}
				} else {
					// Width is unbounded here, so Integer.MAX_VALUE makes the width ratio huge and
					// the height ratio decides; e.g. height 200 for a 100x400 source gives 0.5.
					finalScale = GraphicUtils.measureScale(Integer.MAX_VALUE, heightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
				}
	
				if (widthMeasureSpecMode == MeasureSpec.EXACTLY) {
					aMeasure.x = widthMeasureSpecSize;
				} else {
					// AT_MOST keeps the scaled width unless it exceeds the spec size; UNSPECIFIED
					// takes it as is.
					if (widthMeasureSpecMode == MeasureSpec.AT_MOST) {
						aMeasure.x = Math.min(widthMeasureSpecSize, Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight);
					} else {
						aMeasure.x = Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight;
					}
				}
	
				if (heightMeasureSpecMode == MeasureSpec.EXACTLY) {
					aMeasure.y = heightMeasureSpecSize;
				} else {
					if (heightMeasureSpecMode == MeasureSpec.AT_MOST) {
						aMeasure.y = Math.min(heightMeasureSpecSize, Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom);
					} else {
						aMeasure.y = Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom;
					}
				}
			}
		}
		
		return aMeasure;
    }
	
	/**
	 * Works like measureDimensionWithAspectRatio but covers the content area: the larger axis
	 * ratio is used, so the scaled size may exceed a bound until the clamps below.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(int aSourceWidth, int aSourceHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int aWidthMeasureSpec, int aHeightMeasureSpec, Point aMeasure) {
		int widthMeasureSpecMode  = MeasureSpec.getMode(aWidthMeasureSpec);
		int widthMeasureSpecSize  = MeasureSpec.getSize(aWidthMeasureSpec);
		int heightMeasureSpecMode = MeasureSpec.getMode(aHeightMeasureSpec);
		int heightMeasureSpecSize = MeasureSpec.getSize(aHeightMeasureSpec);
		
		if (aMeasure==null) {
			aMeasure=new Point();
		}
		
		if ((widthMeasureSpecMode == MeasureSpec.EXACTLY) && (heightMeasureSpecMode == MeasureSpec.EXACTLY)) {
			aMeasure.x = widthMeasureSpecSize;
			aMeasure.y = heightMeasureSpecSize;
		} else {
			if ((widthMeasureSpecMode == MeasureSpec.UNSPECIFIED) && (heightMeasureSpecMode == MeasureSpec.UNSPECIFIED)) {
				aMeasure.x = aSourceWidth + paddingLeft + paddingRight;
				aMeasure.y = aSourceHeight + paddingTop + paddingBottom;
			} else {
				float finalScale;
					
				if (widthMeasureSpecMode != MeasureSpec.UNSPECIFIED) {
					if (heightMeasureSpecMode == MeasureSpec.UNSPECIFIED) {
						finalScale = GraphicUtils.measureScale(widthMeasureSpecSize - paddingLeft - paddingRight, aSourceWidth);
					} else {
						// Cover scale; e.g. 200x200 content for a 400x100 source: 0.5 would leave
						// a height of 50, so 200/100 = 2 is chosen, giving 800x200 before
						// clamping.
						finalScale = GraphicUtils.measureScaleOverscan(widthMeasureSpecSize - paddingLeft - paddingRight, heightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
					}
				} else {
					// Without a width bound nothing is left to cover, so the height bound decides.
					finalScale = GraphicUtils.measureScale(heightMeasureSpecSize - paddingTop - paddingBottom, aSourceHeight);
				}
	
				// Padding is added after scaling and rounding, so it is never scaled.
				aMeasure.x = Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight;
				aMeasure.y = Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom;
				
				// An EXACTLY or oversized AT_MOST width spec clips the result, e.g. the 800 above
				// to 200, so the result no longer keeps the source ratio.
				if ((widthMeasureSpecMode == MeasureSpec.EXACTLY) || ((widthMeasureSpecMode == MeasureSpec.AT_MOST) && (aMeasure.x > widthMeasureSpecSize))) {
					aMeasure.x = widthMeasureSpecSize;
				}
	
				if ((heightMeasureSpecMode == MeasureSpec.EXACTLY) || ((heightMeasureSpecMode == MeasureSpec.AT_MOST) && (aMeasure.y > heightMeasureSpecSize))) {
					aMeasure.y = heightMeasureSpecSize;
				}
			}
		}
		
		return aMeasure;
    }
}

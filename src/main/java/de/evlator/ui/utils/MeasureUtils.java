package de.evlator.ui.utils;

import android.graphics.Point;
import android.view.View.MeasureSpec;

public final class MeasureUtils {

	private MeasureUtils() {
	}

	/**
	 * AT_MOST caps the size at the spec size, EXACTLY replaces it, UNSPECIFIED keeps it.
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
	
	/**
	 * Padding is taken off the spec sizes before scaling and added back afterwards, so only the
	 * content keeps the source's aspect ratio. Example: source 400x200, width AT_MOST 220 with 10
	 * padding left and right, height UNSPECIFIED: scale 200/400=0.5, width min(220, 200+20)=220,
	 * height 100 plus vertical padding.
	 */
	public static Point measureDimensionWithAspectRatio(int aSourceWidth, int aSourceHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int aWidthMeasureSpec, int aHeightMeasureSpec, Point aMeasure) {
		int sWidthMeasureSpecMode  = MeasureSpec.getMode(aWidthMeasureSpec);
		int sWidthMeasureSpecSize  = MeasureSpec.getSize(aWidthMeasureSpec);
		int sHeightMeasureSpecMode = MeasureSpec.getMode(aHeightMeasureSpec);
		int sHeightMeasureSpecSize = MeasureSpec.getSize(aHeightMeasureSpec);
		
		if (aMeasure==null) {
			aMeasure=new Point();
		}
		
		// Both sizes fixed: the aspect ratio is ignored.
		if ((sWidthMeasureSpecMode == MeasureSpec.EXACTLY) && (sHeightMeasureSpecMode == MeasureSpec.EXACTLY)) {
			aMeasure.x = sWidthMeasureSpecSize;
			aMeasure.y = sHeightMeasureSpecSize;
		} else {
			// Neither side bounded: the source size plus padding.
			if ((sWidthMeasureSpecMode == MeasureSpec.UNSPECIFIED) && (sHeightMeasureSpecMode == MeasureSpec.UNSPECIFIED)) {
				aMeasure.x = aSourceWidth + paddingLeft + paddingRight;
				aMeasure.y = aSourceHeight + paddingTop + paddingBottom;
			} else {
				float finalScale;
					
				if (sWidthMeasureSpecMode != MeasureSpec.UNSPECIFIED) {
					if (sHeightMeasureSpecMode == MeasureSpec.UNSPECIFIED) {
						finalScale = GraphicUtils.measureScale(sWidthMeasureSpecSize - paddingLeft - paddingRight, aSourceWidth);
					} else {
						finalScale = GraphicUtils.measureScale(sWidthMeasureSpecSize - paddingLeft - paddingRight, sHeightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
					}
				} else {
					// Integer.MAX_VALUE makes the width ratio huge, so the height bound decides
					// the scale.
					finalScale = GraphicUtils.measureScale(Integer.MAX_VALUE, sHeightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
				}
	
				if (sWidthMeasureSpecMode == MeasureSpec.EXACTLY) {
					aMeasure.x = sWidthMeasureSpecSize;
				} else {
					if (sWidthMeasureSpecMode == MeasureSpec.AT_MOST) {
						// The scaled width is capped at the spec size, even if that breaks the
						// ratio.
						aMeasure.x = Math.min(sWidthMeasureSpecSize, Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight);
					} else {
						aMeasure.x = Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight;
					}
				}
	
				if (sHeightMeasureSpecMode == MeasureSpec.EXACTLY) {
					aMeasure.y = sHeightMeasureSpecSize;
				} else {
					if (sHeightMeasureSpecMode == MeasureSpec.AT_MOST) {
						aMeasure.y = Math.min(sHeightMeasureSpecSize, Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom);
					} else {
						aMeasure.y = Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom;
					}
				}
			}
		}
		
		return aMeasure;
    }
	
	/**
	 * Like measureDimensionWithAspectRatio, but the scale covers the available area, and the
	 * result is then clamped to EXACTLY sizes and to AT_MOST limits.
	 */
	public static Point measureDimensionWithAspectRatioOverscan(int aSourceWidth, int aSourceHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int aWidthMeasureSpec, int aHeightMeasureSpec, Point aMeasure) {
		int sWidthMeasureSpecMode  = MeasureSpec.getMode(aWidthMeasureSpec);
		int sWidthMeasureSpecSize  = MeasureSpec.getSize(aWidthMeasureSpec);
		int sHeightMeasureSpecMode = MeasureSpec.getMode(aHeightMeasureSpec);
		int sHeightMeasureSpecSize = MeasureSpec.getSize(aHeightMeasureSpec);
		
		if (aMeasure==null) {
			aMeasure=new Point();
		}
		
		if ((sWidthMeasureSpecMode == MeasureSpec.EXACTLY) && (sHeightMeasureSpecMode == MeasureSpec.EXACTLY)) {
			aMeasure.x = sWidthMeasureSpecSize;
			aMeasure.y = sHeightMeasureSpecSize;
		} else {
			if ((sWidthMeasureSpecMode == MeasureSpec.UNSPECIFIED) && (sHeightMeasureSpecMode == MeasureSpec.UNSPECIFIED)) {
				aMeasure.x = aSourceWidth + paddingLeft + paddingRight;
				aMeasure.y = aSourceHeight + paddingTop + paddingBottom;
			} else {
				float finalScale;
					
				if (sWidthMeasureSpecMode != MeasureSpec.UNSPECIFIED) {
					if (sHeightMeasureSpecMode == MeasureSpec.UNSPECIFIED) {
						finalScale = GraphicUtils.measureScale(sWidthMeasureSpecSize - paddingLeft - paddingRight, aSourceWidth);
					} else {
						finalScale = GraphicUtils.measureScaleOverscan(sWidthMeasureSpecSize - paddingLeft - paddingRight, sHeightMeasureSpecSize - paddingTop - paddingBottom, aSourceWidth, aSourceHeight);
					}
				} else {
					// Without a width bound nothing is left to cover, so the height bound decides.
					finalScale = GraphicUtils.measureScale(sHeightMeasureSpecSize - paddingTop - paddingBottom, aSourceHeight);
				}
	
				// The scaled size plus padding, before clamping to the specs.
				aMeasure.x = Math.round(aSourceWidth * finalScale) + paddingLeft + paddingRight;
				aMeasure.y = Math.round(aSourceHeight * finalScale) + paddingTop + paddingBottom;
				
				if ((sWidthMeasureSpecMode == MeasureSpec.EXACTLY) || ((sWidthMeasureSpecMode == MeasureSpec.AT_MOST) && (aMeasure.x > sWidthMeasureSpecSize))) {
					aMeasure.x = sWidthMeasureSpecSize;
				}
	
				if ((sHeightMeasureSpecMode == MeasureSpec.EXACTLY) || ((sHeightMeasureSpecMode == MeasureSpec.AT_MOST) && (aMeasure.y > sHeightMeasureSpecSize))) {
					aMeasure.y = sHeightMeasureSpecSize;
				}
			}
		}
		
		return aMeasure;
    }
}

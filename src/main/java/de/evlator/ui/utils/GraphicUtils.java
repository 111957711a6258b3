package de.evlator.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import de.evlator.bahn_base.app.Application;
import de.evlator.data.MenuItemLanguage;
import de.evlator.graphics.BitmapCache;
import de.evlator.player_library.io.FileManager;
import de.evlator.player_library.util.Log;
import de.evlator.utils.Helper;

import java.io.File;

public class GraphicUtils {

	private GraphicUtils() {
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distance(PointF point1, PointF point2) {
		return GraphicUtils.distance(point1.x, point1.y, point2.x, point2.y);
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distance(PointF point, float x2, float y2) {
		return GraphicUtils.distance(point.x, point.y, x2, y2);
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distance(MotionEvent event, float x2, float y2) {
		// Uses the pointer that caused the current action, not always the first one.
		final int actionIndex = event.getActionIndex();
		return GraphicUtils.distance(event.getX(actionIndex), event.getY(actionIndex), x2, y2);
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distanceRaw(MotionEvent event, float x2, float y2) {
		return GraphicUtils.distance(event.getRawX(), event.getRawY(), x2, y2);
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distance(PointF point, MotionEvent event) {
		final int actionIndex = event.getActionIndex();
		return GraphicUtils.distance(point.x, point.y, event.getX(actionIndex), event.getY(actionIndex));
	}

	// Return the straight-line distance between a coordinate and another coordinate
	public static float distanceRaw(PointF point, MotionEvent event) {
		return GraphicUtils.distance(point.x, point.y, event.getRawX(), event.getRawY());
	}
	
	// Return the straight-line distance between a coordinate and another coordinate
	public static float distance(float x1, float y1, float x2, float y2) {
		x1 -= x2;
		y1 -= y2;
		return (float) Math.abs(Math.sqrt(x1 * x1 + y1 * y1));
	}

	// Return the straight-line distance along one axis
	public static float distance(float a, float b) {
		return Math.abs(a - b);
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceX(PointF point1, PointF point2) {
		return GraphicUtils.distance(point1.x, point2.x);
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceX(PointF point, MotionEvent event) {
		return GraphicUtils.distance(point.x, event.getX(event.getActionIndex()));
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceRawX(PointF point, MotionEvent event) {
		return GraphicUtils.distance(point.x, event.getRawX());
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceX(MotionEvent event, float x) {
		return GraphicUtils.distance(event.getX(event.getActionIndex()), x);
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceX(MotionEvent event, int pointerIndex, float x) {
		return GraphicUtils.distance(event.getX(pointerIndex), x);
	}

	// Return the straight-line distance along the x axis
	public static float distanceRawX(MotionEvent event, float rawX) {
		return GraphicUtils.distance(event.getRawX(), rawX);
	}
	
	// Return the straight-line distance along the x axis
	public static float distanceX(PointF point, float one) {
		return GraphicUtils.distance(point.x, one);
	}
	
	// Return the straight-line distance along the y axis
	public static float distanceY(PointF point1, PointF point2) {
		return GraphicUtils.distance(point1.y, point2.y);
	}
	
	// Return the straight-line distance along the y axis
	public static float distanceY(PointF point, MotionEvent event) {
		return GraphicUtils.distance(point.y, event.getY(event.getActionIndex()));
	}
	
	// Return the straight-line distance along the y axis
	public static float distanceRawY(PointF point, MotionEvent event) {
		return GraphicUtils.distance(point.y, event.getRawY());
	}
	
	// Return the straight-line distance along the y axis
	public static float distanceY(MotionEvent event, float y) {
		return GraphicUtils.distance(event.getY(event.getActionIndex()), y);
	}
	
	// Return the straight-line distance along the y axis
	public static float distanceRawY(MotionEvent event, float rawY) {
		return GraphicUtils.distance(event.getRawY(), rawY);
	}
			
	// Return the straight-line distance along the y axis
	public static float distanceY(PointF point, float one) {
		return GraphicUtils.distance(point.y, one);
	}
			
	// Largest of the x, y and straight-line distances
	public static float distanceMax(PointF point, MotionEvent event) {		
		return Math.max(Math.max(GraphicUtils.distanceX(point, event), GraphicUtils.distanceY(point, event)), GraphicUtils.distance(point, event));
	}

	// Largest of the raw x, y and straight-line distances
	public static float distanceMaxRaw(PointF point, MotionEvent event) {
		return Math.max(Math.max(GraphicUtils.distanceRawX(point, event), GraphicUtils.distanceRawY(point, event)), GraphicUtils.distanceRaw(point, event));
	}

	// Distance between the first two pointers, 0 with a single pointer
	public static float distance(MotionEvent event) {
		return (event.getPointerCount() > 1) ? GraphicUtils.distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) : 0;		
	}
	
	/**
	 * Writes into result and returns it, so result must not be null.
	 */
	public static PointF center(float x0, float y0, float x1, float y1, PointF result) {
		result.x=(x0+x1)/2;
		result.y=(y0+y1)/2;
		return result;
	}

	public static PointF center(float x0, float y0, float x1, float y1) {
		return center(x0, y0, x1, y1, new PointF());
	}

	public static PointF center(MotionEvent event, PointF result) {
		if (event.getPointerCount()>1) {
			result=center(event.getX(0), event.getY(0), event.getX(1), event.getY(1), result);
		} else {
			// With one pointer, getX() and getY() give that pointer's position.
			result.x = event.getX(); 
			result.y = event.getY();
		}
	    return result;
	}

	public static PointF center(MotionEvent event) {
		return center(event, new PointF());
	}

	/**
	 * Largest scale at which the source fits inside the destination with its aspect ratio kept.
	 * Example: destination 200x100, source 100x100 gives 2 by width, but 100/2=50 is below 100, so
	 * height decides and the scale is 1.
	 */
	public static float measureScale(float dstWidth, float dstHeight, float srcWidth, float srcHeight) {
		float scale;
		
		scale = dstWidth / srcWidth;
		
		if (dstHeight / scale < srcHeight) {
			scale = dstHeight / srcHeight;
		}
		
		return scale;
	}

	public static float measureScale(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		return measureScale((float) dstWidth, (float) dstHeight, (float) srcWidth, (float) srcHeight);
	}

	/**
	 * Ratio along a single axis.
	 */
	public static float measureScale(float target, float source) {
		return target / source;
	}
	
	/**
	 * Never below 1, so the source is only enlarged.
	 */
	public static float measureScaleUp(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		return Math.max(1f, measureScale((float) dstWidth, (float) dstHeight, (float) srcWidth, (float) srcHeight));
	}

	/**
	 * Never above 1, so the source is only shrunk.
	 */
	public static float measureScaleDown(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		return Math.min(1f, measureScale((float) dstWidth, (float) dstHeight, (float) srcWidth, (float) srcHeight));
	}
	
	/**
	 * Smallest scale at which the source covers the whole destination, letting one axis overhang.
	 * Example: destination 100x200, source 100x100 gives 1 by width, but 200/1=200 exceeds 100, so
	 * the scale becomes 2.
	 */
	public static float measureScaleOverscan(float dstWidth, float dstHeight, float srcWidth, float srcHeight) {
		float scale = dstWidth / srcWidth;
		float overscan = dstHeight / scale;
		
		if (overscan > srcHeight) {
			scale = dstHeight / srcHeight;
		}
		
		return scale;
	}

	public static float measureScaleOverscan(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		return measureScaleOverscan((float) dstWidth, (float) dstHeight, (float) srcWidth, (float) srcHeight);
	}

	/**
	 * Same value as distance for the same four coordinates.
	 */
	public static float spacing(float x0, float y0, float x1, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		
		return (float) Math.sqrt(x * x + y * y);
	}

	// Trims fully transparent rows and columns from the edges; the source bitmap is recycled when cropped
	public static Bitmap cropBitmapByAlpha(Bitmap bitmap) {
		
		// A bitmap without alpha is returned unchanged.
		if (bitmap.hasAlpha()) {
			int aX = 0, aY = 0, aWidth = bitmap.getWidth(), aHeight = bitmap.getHeight();
			
			// Scans top, bottom, left, right in that order; the later scans look only at rows and
			// columns still inside the bounds found so far. aWidth and aHeight are exclusive
			// bounds here.
			for (boolean aTransparent = true; aTransparent && (aY < aHeight); aY += aTransparent ? 1 : 0) {
				for (int a = aX; a < aWidth; a++) {
					// The top byte of the ARGB pixel is alpha, so zero means fully transparent.
					aTransparent = ((bitmap.getPixel(a, aY) & 0xff000000) == 0);
					if (!aTransparent) {
						break;
					}
				}
			}

			for (boolean aTransparent = true; aTransparent && (aY < aHeight); aHeight -= aTransparent ? 1 : 0) {
				for (int a = aX; a < aWidth; a++) {
					aTransparent = ((bitmap.getPixel(a, aHeight - 1) & 0xff000000) == 0);
					if (!aTransparent) {
						break;
					}
				}
			}

			for (boolean aTransparent = true; aTransparent && (aX < aWidth); aX += aTransparent ? 1 : 0) {
				for (int a = aY; a < aHeight; a++) {
					aTransparent = ((bitmap.getPixel(aX, a) & 0xff000000) == 0);
					if (!aTransparent) {
						break;
					}
				}
			}

			for (boolean aTransparent = true; aTransparent && (aX < aWidth); aWidth -= aTransparent ? 1 : 0) {
				for (int a = aY; a < aHeight; a++) {
					aTransparent = ((bitmap.getPixel(aWidth - 1, a) & 0xff000000) == 0);
					if (!aTransparent) {
						break;
					}
				}
			}
			
			if ((aX != 0) || (aY != 0) || (aWidth != bitmap.getWidth()) || (aHeight != bitmap.getHeight())) {
				// Every pixel was transparent: the source is recycled and null is returned.
				if ((aX == aWidth) || (aY == aHeight)) {
					bitmap.recycle();
					bitmap = null;
				} else {
					final Bitmap aBitmap = bitmap;

					// Turns the exclusive right and bottom bounds into width and height.
					aWidth -= aX;
					aHeight -= aY;
					
					try {
						bitmap = Bitmap.createBitmap(aBitmap, aX, aY, aWidth, aHeight);
					} finally {
						// The source is recycled even when createBitmap throws.
						aBitmap.recycle();
					}
				}
			}
		}
		
		return bitmap;
	}
	

	// Largest power of two not above the size ratio, at least 1
    public static int calculateBitmapSampleSize(int maxWidth, int maxHeight, int actualWidth, int actualHeight) {
    	int s = 1;
    	
    	// Any zero or negative size gives a sample size of 1.
    	if ((maxWidth>0) && (maxHeight>0) && (actualWidth>0) && (actualHeight>0)) {
        	// Integer division rounds each ratio down. Example: 1000x800 into 300x300 gives max(3,
        	// 2)=3, and the loop below turns that into 2.
        	int sample = Math.max(actualWidth/maxWidth, actualHeight/maxHeight);
        	
        	if (sample>1) {
            	int p;
            	
            	// Finds the highest set bit; sample is positive, so the loop ends.
            	for (p=0x40000000; (p&sample)==0; p>>=1)
        			;
        		
        		s=sample&p;
        	}        		
    	}
    	
		return s;
	}
    
	
	
	/**
	 * Draws from (x, y) to the right or bottom edge of a width by height area; negative
	 * coordinates draw nothing.
	 */
	public static void drawDebugLine(Canvas canvas, float x, float y, int color, int size, boolean horizontal, int width, int height) {
		if ((x < 0) || (y < 0)) {
			return;
		}
		final Paint paint=new Paint();
		
		paint.setColor(color);
		paint.setStrokeWidth(size);
		// Save and restore keep the clip from staying on the canvas.
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		if (horizontal) {
			canvas.drawLine(x, y, width, y, paint);
		} else {
			canvas.drawLine(x, y, x, height, paint);
		}
		canvas.restore();
	}
	
	
	
	@Nullable
	public static Bitmap createBitmapFromDrawable(@Nullable Drawable drawable) {
		Bitmap result=null;
		
		if (drawable==null) {
			return null;
		}
		
		
		try {
			if (drawable instanceof BitmapDrawable) {
				final BitmapDrawable bd=(BitmapDrawable) drawable;
				if (bd.getBitmap()!=null) {
					// Returns the drawable's own bitmap, so recycling or changing it affects the
					// drawable too.
					return bd.getBitmap();
				}
			}
			
			// Drawables without an intrinsic size get a 1x1 bitmap.
			if (drawable.getIntrinsicWidth()<=0 || drawable.getIntrinsicHeight()<=0) {
				result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
			} else {
				result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			}

			final Canvas canvas=new Canvas(result);
			// Changes the drawable's bounds as a side effect.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			
		} catch (Exception e) {
			// On failure result can be null or a bitmap that was created but not fully drawn.
			Log.e(GraphicUtils.class, "Error creating bitmap from drawable, "+e.getMessage());
		}
		
		return result;
	}
	
	
	// Loads the language menu image from the bitmap cache, passing the old drawable along
	public static Drawable getDrawableForLanguageMenu(@NonNull Context ctx, @Nullable String name, Drawable old, int maxWidth, int maxHeight) {
		Drawable d=null;
		
		if (name!=null) {
			File f=MenuItemLanguage.getImageFile(name);
			if (f!=null && f.exists()) {
				d=Application.getBitmapCache().acquire(old, f, BitmapCache.FLAG_FIT_ASPECT, maxWidth, maxHeight, false);
			}
			
			if (d!=null) {
				return d;
			}
			
		}
		
		return null;
	}

	
	// Loads the icon drawable from the bitmap cache
	public static Drawable getIconDrawable(@NonNull Context ctx, @Nullable String iconName, Drawable old, int maxWidth, int maxHeight) {
		Drawable d=null;
		
		// An invalid icon name or missing file gives null.
		final File f = Helper.ensureValidString(iconName) ? FileManager.getIconFile(iconName) : null;
		if (f != null && f.exists()) {
			d = Application.getBitmapCache().acquire(old, f, BitmapCache.FLAG_FIT_ASPECT, maxWidth, maxHeight, false);
		}
		
		return d;
	}

	

}

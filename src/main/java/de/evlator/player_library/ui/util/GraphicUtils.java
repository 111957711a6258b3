/*
 * Stateless static helpers for touch and drawing code. They cover distances and midpoints between
 * points, MotionEvent pointers and raw screen coordinates, and scale factors that fit a source
 * size inside a target or cover it. They also trim fully transparent borders from a Bitmap, pick
 * power-of-two sample sizes, draw a debug line and rasterize a Drawable. The distance and center
 * helpers funnel into a few primitive overloads, and the two cropping methods share the same
 * four-pass edge scan. Nothing is kept between calls; only a PointF passed in by the caller is
 * written to.
 */
package de.evlator.player_library.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import de.evlator.player_library.util.Log;

public class GraphicUtils {

    /**
     * Private constructor prevents instances; every member is static.
     */
    private GraphicUtils() {
    }

    public static float distance(PointF point1, PointF point2) {
        return distance(point1.x, point1.y, point2.x, point2.y);
    }

    public static float distance(PointF point, float x, float y) {
        return distance(point.x, point.y, x, y);
    }

    public static float distance(MotionEvent event, float x, float y) {
        // getActionIndex names the pointer of a pointer-down or pointer-up action, so the distance
        // is measured from the pointer that caused the event.
        final int index = event.getActionIndex();
        return distance(event.getX(index), event.getY(index), x, y);
    }

    public static float distanceRaw(MotionEvent event, float x, float y) {
        // getRawX and getRawY give screen coordinates of the first pointer, independent of the
        // view's position.
        return distance(event.getRawX(), event.getRawY(), x, y);
    }

    public static float distance(PointF point, MotionEvent event) {
        final int index = event.getActionIndex();
        return distance(point.x, point.y, event.getX(index), event.getY(index));
    }

    public static float distanceRaw(PointF point, MotionEvent event) {
        return distance(point.x, point.y, event.getRawX(), event.getRawY());
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        // Euclidean distance; for example, (0, 0) to (3, 4) gives 5.
        return (float) Math.abs(Math.sqrt(dx * dx + dy * dy));
    }

    public static float distance(float p1, float p2) {
        // Distance along one axis, never negative.
        return Math.abs(p1 - p2);
    }

    public static float distanceX(PointF point1, PointF point2) {
        return distance(point1.x, point2.x);
    }

    public static float distanceX(PointF point, MotionEvent event) {
        return distance(point.x, event.getX(event.getActionIndex()));
    }

    public static float distanceRawX(PointF point, MotionEvent event) {
        return distance(point.x, event.getRawX());
    }

    public static float distanceX(MotionEvent event, float x) {
        return distance(event.getX(event.getActionIndex()), x);
    }

    /**
     * Takes an explicit pointer index for events that carry several pointers.
     */
    public static float distanceX(MotionEvent event, int index, float x) {
        return distance(event.getX(index), x);
    }

    public static float distanceRawX(MotionEvent event, float x) {
        return distance(event.getRawX(), x);
    }

    public static float distanceX(PointF point, float x) {
        return distance(point.x, x);
    }

    public static float distanceY(PointF point1, PointF point2) {
        return distance(point1.y, point2.y);
    }

    public static float distanceY(PointF point, MotionEvent event) {
        return distance(point.y, event.getY(event.getActionIndex()));
    }

    public static float distanceRawY(PointF point, MotionEvent event) {
        return distance(point.y, event.getRawY());
    }

    public static float distanceY(MotionEvent event, float y) {
        return distance(event.getY(event.getActionIndex()), y);
    }

    public static float distanceRawY(MotionEvent event, float y) {
        return distance(event.getRawY(), y);
    }

    public static float distanceY(PointF point, float y) {
        return distance(point.y, y);
    }

    public static float distanceMax(PointF point, MotionEvent event) {
        // Largest of the horizontal gap, the vertical gap and the straight-line distance to the
        // action pointer. For example, point (0, 0) and a touch at (3, 4) give max(3, 4, 5) = 5.
        return Math.max(Math.max(distanceX(point, event), distanceY(point, event)), distance(point, event));
    }

    public static float distanceMaxRaw(PointF point, MotionEvent event) {
        return Math.max(Math.max(distanceRawX(point, event), distanceRawY(point, event)), distanceRaw(point, event));
    }

    public static float distance(MotionEvent event) {
        // Spacing between the first two pointers; a single-pointer event gives 0.
        return event.getPointerCount() > 1 ? distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1)) : 0;
    }

    public static PointF center(float x1, float y1, float x2, float y2, PointF point) {
        // Writes into the caller's point and returns it, so a caller can reuse one PointF instead
        // of allocating.
        point.x = (x1 + x2) / 2.0f;
        point.y = (y1 + y2) / 2.0f;
        return point;
    }

    public static PointF center(float x1, float y1, float x2, float y2) {
        return center(x1, y1, x2, y2, new PointF());
    }

    public static PointF center(MotionEvent event, PointF point) {
        // With two or more pointers this is the midpoint of the first two; otherwise it is the
        // first pointer's own position.
        if (event.getPointerCount() > 1) {
            return center(event.getX(0), event.getY(0), event.getX(1), event.getY(1), point);
        } else {
            point.x = event.getX();
            point.y = event.getY();
            return point;
        }
    }

    public static PointF center(MotionEvent event) {
        return center(event, new PointF());
    }

    public static float measureScale(float targetWidth, float targetHeight, float sourceWidth, float sourceHeight) {
        // Starts from the width ratio and switches to the height ratio when the height would not
        // fit. For a 200x100 target and a 100x100 source the width ratio is 2, and 100 / 2 = 50 <
        // 100, so the result is 1. The smaller ratio wins, so the source fits inside the target.
        float scale = targetWidth / sourceWidth;
        if (targetHeight / scale < sourceHeight) {
            scale = targetHeight / sourceHeight;
        }
        return scale;
    }

    public static float measureScale(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        return measureScale((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight);
    }

    public static float measureScale(float target, float source) {
        // Single-axis ratio; for example, 300 against 100 gives 3.
        return target / source;
    }

    public static float measureScaleUp(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        // Never below 1, so a source is only enlarged.
        return Math.max(1.0f, measureScale((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight));
    }

    public static float measureScaleDown(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        // Never above 1, so a source is only reduced.
        return Math.min(1.0f, measureScale((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight));
    }

    public static float measureScaleOverscan(float targetWidth, float targetHeight, float sourceWidth, float sourceHeight) {
        // Mirror of measureScale that switches to the height ratio when the height would
        // overshoot, so the larger ratio wins and the scaled source covers the target. For a
        // 200x100 target and a 100x100 source the result stays at 2.
        float scale = targetWidth / sourceWidth;
        if (targetHeight / scale > sourceHeight) {
            scale = targetHeight / sourceHeight;
        }
        return scale;
    }

    public static float measureScaleOverscan(int targetWidth, int targetHeight, int sourceWidth, int sourceHeight) {
        return measureScaleOverscan((float) targetWidth, (float) targetHeight, (float) sourceWidth, (float) sourceHeight);
    }

    /**
     * Calculate the "spacing" between two pointers.
     *
     * @param x0
     *            x for pointer 0
     * @param y0
     *            y for pointer 0
     * @param x1
     *            x for pointer 1
     * @param y1
     *            y for pointer 1
     * @return the spacing
     */
    public static float spacing(final float x0, final float y0, final float x1, final float y1) {
        final float x = x0 - x1;
        final float y = y0 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }

    public static boolean detectCropRectBitmapAlpha(final @NonNull Bitmap bitmap,
                                                    final @NonNull Rect rectOut) {
        // Recycled Bitmaps cannot be read, and a Bitmap without alpha has no transparent border,
        // so both cases return false without touching rectOut.
        if (bitmap.isRecycled() || !bitmap.hasAlpha()) {
            return false;
        }

        // The edges shrink inward; right and bottom are exclusive, as in Rect.
        int left = 0;
        int top = 0;
        int right = bitmap.getWidth();
        int bottom = bitmap.getHeight();
        boolean done = false;

        // Top pass. The inner loop clears rowTransparent at the first pixel whose alpha byte (the
        // top 8 bits of the ARGB int from getPixel) is nonzero, so top advances only past fully
        // transparent rows.
        for (boolean rowTransparent = true;
             rowTransparent && top < bottom;
             top += rowTransparent ? 1 : 0) {
            for (int x = left; x < right; x++) {
                if (rowTransparent) {
                    rowTransparent = ((bitmap.getPixel(x, top) & 0xFF000000) == 0x00000000);
                }

                if (!rowTransparent) {
                    break;
                }
            }
        }
        // The bottom pass stops at top, so rows already dropped are not scanned again.
        for (boolean rowTransparent = true;
             rowTransparent && top < bottom;
             bottom -= rowTransparent ? 1 : 0) {
            for (int x = left; x < right; x++) {
                if (rowTransparent) {
                    rowTransparent = ((bitmap.getPixel(x, bottom - 1) & 0xFF000000) == 0x00000000);
                }

                if (!rowTransparent) {
                    break;
                }
            }
        }
        // Column passes scan only between top and bottom. For a fully transparent Bitmap, top
        // reaches bottom, the column loops then see no rows, and left runs up to right.
        for (boolean colTransparent = true;
             colTransparent && left < right;
             left += colTransparent ? 1 : 0) {
            for (int y = top; y < bottom; y++) {
                if (colTransparent) {
                    colTransparent = ((bitmap.getPixel(left, y) & 0xFF000000) == 0x00000000);
                }

                if (!colTransparent) {
                    break;
                }
            }
        }
        for (boolean colTransparent = true;
             colTransparent && left < right;
             right -= colTransparent ? 1 : 0) {
            for (int y = top; y < bottom; y++) {
                if (colTransparent) {
                    colTransparent = ((bitmap.getPixel(right - 1, y) & 0xFF000000) == 0x00000000);
                }

                if (!colTransparent) {
                    break;
                }
            }
        }

        // A rect is reported only when something was trimmed and content remains. For example, a
        // 10x10 Bitmap opaque only in rows 2 to 7 and columns 3 to 5 yields (3, 2, 6, 8).
        // Untrimmed or fully transparent Bitmaps leave rectOut unchanged and return false.
        if (left != 0 || top != 0 || right != bitmap.getWidth() || bottom != bitmap.getHeight()) {
            if (left != right && top != bottom) {
                rectOut.set(left, top, right, bottom);
                done = true;
            }
        }

        return done;
    }

    /**
     * Returns the input itself when nothing can be trimmed and a new Bitmap of the trimmed region
     * otherwise. It returns null for a null, recycled or fully transparent input. The input is not
     * recycled here, so the caller must use the result and decide what happens to the original.
     */
    @CheckResult
    public static Bitmap cropBitmapByAlpha(final Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            result = bitmap;
            if (bitmap.hasAlpha()) {
                int left = 0;
                int top = 0;
                int right = bitmap.getWidth();
                int bottom = bitmap.getHeight();

                // Same four-pass edge scan as detectCropRectBitmapAlpha.
                for (boolean rowTransparent = true;
                     rowTransparent && top < bottom;
                     top += rowTransparent ? 1 : 0) {
                    for (int x = left; x < right; x++) {
                        if (rowTransparent) {
                            rowTransparent = ((bitmap.getPixel(x, top) & 0xFF000000) == 0x00000000);
                        }

                        if (!rowTransparent) {
                            break;
                        }
                    }
                }
                for (boolean rowTransparent = true;
                     rowTransparent && top < bottom;
                     bottom -= rowTransparent ? 1 : 0) {
                    for (int x = left; x < right; x++) {
                        if (rowTransparent) {
                            rowTransparent = ((bitmap.getPixel(x, bottom - 1) & 0xFF000000) == 0x00000000);
                        }

                        if (!rowTransparent) {
                            break;
                        }
                    }
                }
                for (boolean colTransparent = true;
                     colTransparent && left < right;
                     left += colTransparent ? 1 : 0) {
                    for (int y = top; y < bottom; y++) {
                        if (colTransparent) {
                            colTransparent = ((bitmap.getPixel(left, y) & 0xFF000000) == 0x00000000);
                        }

                        if (!colTransparent) {
                            break;
                        }
                    }
                }
                for (boolean colTransparent = true;
                     colTransparent && left < right;
                     right -= colTransparent ? 1 : 0) {
                    for (int y = top; y < bottom; y++) {
                        if (colTransparent) {
                            colTransparent = ((bitmap.getPixel(right - 1, y) & 0xFF000000) == 0x00000000);
                        }

                        if (!colTransparent) {
                            break;
                        }
                    }
                }

                if (left != 0 || top != 0 || right != bitmap.getWidth() || bottom != bitmap.getHeight()) {
                    if (left != right && top != bottom) {
                        // The size comes from the trimmed extents; for example, edges (3, 2, 6, 8)
                        // give a 3x6 Bitmap.
                        result = Bitmap.createBitmap(bitmap, left, top, (right - left), (bottom - top));
                    } else {
                        // Fully transparent bitmap.
                        result = null;
                    }
                }
            }
        }

        return result;
    }

    public static int calculateBitmapSampleSize(final int destWidth,
                                                final int destHeight,
                                                final int sourceWidth,
                                                final int sourceHeight) {
        // 1 means no subsampling and is returned for any zero or negative size.
        int sampleSize = 1;
        if (destWidth > 0 && destHeight > 0 && sourceWidth > 0 && sourceHeight > 0) {
            // Integer division rounds each ratio down. For example, source 1000x800 against dest
            // 300x300 gives max(3, 2) = 3.
            final int ratio = Math.max((sourceWidth / destWidth), (sourceHeight / destHeight));
            if (ratio > 1) {
                // Keep only the highest set bit, i.e. the largest power of two not above the ratio.
                int bit;
                // bit starts with only the sign bit set, and the signed shift copies it downward,
                // so the mask gains one lower bit per step. The loop stops at the first mask that
                // reaches ratio's highest set bit, which exists because ratio > 1, so the AND
                // keeps only that bit. Ratio 3 gives 2 and ratio 10 gives 8.
                for (bit = Integer.MIN_VALUE; (ratio & bit) == 0; bit >>= 1) {
                }
                sampleSize = ratio & bit;
            }
        }

        return sampleSize;
    }

    /**
     * Draws a simple horizontal or vertical line, to visualize some boundaries.
     */
    public static void drawDebugLine(final Canvas canvas, final float x, final float y, final int color, final int strokeWidth, final boolean horizontal, final int canvasWidth, final int canvasHeight) {
        // Negative coordinates mean no line is drawn.
        if ((x < 0) || (y < 0)) {
            return;
        }

        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        // save and restore keep the clip from affecting the caller's later drawing.
        canvas.save();

        canvas.clipRect(0, 0, canvasWidth, canvasHeight);

        if (horizontal) {
            // A horizontal line runs from (x, y) to the right edge; a vertical one runs down to
            // the bottom edge.
            canvas.drawLine(x, y, canvasWidth, y, paint);
        } else {
            canvas.drawLine(x, y, x, canvasHeight, paint);
        }

        canvas.restore();
    }

    @Nullable
    public static Bitmap createBitmapFromDrawable(@Nullable Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            try {
                // Drawables without a positive intrinsic size, such as a plain ColorDrawable, are
                // rendered into a 1x1 Bitmap.
                if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                Canvas canvas = new Canvas(bitmap);
                // The white background makes transparent parts of the Drawable white in the
                // result.
                canvas.drawColor(Color.WHITE);
                // This changes the given Drawable's bounds, which any other user of that Drawable
                // will see.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Exception e) {
                // On failure the error is logged and nothing is thrown. The result is null if
                // creation failed, or a partly drawn Bitmap if drawing failed.
                Log.e(GraphicUtils.class, "Error creating bitmap from drawable, " + e.getMessage());
            }
        }
        return bitmap;
    }

}

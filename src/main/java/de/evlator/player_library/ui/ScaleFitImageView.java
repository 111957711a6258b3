/*
 * Shows one Drawable scaled to the padded area of a View, either fitted entirely inside it or,
 * with adjustViewBounds off, scaled to cover it and clipped. onMeasure asks MeasureUtils for a
 * size based on the Drawable's intrinsic size. onLayout then calls updateDrawable, which picks a
 * scale through GraphicUtils, places the scaled size with the gravity, and stores the result as
 * Drawable bounds plus an optional Matrix that onDraw applies under a padding clip. Bitmaps set
 * through setImageBitmap are freed when replaced, but only after setRecycleEnabled(true).
 */
package de.evlator.player_library.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.evlator.player_library.ui.util.GraphicUtils;
import de.evlator.player_library.ui.util.MeasureUtils;

import java.util.Arrays;

public class ScaleFitImageView extends View {

    /**
     * The three framework attributes read from XML. The same array is handed to
     * obtainStyledAttributes, so TypedArray indices are positions in it after sorting.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.gravity,
            android.R.attr.src,
            android.R.attr.adjustViewBounds,
    };

    static {
        // The static block is written before the index fields, so Java runs the sort first and the
        // binarySearch calls below see the sorted array they require.
        Arrays.sort(ATTRS);
    }

    /**
     * Position of each attribute in the sorted ATTRS, compared with TypedArray.getIndex in the
     * constructor.
     */
    private static final int ATTR_ANDROID_GRAVITY = Arrays.binarySearch(ATTRS, android.R.attr.gravity);
    private static final int ATTR_ANDROID_SRC = Arrays.binarySearch(ATTRS, android.R.attr.src);
    private static final int ATTR_ANDROID_ADJUST_VIEW_BOUNDS = Arrays.binarySearch(ATTRS, android.R.attr.adjustViewBounds);

    private Drawable aDrawable;
    private int aGravity = Gravity.NO_GRAVITY;
    /**
     * Null means the Drawable is drawn in view coordinates without scaling. Otherwise it maps the
     * Drawable's intrinsic-size bounds onto its placed area.
     */
    private Matrix aMatrix;
    /**
     * Reused output of MeasureUtils in onMeasure, so measuring allocates nothing.
     */
    private final Point aDimension = new Point();
    /**
     * Scratch rect of updateDrawable. It holds first the padded area, then the gravity-placed
     * scaled area, and finally the bounds given to the Drawable.
     */
    private final Rect aContainer = new Rect();
    private boolean aAdjustViewBounds = true;

    /**
     * Opt-in switch. While it is false, recycle() never frees a Bitmap.
     */
    private boolean mRecycleEnabled = false;
    /**
     * True only while the current Drawable was built by setImageBitmap from a non-null Bitmap.
     */
    private boolean aRecycle = false;

    private ColorFilter aColorFilter;

    public ScaleFitImageView(final Context context) {
        this(context, null);
    }

    public ScaleFitImageView(final Context context, final AttributeSet pAttrs) {
        this(context, pAttrs, 0);
    }

    public ScaleFitImageView(final Context context, final AttributeSet pAttrs, final int defStyle) {
        super(context, pAttrs, defStyle);

        final TypedArray a = context.getTheme().obtainStyledAttributes(pAttrs, ATTRS, defStyle, 0);

        // getIndexCount covers only attributes that are actually set, so fields keep their
        // defaults for the rest. getIndex returns a position in ATTRS.
        for (int i = 0, n = a.getIndexCount(); i < n; i++) {
            final int attr = a.getIndex(i);

            if (attr == ATTR_ANDROID_GRAVITY) {
                aGravity = a.getInt(attr, 0);
            } else if (attr == ATTR_ANDROID_SRC) {
                // Goes through setImageDrawable so the Drawable's callback is wired up the same
                // way as for later calls.
                setImageDrawable(a.getDrawable(attr));
            } else if (attr == ATTR_ANDROID_ADJUST_VIEW_BOUNDS) {
                aAdjustViewBounds = a.getBoolean(attr, true);
            }
        }

        // The TypedArray must be handed back once read and must not be used afterwards.
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pushes the view's current state set into a stateful Drawable so it can switch its
        // appearance.
        if (aDrawable != null && aDrawable.isStateful()) {
            aDrawable.setState(getDrawableState());
        }
    }

    @Override
    public void invalidateDrawable(final Drawable drawable) {
        // Empty bounds mean updateDrawable has not placed this Drawable yet. Bounds are computed
        // now from the current view size before the invalidation reaches super, and a new layout
        // is requested.
        if (verifyDrawable(drawable) && drawable == aDrawable) {
            final Rect dirty = drawable.getBounds();
            if (dirty.isEmpty()) {
                // The sizes of the view and the Drawable haven't been synchronized yet.
                updateDrawable(getWidth(), getHeight());
                requestLayout();
            }
        }

        // Runs for every Drawable so the framework still handles the invalidation.
        super.invalidateDrawable(drawable);
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        if (who != null) {
            // Accepting its own Drawable lets that Drawable's invalidation requests through.
            // Anything else is left to View.
            if (who == aDrawable) {
                return true;
            } else {
                return super.verifyDrawable(who);
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (aDrawable == null) {
            // Nothing to measure.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        final int intrinsicWidth = aDrawable.getIntrinsicWidth();
        final int intrinsicHeight = aDrawable.getIntrinsicHeight();
        if (intrinsicWidth == -1 || intrinsicHeight == -1) {
            // We cannot compute the desired size without a well defined intrinsic size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            return;
        }

        // With adjustViewBounds the fitting path is used, otherwise the overscan path. Both write
        // the result into aDimension.
        if (aAdjustViewBounds) {
            MeasureUtils.measureDimensionWithAspectRatio(intrinsicWidth, intrinsicHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
        } else {
            MeasureUtils.measureDimensionWithAspectRatioOverscan(intrinsicWidth, intrinsicHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(), widthMeasureSpec, heightMeasureSpec, aDimension);
        }

        setMeasuredDimension(aDimension.x, aDimension.y);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds and Matrix are recomputed after every layout from the view's final size.
        updateDrawable(right - left, bottom - top);
    }

    private void updateDrawable(final int width, final int height) {
        if (aDrawable == null) {
            // Nothing to update.
            return;
        }

        final int drawableIntrinsicWidth = this.aDrawable.getIntrinsicWidth();
        final int drawableIntrinsicHeight = this.aDrawable.getIntrinsicHeight();

        final int availableWidth = width - (getPaddingLeft() + getPaddingRight());
        final int availableHeight = height - (getPaddingTop() + getPaddingBottom());

        // Padded area in view coordinates. For example, a 120x80 view with padding 10 on every
        // side gives (10, 10, 110, 70).
        aContainer.set(getPaddingLeft(), getPaddingTop(), availableWidth + getPaddingLeft(), availableHeight + getPaddingTop());

        if (drawableIntrinsicWidth == -1 || drawableIntrinsicHeight == -1) {
            // We cannot scale the Drawable unless we have a well defined intrinsic size, so it is
            // stretched over the padded area.
            this.aMatrix = null;
        } else {
            final float scale;
            if (aAdjustViewBounds) {
                // measureScale picks the smaller of the width and height ratios so the whole
                // Drawable fits, and measureScaleOverscan picks the larger so it covers the area.
                // For a 200x100 area and a 100x100 Drawable they give 1 and 2.
                scale = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), drawableIntrinsicWidth, drawableIntrinsicHeight);
            } else {
                scale = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), drawableIntrinsicWidth, drawableIntrinsicHeight);
            }

            // Gravity.apply reads aContainer as the outer area and writes the placed rect of the
            // scaled size back into it. The scaled size is truncated to whole pixels.
            Gravity.apply(aGravity, (int) (drawableIntrinsicWidth * scale), (int) (drawableIntrinsicHeight * scale), aContainer, aContainer);

            // An exact scale of 1 needs no Matrix, and the placed rect then serves directly as the
            // bounds.
            if (scale == 1.0f) {
                this.aMatrix = null;
            } else {
                this.aMatrix = this.aMatrix == null ? new Matrix() : this.aMatrix;
                this.aMatrix.reset();

                // The translation is divided by scale because postScale scales it too, so a
                // Drawable point p ends up at p * scale + left. With scale 2 and a placed top of
                // 50, the translation is 25 and Drawable row 0 lands at 25 * 2 = 50.
                this.aMatrix.setTranslate(aContainer.left / scale, aContainer.top / scale);
                this.aMatrix.postScale(scale, scale);

                // Bounds stay at the intrinsic size; the Matrix alone does the scaling and
                // placement.
                aContainer.set(0, 0, drawableIntrinsicWidth, drawableIntrinsicHeight);
            }
        }

        aDrawable.setBounds(aContainer);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (aDrawable != null) {
            // The Matrix flag is added only when a Matrix will be concatenated. restore() below
            // undoes both the clip and the Matrix.
            canvas.save((this.aMatrix != null ? Canvas.MATRIX_SAVE_FLAG : 0) | Canvas.CLIP_SAVE_FLAG);

            // Clips to the padded area, which keeps an overscanned Drawable from drawing over the
            // padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            if (this.aMatrix != null) {
                canvas.concat(aMatrix);
            }

            aDrawable.draw(canvas);

            canvas.restore();
        }
    }

    public void setImageDrawable(final Drawable pDrawable) {
        if (aDrawable != pDrawable) {
            if (aDrawable != null) {
                // The old Drawable is detached so its redraw requests no longer reach this view,
                // and the filter this view put on it is removed.
                aDrawable.setCallback(null);

                if (aColorFilter != null) {
                    aDrawable.clearColorFilter();
                }
            }

            aDrawable = pDrawable;
            // A Drawable set here is not this view's to recycle.
            aRecycle = false;

            if (pDrawable != null) {
                // The view becomes the callback so invalidateDrawable receives the new Drawable's
                // redraw requests.
                pDrawable.setCallback(this);

                if (aColorFilter != null) {
                    pDrawable.setColorFilter(aColorFilter);
                }
            }

            // A new Drawable can change the measured size, so layout is requested; the following
            // onLayout recomputes bounds and Matrix.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Sets a Bitmap as the content of this ImageView.
     *
     * @param pBitmap
     *            The bitmap to set
     *
     */
    public void setImageBitmap(final Bitmap pBitmap) {
        // This must run before setImageDrawable replaces the current Drawable, because recycle()
        // reads the Bitmap from getDrawable(). Setting the current Bitmap again does not recycle it.
        recycle(pBitmap);

        final Drawable drawable = new BitmapDrawable(getResources(), pBitmap);

        setImageDrawable(drawable);

        // Must follow setImageDrawable, which resets aRecycle. A null Bitmap still gets a
        // BitmapDrawable but is never marked for recycling.
        aRecycle = pBitmap != null;
    }

    public Drawable getDrawable() {
        return this.aDrawable;
    }

    public ColorFilter getColorFilter() {
        return this.aColorFilter;
    }

    public void setColorFilter(final ColorFilter pColorFilter) {
        if (aColorFilter != pColorFilter) {
            aColorFilter = pColorFilter;

            if (aDrawable != null) {
                if (pColorFilter != null) {
                    // The same filter object is kept in aColorFilter so it is reapplied to any
                    // later Drawable.
                    aDrawable.setColorFilter(pColorFilter);
                } else {
                    aDrawable.clearColorFilter();
                }
            }
        }
    }

    public boolean isAdjustViewBounds() {
        return this.aAdjustViewBounds;
    }

    /**
     * Set this to true if you want the ImageView to adjust its bounds to preserve the aspect ratio of its drawable.
     *
     * @param pAdjustViewBounds Whether to adjust the bounds of this view to preserve the original aspect ratio of the drawable.
     *
     */
    public void setAdjustViewBounds(final boolean pAdjustViewBounds) {
        if (this.aAdjustViewBounds != pAdjustViewBounds) {
            this.aAdjustViewBounds = pAdjustViewBounds;
            // Both measuring and the choice of scale depend on this flag, so a new layout is
            // needed.
            requestLayout();
        }
    }

    public boolean isRecycleEnabled() {
        return mRecycleEnabled;
    }

    public void setRecycleEnabled(boolean pRecycleEnabled) {
        // Affects only later replacements; the current Bitmap is not freed here.
        mRecycleEnabled = pRecycleEnabled;
    }

    /**
     * Recycles only when recycling is enabled and aRecycle is set, and never pKeep. aRecycle is set
     * by setImageBitmap for a non-null Bitmap and cleared here and by setImageDrawable.
     */
    private void recycle(final Bitmap pKeep) {
        if (aRecycle && mRecycleEnabled) {
            final Drawable drawable = getDrawable();

            if (drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                // pKeep keeps a Bitmap that is being set again from being freed before it is
                // shown. A Bitmap already recycled elsewhere is skipped.
                if (bitmap != null && bitmap != pKeep) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }

            // Cleared whether or not a Bitmap was freed, so a second call does nothing until
            // setImageBitmap marks a new Bitmap.
            aRecycle = false;
        }
    }

}

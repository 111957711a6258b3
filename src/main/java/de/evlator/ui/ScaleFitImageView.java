package de.evlator.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import de.evlator.player_library.util.Log;
import de.evlator.ui.utils.AttributeSetHelper;
import de.evlator.ui.utils.GraphicUtils;
import de.evlator.ui.utils.IViewMaxSize;
import de.evlator.ui.utils.IViewOrientationVisibility;
import de.evlator.ui.utils.MeasureUtils;

/**
 * <p>
 * View that draws a <code>Drawable</code> scaled to the size of this view.
 * </p>
 * <p>
 * The view is typically initialized with a height or a with that is in some
 * ratio to the source. The drawer is scaled to fit the size of this view.
 * </p>
 * <p>
 * The drawer is <b>drawn</b> differently, depending on the
 * <code>setAdjustViewBounds()</code> property:<br/>
 * <b>true:</b> scaled (up or down) such that the drawer's longest edge fit into
 * the view bounds<br/>
 * <b>false</b>: scaled (up or down) such that the entire view is consistently
 * filled with the image
 * </p>
 * <p>
 * The caller may change how drawn drawer is placed within the view by
 * specifying a gravity
 * </p>
 */
public class ScaleFitImageView extends View implements IViewMaxSize, IViewOrientationVisibility
{
     private Drawable                      aDrawable;
     private ColorFilter                   aColorFilter;
     private int                           aGravity                = Gravity.NO_GRAVITY;

     /**
      * Null when the drawable is drawn unscaled. Otherwise it maps drawable coordinates to view
      * coordinates, and onDraw concatenates it.
      */
     private Matrix                        aMatrix;
     /**
      * Output buffer for the MeasureUtils calls, reused on every measure pass.
      */
     private final Point                   aDimension              = new Point();
     /**
      * Holds first the content rectangle, then the placed rectangle, and finally the drawable
      * bounds. It is reused so layout allocates nothing.
      */
     private final Rect                    aContainer              = new Rect( );

     /**
      * -1 means no limit, and the setters clamp anything lower to -1.
      */
     private int                           mMaxWidth               = -1;
     private int                           mMaxHeight              = -1;

     private boolean                       aAdjustViewBounds       = true;
     private int                           aOrientationVisibility  = Configuration.ORIENTATION_UNDEFINED;
     private boolean                       mRecycleEnabled         = false;
     /**
      * True only while the current drawable wraps a non-null bitmap passed to setImageBitmap. Only
      * such bitmaps are ever recycled by this view.
      */
     private boolean                       aRecycle                = false;
     private boolean                       aFadeInAnimation        = false;
     private static final long             DEFAULT_ANIMATION_TIME  = 500;

     private ValueAnimator                 aAnimator;
     private IOnImageAnimationListener     aAnimationListener;

     public interface IOnImageAnimationListener
     {
          void onImageAnimationStarted( final View aView );
     }

     /**
      * Constructor.
      */
     public ScaleFitImageView( final Context context )
     {
          this( context, null );
     }

     /**
      * Constructor.
      */
     public ScaleFitImageView( final Context context, final AttributeSet attrs )
     {
          this( context, attrs, 0 );
     }

     /**
      * Constructor.
      */
     public ScaleFitImageView( final Context context, final AttributeSet attrs, final int defStyle )
     {
          super( context, attrs, defStyle );

          if (attrs != null)
          {
               final AttributeSetHelper ash = new AttributeSetHelper( android.R.attr.gravity, android.R.attr.src, android.R.attr.adjustViewBounds );
               TypedArray ta = ash.obtainStyledAttributes( getContext( ), attrs );

               // A source image too large to decode is logged instead of failing inflation. The
               // view then stays without a drawable and measures like a plain View.
               try
               {
                    setImageDrawable( ta.getDrawable( ash.indexOf( android.R.attr.src ) ) );
               }
               catch (OutOfMemoryError e)
               {
                    Log.e( this, e );
               }
               aGravity = ta.getInt( ash.indexOf( android.R.attr.gravity ), Gravity.NO_GRAVITY );
               aAdjustViewBounds = ta.getBoolean( ash.indexOf( android.R.attr.adjustViewBounds ), true );

               ta.recycle( );
          }
     }

     @Override
     protected void drawableStateChanged( )
     {
          super.drawableStateChanged( );

          final Drawable aDrawable = this.aDrawable;
          if (aDrawable != null && aDrawable.isStateful())
          {
               aDrawable.setState( getDrawableState( ) );
          }
     }

     @Override
     protected void onConfigurationChanged( final Configuration newConfig )
     {
          super.onConfigurationChanged( newConfig );

          // Check orientation visibility
          if (aOrientationVisibility != Configuration.ORIENTATION_UNDEFINED)
          {
               // Only a set orientation hides the view. ORIENTATION_UNDEFINED leaves the
               // visibility to the caller.
               if (aOrientationVisibility == newConfig.orientation)
                    setVisibility( View.VISIBLE );
               else
                    setVisibility( View.GONE );
          }
     }

     @Override
     public int getOrientationVisibility( )
     {
          return aOrientationVisibility;
     }

     @Override
     public void setOrientationVisibility( final int orientationVisibility )
     {
          // Check if orientation visibility has changed
          if (aOrientationVisibility != orientationVisibility)
          {
               // Update visibility
               if (orientationVisibility == Configuration.ORIENTATION_UNDEFINED)
               {
                    // Clearing the setting makes the view visible again, even if it was hidden
                    // elsewhere.
                    setVisibility( View.VISIBLE );
               }
               else if (orientationVisibility == Configuration.ORIENTATION_LANDSCAPE || orientationVisibility == Configuration.ORIENTATION_PORTRAIT)
               {
                    if (getResources( ).getConfiguration( ).orientation == orientationVisibility)
                    {
                         setVisibility( View.VISIBLE );
                    }
                    else
                    {
                         setVisibility( View.GONE );
                    }
               }
               else
               {
                    // Other values are ignored, and the stored setting stays unchanged.
                    return;
               }

               // Set new orientation visibility
               aOrientationVisibility = orientationVisibility;
          }
     }

     @Override
     public void invalidateDrawable( final Drawable drawable )
     {
          // An empty bounds rectangle means the drawable has no usable bounds. They are computed
          // from the current size, and a new layout is requested because the intrinsic size may
          // have changed.
          if (verifyDrawable( drawable ) && drawable == aDrawable)
          {
               final Rect dirty = drawable.getBounds( );

               // Invalidate our known bounds
               if (dirty.isEmpty( ))
               {
                    updateDrawable( getWidth( ), getHeight( ) );
                    requestLayout( );
               }
          }

          super.invalidateDrawable( drawable );
     }

     @Override
     protected boolean verifyDrawable( final Drawable who )
     {
          // The own drawable is accepted here so its invalidations reach invalidateDrawable. Null
          // is always rejected.
          boolean result = false;

          if (who != null)
          {
               if (who != aDrawable)
                    result = super.verifyDrawable( who );
               else
                    result = true;
          }

          return result;
     }

     @Override
     protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
     {
          // Check max bound
          final int specMode_W = MeasureSpec.getMode( widthMeasureSpec );
          final int specMode_H = MeasureSpec.getMode( heightMeasureSpec );

          // check for max constraints
          if (mMaxWidth != -1 && specMode_W != MeasureSpec.EXACTLY)
          {
               // A maximum only applies when the parent does not demand an exact size. It replaces
               // the incoming spec with AT_MOST of the maximum, or of the parent's smaller limit.
               widthMeasureSpec = MeasureSpec.makeMeasureSpec( specMode_W == MeasureSpec.AT_MOST ? Math.min( mMaxWidth, MeasureSpec.getSize( widthMeasureSpec ) ) : mMaxWidth, MeasureSpec.AT_MOST );
          }
          if (mMaxHeight != -1 && specMode_H != MeasureSpec.EXACTLY)
          {
               heightMeasureSpec = MeasureSpec.makeMeasureSpec( specMode_H == MeasureSpec.AT_MOST ? Math.min( mMaxHeight, MeasureSpec.getSize( heightMeasureSpec ) ) : mMaxHeight, MeasureSpec.AT_MOST );
          }

          // Check drawable size
          if (aDrawable != null)
          {
               final int drawableWidth = aDrawable.getIntrinsicWidth( );
               final int drawableHeight = aDrawable.getIntrinsicHeight( );

               // Drawables without an intrinsic size fall back to the default View measurement.
               // Otherwise the size follows the drawable's aspect ratio, fitted or overscanned
               // like the drawing in updateDrawable.
               if (drawableWidth != -1 && drawableHeight != -1)
               {
                    // Check adjust view bounds
                    if (aAdjustViewBounds)
                    {
                         MeasureUtils.measureDimensionWithAspectRatio( drawableWidth, drawableHeight, getPaddingLeft( ), getPaddingTop( ), getPaddingRight( ), getPaddingBottom( ),
                                                                       widthMeasureSpec, heightMeasureSpec, this.aDimension );
                    }
                    else
                    {
                         MeasureUtils.measureDimensionWithAspectRatioOverscan( drawableWidth, drawableHeight, getPaddingLeft( ), getPaddingTop( ), getPaddingRight( ), getPaddingBottom( ),
                                                                               widthMeasureSpec, heightMeasureSpec, this.aDimension );
                    }

                    setMeasuredDimension( this.aDimension.x, this.aDimension.y );

                    return;
               }
          }

          // Call super method
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
     }

     @Override
     protected void onLayout( final boolean changed, final int left, final int top, final int right, final int bottom )
     {
          super.onLayout( changed, left, top, right, bottom );

          updateDrawable( right - left, bottom - top );
     }

     /**
      * Recomputes the drawable bounds and aMatrix for a view of the given size. onDraw only uses
      * these stored results. This runs from onLayout, so setters only need to request a layout.
      */
     private void updateDrawable( final int width, final int height )
     {
          if (aDrawable == null)
          {
               return;
          }
          final int drawableWidth = aDrawable.getIntrinsicWidth( );
          final int drawableHeight = aDrawable.getIntrinsicHeight( );

          final int hPadding = getPaddingLeft( ) + getPaddingRight( );
          final int vPadding = getPaddingTop( ) + getPaddingBottom( );

          // These become negative when the padding exceeds the view size, which leaves the content
          // rectangle empty.
          final int drawingWidth = width - hPadding;
          final int drawingHeight = height - vPadding;

          this.aContainer.set( getPaddingLeft( ), getPaddingTop( ), getPaddingLeft( ) + drawingWidth, getPaddingTop( ) + drawingHeight );

          // Without an intrinsic size (-1 in either direction) nothing is scaled, and the drawable
          // is stretched over the whole content rectangle.
          if (drawableWidth != -1 && drawableHeight != -1)
          {
               float scale;

               // The chosen scale is applied to the intrinsic size, and Gravity.apply places the
               // result inside the content rectangle, overwriting aContainer with the placed
               // rectangle. With a scale of 0.5, a 400 × 100 drawable occupies 200 × 50. Parts
               // reaching beyond the content area are cut by the clip in onDraw.
               if (aAdjustViewBounds)
               {
                    // fit image inside parent view as "mScaleType = FIT_CENTER"
                    scale = GraphicUtils.measureScale( aContainer.width( ), aContainer.height( ), drawableWidth, drawableHeight );
               }
               else
               {
                    // overscan image to whole parent view
                    scale = GraphicUtils.measureScaleOverscan( aContainer.width( ), aContainer.height( ), drawableWidth, drawableHeight );
               }

               // Adjust drawing bounds by scaling and gravity setting
               Gravity.apply( aGravity, (int) ( drawableWidth * scale ), (int) ( drawableHeight * scale ), aContainer, aContainer );

               // Check if image was scaled
               if (scale == 1.0f)
               {
                    // At scale 1 no matrix is needed, so the placed rectangle itself becomes the
                    // drawable's bounds and onDraw skips the concat.
                    this.aMatrix = null;
               }
               else
               {
                    // The drawable keeps bounds of (0, 0, intrinsic width, intrinsic height), and
                    // this matrix maps them onto the placed rectangle. Translating by left / scale
                    // before scaling puts the origin at left: with left 20 and scale 0.5 the
                    // translation is 40, and 40 × 0.5 gives 20 again.
                    if (this.aMatrix == null)
                         this.aMatrix = new Matrix( );
                    else
                         this.aMatrix.reset( );

                    // translate result
                    this.aMatrix.setTranslate( ( aContainer.left / scale ), ( aContainer.top / scale ) );

                    // scale result
                    this.aMatrix.postScale( scale, scale );

                    // set translate and size
                    this.aContainer.set( 0, 0, drawableWidth, drawableHeight );
               }
          }
          else
          {
               this.aMatrix = null;
          }

          aDrawable.setBounds( aContainer );
     }

     @Override
     protected void onDraw( final Canvas canvas )
     {
          // Call super method
          super.onDraw( canvas );

          // Check drawable
          final Drawable aDrawable = this.aDrawable;

          if (aDrawable != null)
          {
               // The matrix state is saved only when a matrix will be concatenated. restoreToCount
               // undoes both the clip and the matrix, so later drawing is unaffected. The clip
               // keeps overscanned parts out of the padding.
               final int saveCount = canvas.save( ( aMatrix != null ) ? ( Canvas.CLIP_SAVE_FLAG | Canvas.MATRIX_SAVE_FLAG ) : Canvas.CLIP_SAVE_FLAG );

               // Clip to bounds
               canvas.clipRect( getPaddingLeft( ), getPaddingTop( ), getWidth( ) - getPaddingRight( ), getHeight( ) - getPaddingBottom( ) );

               // Apply scale matrix
               if (aMatrix != null)
                    canvas.concat( aMatrix );

               // Draw drawable
               aDrawable.draw( canvas );

               // Restore canvas
               canvas.restoreToCount( saveCount );
          }
     }

     /**
      * Set a Drawable as the content of this view.
      * 
      * @param drawable
      *            The new drawer content
      */
     public void setImageDrawable( final Drawable drawable )
     {
          // Setting the same instance again does nothing, so no relayout or fade happens. A new
          // drawable may have a different intrinsic size, so it is measured and laid out again.
          if (aDrawable != drawable)
          {
               // Check old drawable
               if (aDrawable != null)
               {
                    // The old drawable loses its callback so it can no longer invalidate this
                    // view. It also loses the filter this view applied to it.
                    aDrawable.setCallback( null );

                    if (aColorFilter != null)
                    {
                         aDrawable.clearColorFilter( );
                    }
               }

               // Save new drawable. A drawable set here is not this view's to recycle.
               this.aDrawable = drawable;
               aRecycle = false;

               // Check new drawable
               if (drawable != null)
               {
                    drawable.setCallback( this );

                    if (aColorFilter != null)
                    {
                         drawable.setColorFilter( aColorFilter );
                    }

                    // The fade only runs for bitmap drawables and restarts from fully transparent
                    // on each change.
                    if (aFadeInAnimation && ( drawable instanceof BitmapDrawable ))
                         show( true );
               }

               // Request new layout
               requestLayout( );

               // Invalidate view
               invalidate( );
          }
     }

     /**
      * Set a Bitmap as the content of this view.
      * 
      * @param bm
      *            The new bitmap content
      */
     public void setImageBitmap( final Bitmap bm )
     {
          // The previous bitmap is recycled while it is still the current drawable, before it is
          // replaced. With recycling enabled, a bitmap passed here must not be used elsewhere
          // after it is replaced. A null bitmap still installs a BitmapDrawable but is never
          // marked for recycling. Setting the current bitmap again does not recycle it.
          recycle( bm );
          
          setImageDrawable( new BitmapDrawable(getResources( ), bm ));
          
          aRecycle = ( bm != null );
     }

     /**
      * Return the currently set {@link Drawable} of this view.
      * 
      * @return The current {@link Drawable}.
      */
     public Drawable getDrawable( )
     {
          return aDrawable;
     }

     /**
      * Return the current color filter applied to this view.
      * 
      * @return Current {@link ColorFilter}.
      */
     public ColorFilter getColorFilter( )
     {
          return aColorFilter;
     }

     /**
      * Applies a tint to the image.
      * 
      * @param colorFilter
      *            A {@link ColorFilter} to be applied to the drawer
      */
     public void setColorFilter( final ColorFilter colorFilter )
     {
          if (aColorFilter != colorFilter)
          {
               aColorFilter = colorFilter;

               if (aDrawable != null)
               {
                    if (colorFilter != null)
                         aDrawable.setColorFilter( colorFilter );
                    else
                         aDrawable.clearColorFilter( );
               }
          }
     }

     /**
      * @return the maximum width for this view.
      */
     @Override
     public int getMaxWidth( )
     {
          return mMaxWidth;
     }

     /**
      * Sets the maximum width for this view. Values below -1 are treated as
      * -1, which means no limit.
      * 
      * @param maxWidth
      *            maximum width for this view
      */
     @Override
     public void setMaxWidth( final int maxWidth )
     {
          final int _maxWidth = Math.max( -1, maxWidth );

          if (mMaxWidth != _maxWidth)
          {
               mMaxWidth = _maxWidth;
               requestLayout( );
          }
     }

     /**
      * @return the maximum height for this view.
      */
     @Override
     public int getMaxHeight( )
     {
          return mMaxHeight;
     }

     /**
      * Sets the maximum height for this view. Values below -1 are treated as
      * -1, which means no limit.
      * 
      * @param maxHeight
      *            maximum height for this view
      */
     @Override
     public void setMaxHeight( final int maxHeight )
     {
          final int _maxHeight = Math.max( -1, maxHeight );

          if (mMaxHeight != _maxHeight)
          {
               mMaxHeight = _maxHeight;
               requestLayout( );
          }
     }

     /**
      * Whether the drawer is fitted into the view while keeping its aspect
      * ratio (true, default) or scaled to fill the whole view (false).
      * 
      * @return whether the view bounds are adjusted to the drawer's aspect
      *         ratio.
      */
     public boolean isAdjustViewBounds( )
     {
          return aAdjustViewBounds;
     }

     /**
      * Sets whether the drawer is fitted into the view while keeping its
      * aspect ratio (true) or scaled to fill the whole view (false).
      * 
      * @param adjustViewBounds
      *            Whether this view's bounds should follow the image's aspect
      *            ratio.
      */
     public void setAdjustViewBounds( final boolean adjustViewBounds )
     {
          if (aAdjustViewBounds != adjustViewBounds)
          {
               aAdjustViewBounds = adjustViewBounds;
               // requestLayout leads to onLayout, which rebuilds the bounds and matrix for the new
               // mode.
               requestLayout( );
          }
     }

     public boolean isRecycleEnabled( )
     {
          return mRecycleEnabled;
     }

     /**
      * Takes effect the next time setImageBitmap replaces an image. Disabling it leaves the
      * pending flag set, so re-enabling can still recycle the current bitmap.
      */
     public void setRecycleEnabled( final boolean recycle )
     {
          mRecycleEnabled = recycle;
     }

     /**
      * The flag is cleared, so this runs at most once per bitmap, and an already recycled bitmap
      * is skipped, as is keep.
      */
     private void recycle( final Bitmap keep )
     {
          // Should recycle image?
          if (aRecycle && mRecycleEnabled)
          {
               final Drawable drawable = getDrawable( );

               if (drawable instanceof BitmapDrawable)
               {
                    final Bitmap bitmap = ( (BitmapDrawable) drawable ).getBitmap( );

                    if (bitmap != null && bitmap != keep && ! bitmap.isRecycled( ))
                         bitmap.recycle( );
               }

               aRecycle = false;
          }
     }

     /**
      * Fades the view from transparent to opaque over DEFAULT_ANIMATION_TIME. Below Honeycomb it
      * does nothing.
      */
     @TargetApi(Build.VERSION_CODES.HONEYCOMB)
     private void show( final boolean show )
     {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
          {
               if (show)
               {
                    // A running fade is cancelled first so that two animators never set alpha at
                    // the same time.
                    if (aAnimator != null && aAnimator.isRunning( ))
                    {
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                              cancelDrawableAnimationFroyo( aAnimator );

                         aAnimator = null;
                    }

                    setAlpha( 0 );

                    // Update visibility
                    final int visibility = getVisibility( );

                    // The view is made visible even if it was hidden, for example by the
                    // orientation visibility.
                    if (visibility != VISIBLE)
                         setVisibility( VISIBLE );

                    // Starts at 0 because alpha was just set to 0.
                    aAnimator = ValueAnimator.ofFloat( getAlpha( ), 1 );
                    aAnimator.setDuration( DEFAULT_ANIMATION_TIME );
                    aAnimator.setInterpolator( new AccelerateDecelerateInterpolator( ) );
                    aAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener( ) {
                         @Override
                         public void onAnimationUpdate( final ValueAnimator animation )
                         {
                              setAlpha( (Float) aAnimator.getAnimatedValue( ) );
                         }
                    } );

                    final View view = this;

                    aAnimator.addListener( new Animator.AnimatorListener( ) {
                         @Override
                         public void onAnimationStart( final Animator animation )
                         {
                              if (aAnimationListener != null)
                                   aAnimationListener.onImageAnimationStarted( view );
                         }

                         @Override
                         public void onAnimationRepeat( final Animator animation )
                         {
                         }

                         @Override
                         public void onAnimationEnd( final Animator animation )
                         {
                         }

                         @Override
                         public void onAnimationCancel( final Animator animation )
                         {
                         }
                    } );

                    aAnimator.start( );
               }
               else
               {
                    if (aAnimator != null)
                    {
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                              endDrawableAnimationFroyo( aAnimator );
                         else
                              aAnimator = null;
                    }
               }
          }
     }

     @TargetApi(Build.VERSION_CODES.HONEYCOMB)
     private void endDrawableAnimationFroyo( final ValueAnimator animation )
     {
          animation.end( );
     }

     @TargetApi(Build.VERSION_CODES.HONEYCOMB)
     private void cancelDrawableAnimationFroyo( final ValueAnimator animation )
     {
          animation.cancel( );
     }

     public void setAnimationFadeIn( final boolean animate )
     {
          aFadeInAnimation = animate;
     }

     public void setAnimationListener( final IOnImageAnimationListener listener )
     {
          aAnimationListener = listener;
     }

     @Override
     public void setSelected( final boolean value )
     {
          super.setSelected( value );
     }
}

/*
 * Draws a two-state toggle on a canvas: a grey rounded track, a white thumb over one half, and the
 * ON and OFF labels centred in the two halves, with the label under the thumb in bold.
 * onSizeChanged builds the track and thumb paths, and onAttachedToWindow measures the labels;
 * onDraw relies on both having run. A click flips the state, notifies the listener and starts a
 * slide. computeScroll turns the elapsed time into a 0..1 progress value over 300 ms, and onDraw
 * uses it to offset the thumb.
 */
package de.evlator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import de.evlator.model.session.Session;
import de.evlator.utils.Helper;

public class Switch extends View implements Checkable
{
  public interface OnCheckedChangeListener
  {
    <T extends View & Checkable> void onCheckedChanged(T aView, boolean aIsChecked);
  }

  private static final int DEFAULT_ANIMATION_DURATION = 300; //ms

  private boolean aChecked;

  private Paint aPaint;
  private TextPaint aTextPaintChecked;
  private TextPaint aTextPaintUnchecked;
  private String aTextOn;
  private String aTextOff;
  private float aTextOnUncheckedWidth;
  private float aTextOffUncheckedWidth;
  private float aTextOnCheckedWidth;
  private float aTextOffCheckedWidth;
  /**
   * Pixels per dp; all insets, radii and stroke widths are multiples of it.
   */
  private final float aDensity;

  private Path aPathBg;
  private Path aPathThumb;
  private RectF aRectF = new RectF();

  private OnCheckedChangeListener aOnCheckedChangeListener;

  public Switch(Context aContext)
  {
    this(aContext, null);
  }

  public Switch(Context aContext, AttributeSet aAttrs)
  {
    this(aContext, aAttrs, 0);
  }

  public Switch(Context aContext, AttributeSet aAttrs, int defStyleAttr)
  {
    this(aContext, aAttrs, defStyleAttr, 0);
  }

  public Switch(Context aContext, AttributeSet aAttrs, int defStyleAttr, int defStyleRes)
  {
    super(aContext, aAttrs, defStyleAttr);

    aDensity = aContext.getResources().getDisplayMetrics().density;

    aTextPaintChecked = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    aTextPaintChecked.setColor(0xFF666666);
    aTextPaintChecked.setTextSize(12.5f * aContext.getResources().getDisplayMetrics().density);
    aTextPaintChecked.setTypeface(Typeface.create("droidsans", Typeface.BOLD));

    aTextPaintUnchecked = new TextPaint(aTextPaintChecked);
    // Blends a semi-transparent grey over the track colour, giving an opaque faded shade for the
    // label that is not under the thumb.
    aTextPaintUnchecked.setColor(ColorUtils.compositeColors(0xA6666666, 0xFFDBDBDB));
    aTextPaintUnchecked.setTypeface(Typeface.create("droidsans", Typeface.NORMAL));

    aPaint = new Paint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    // Half-dp stroke, used only for the outline drawn at the end of onDraw.
    aPaint.setStrokeWidth(aDensity / 2.0f);

    // Without this, taps would not reach performClick and the switch could not be toggled by
    // touch.
    setClickable(true);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    aTextOn = Helper.selectNotNull(Session.getLocalizedString(getContext(), "PIT_ON"), "ON");
    aTextOff = Helper.selectNotNull(Session.getLocalizedString(getContext(), "PIT_OFF"), "OFF");

    // Each label is measured with both paints because the bold and normal faces have different
    // widths; onDraw centres each label using the width for the paint it draws with.
    aTextOnCheckedWidth = aTextPaintChecked.measureText(aTextOn);
    aTextOnUncheckedWidth = aTextPaintUnchecked.measureText(aTextOn);
    aTextOffCheckedWidth = aTextPaintChecked.measureText(aTextOff);
    aTextOffUncheckedWidth = aTextPaintUnchecked.measureText(aTextOff);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);

    if (aPathBg == null)
    {
      aPathBg = new Path();
    }
    else
    {
      aPathBg.reset();
    }

    // Insets by half a dp so the half-dp outline stays inside the view; at density 2 the rect is
    // inset by 1 px.
    aRectF.set(aDensity / 2.0f, aDensity / 2.0f, w - aDensity / 2.0f, h - aDensity / 2.0f);
    aPathBg.addRoundRect(aRectF, 5.0f * aDensity, 5.0f * aDensity, Path.Direction.CW);

    if (aPathThumb == null)
    {
      aPathThumb = new Path();
    }
    else
    {
      aPathThumb.reset();
    }

    // Reuses the inset rect cut at its centre, so the thumb covers only the left half; onDraw
    // moves it right by translating the canvas. With w=200 and density 2 the thumb spans 1..100.
    aRectF.right = aRectF.centerX();
    aPathThumb.addRoundRect(aRectF, 5.0f * aDensity, 5.0f * aDensity, Path.Direction.CW);
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener aListener)
  {
    aOnCheckedChangeListener = aListener;
  }

  @Override
  public void setChecked(boolean aChecked)
  {
    // Repeating the current state neither notifies the listener nor redraws.
    if (this.aChecked != aChecked)
    {
      this.aChecked = aChecked;

      if (aOnCheckedChangeListener != null)
      {
        aOnCheckedChangeListener.onCheckedChanged(this, aChecked);
      }

      invalidate();
    }
  }

  @Override
  public boolean isChecked()
  {
    return aChecked;
  }

  @Override
  public void toggle()
  {
    setChecked(!aChecked);
  }

  @Override
  public boolean performClick()
  {
    // Animates and toggles only when super.performClick reports that no click listener handled the
    // click; the method returns true either way.
    if (!super.performClick())
    {
      // Set before setChecked so that the redraw requested there draws the first animated frame.
      mAnimate = true;

      setChecked(!aChecked);
    }

    return true;
  }

  /**
   * -1 means no animation has started; the first animated computeScroll stores the start time
   * here.
   */
  private long mOffsetTime = -1L;
  private float mTime;
  private boolean mAnimate;

  @Override
  public void computeScroll()
  {
    super.computeScroll();

    if (mAnimate)
    {
      final long now = SystemClock.uptimeMillis();

      if (mOffsetTime == -1L)
      {
        mOffsetTime = now;
      }

      // Progress is the elapsed time as a fraction of the duration, clamped to 0..1; 150 ms gives
      // 0.5.
      mTime = Math.max(0.0f, Math.min(1.0f, (float) (now - mOffsetTime) / (float) DEFAULT_ANIMATION_DURATION));

      // When progress reaches 1, the start time is cleared so the next click starts a new
      // animation.
      if (mTime == 1.0f)
      {
        mOffsetTime = -1L;
        mAnimate = false;
      }

      if (mAnimate)
      {
        // Requests another frame only while the animation is still running.
        ViewCompat.postInvalidateOnAnimation(this);
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    final float w = getWidth();
    final float h = getHeight();
    final float dx;
    float textX;
    float textY;

    aPaint.setColor(0xFFDBDBDB);
    aPaint.setStyle(Paint.Style.FILL);
    canvas.drawPath(aPathBg, aPaint);

    aPaint.setColor(0xFFFFFFFF);

    if (aChecked)
    {
      canvas.save();
      // When checked, the thumb slides from the right half (dx=w/2 at t=0) to the left (dx=0);
      // with w=200 and t=0.5, dx is 50.
      dx = mAnimate ? w / 2.0f * (1.0f - mTime) : 0.0f;
      canvas.translate(dx, 0);
      canvas.drawPath(aPathThumb, aPaint);
      canvas.restore();

      // Centres the label in the left half; with w=200 and a label 40 wide, x=(100-40)/2=30.
      textX = (w / 2.0f - aTextOnCheckedWidth) / 2.0f;
      // ascent() is negative, so this puts the baseline half the ascent below the vertical centre,
      // roughly centring the glyphs.
      textY = (h - aTextPaintChecked.ascent()) / 2.0f;
      canvas.drawText(aTextOn, textX, textY, aTextPaintChecked);

      textX = w / 2.0f + (w / 2.0f - aTextOffUncheckedWidth) / 2.0f;
      textY = (h - aTextPaintUnchecked.ascent()) / 2.0f;
      canvas.drawText(aTextOff, textX, textY, aTextPaintUnchecked);
    }
    else
    {
      canvas.save(Canvas.MATRIX_SAVE_FLAG);
      // When unchecked, the thumb slides from the left half (dx=0) to the right (dx=w/2).
      dx = mAnimate ? w / 2.0f * mTime : w / 2.0f;
      canvas.translate(dx, 0);
      canvas.drawPath(aPathThumb, aPaint);
      canvas.restore();

      textX = (w / 2.0f - aTextOnUncheckedWidth) / 2.0f;
      textY = (h - aTextPaintUnchecked.ascent()) / 2.0f;
      canvas.drawText(aTextOn, textX, textY, aTextPaintUnchecked);

      textX = w / 2.0f + (w / 2.0f - aTextOffCheckedWidth) / 2.0f;
      textY = (h - aTextPaintChecked.ascent()) / 2.0f;
      canvas.drawText(aTextOff, textX, textY, aTextPaintChecked);
    }

    // The outline is drawn last so it lies on top of the thumb edges.
    aPaint.setColor(0xFF717171);
    aPaint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(aPathBg, aPaint);
  }
}

/*
 * Fades the children in and out over DEFAULT_ANIMATION_DURATION milliseconds by driving alpha from
 * the frame loop: on Honeycomb and later computeScroll sets the layout's alpha, on older versions
 * dispatchDraw draws through an alpha layer. aShown holds the target state, aAnimate a running
 * fade and aOffsetTime its start, taken on the first frame. Hidden means each child is GONE,
 * applied when a fade-out ends or at once when detached or asked immediately; show makes the
 * children VISIBLE before fading in.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.evlator.bahn_base.R;

/**
 * Das FadeFrameLayout ist ein {@link FrameLayout}, welche die in selbigem enthaltenen Views ein- und ausfaden lassen kann.<br>
 * Eine entsprechende Animation wird beim Anzeigen oder Entfernen des FadeFrameLayout vorgenommen.<br>
 * Zusätzlich kann der sofortige Wechsel zwischen Ein- und Ausgeblendet herbeigeführt werden, indem beim entsprechenden Anzeigen der Parameter "immediately" auf true gesetzt wird.
 */

public class FadeFrameLayout extends FrameLayout {
	
	public static final int DEFAULT_ANIMATION_DURATION = 250;
	
	/**
	 * -1 means no frame of the current fade has been drawn; that first frame stores its time as
	 * the start.
	 */
	private long aOffsetTime = -1;
	private boolean aAnimate;
	private boolean aShown;
	private boolean aWindowAttached;

	
	public FadeFrameLayout(Context context) {
		this(context, null);
	}

	public FadeFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FadeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Only the shown attribute is read; without it the layout starts hidden.
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, defStyle, 0);
		for (int i = 0, cnt = a.getIndexCount(); i < cnt; i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.FadeFrameLayout_shown) {
				aShown = a.getBoolean(attr, false);
			}
		}
		a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!aShown) {
			makeHidden();
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (aAnimate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			final long now = SystemClock.uptimeMillis();
			if (aOffsetTime == -1) {
				aOffsetTime = now;
			}
			// Progress runs from 0 to 1: 125 ms after the start it is 0.5, giving alpha 0.5 in
			// either direction, and past 250 ms it stays at 1.
			float alpha = Math.max(0F, Math.min(1F, (now - aOffsetTime) / (float) DEFAULT_ANIMATION_DURATION));
			// When done, a fade-out hides the children and setWillNotDraw(true) ends the loop.
			if (alpha == 1F) {
				if (!aShown) {
					makeHidden();
				}
				aAnimate = false;
				setWillNotDraw(true);
			}
			setAlphaHoneyComb(aShown ? alpha : 1f-alpha);
			if (aAnimate) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setAlphaHoneyComb(float alpha) {
		setAlpha(alpha);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (aAnimate && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
			final long now = SystemClock.uptimeMillis();
			if (aOffsetTime == -1) {
				aOffsetTime = now;
			}
			float alpha = Math.max(0F, Math.min(1F, (now - aOffsetTime) / (float) DEFAULT_ANIMATION_DURATION));
			if (alpha == 1F) {
				if (!aShown) {
					makeHidden();
				}
				aAnimate = false;
				setWillNotDraw(true);
				super.dispatchDraw(canvas);
			} else {
				final float width = canvas.getWidth(), height = canvas.getHeight();
				// The layer alpha is the fade alpha scaled to 0..255 and truncated, so 0.5 gives
				// 127.
				canvas.saveLayerAlpha(0, 0, width, height, (int) (255F * (aShown ? alpha : 1f-alpha)), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
				super.dispatchDraw(canvas);
				canvas.restore();
			}
		} else {
			super.dispatchDraw(canvas);
		}
		if (aAnimate) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void show() {
		show(false);
	}

	public void show(boolean immediately) {
		if (!aShown) {
			aShown = true;
			makeShown();

			if (!aWindowAttached || immediately) {
				aAnimate = false;
				aOffsetTime = -1;
				// A finished or cut fade leaves the alpha below 1.
				setAlphaHoneyComb(1f);
			} else {
				if (aAnimate) {
					if (aOffsetTime != -1) {
						final long delta = SystemClock.uptimeMillis() - aOffsetTime;
						// Reversing a running fade moves its start so the new progress is 1 minus
						// the old: 100 ms into a fade-out, at alpha 0.6, the start moves back 50
						// ms, giving progress 0.6 and a fade-in going on from alpha 0.6.
						aOffsetTime += delta - (DEFAULT_ANIMATION_DURATION - delta);
					} else {
						// A fade with no frame drawn yet is stopped rather than reversed; the
						// children were already made visible above.
						aAnimate = false;
					}
				} else {
					aAnimate = true;
					aOffsetTime = -1;
					setWillNotDraw(false);
					ViewCompat.postInvalidateOnAnimation(this);
				}
			}
		} else if (immediately && aAnimate) {
			aAnimate = false;
			aOffsetTime = -1;
			setAlphaHoneyComb(1f);
		}
	}

	public void hide() {
		hide(false);
	}

	public void hide(boolean immediately) {
		if (aShown) {
			aShown = false;

			// Detached, no frames would arrive to finish a fade, so the children are hidden at
			// once.
			if (!aWindowAttached) {
				aAnimate = false;
				aOffsetTime = -1;
				makeHidden();
			} else if (immediately) {
				if (aAnimate) {
					aAnimate = false;
					aOffsetTime = -1;
				}
				makeHidden();
			} else {
				if (aAnimate) {
					if (aOffsetTime != -1) {
						final long delta = SystemClock.uptimeMillis() - aOffsetTime;
						aOffsetTime += delta - (DEFAULT_ANIMATION_DURATION - delta);
					} else {
						makeHidden();
						aAnimate = false;
						setWillNotDraw(true);
					}
				} else {
					aAnimate = true;
					aOffsetTime = -1;
					setWillNotDraw(false);
					ViewCompat.postInvalidateOnAnimation(this);
				}
			}
		} else if (immediately && aAnimate) {
			aAnimate = false;
			aOffsetTime = -1;
			makeHidden();
		}
	}

	private void makeShown() {
		for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
	}

	private void makeHidden() {
		for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
			getChildAt(i).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While hidden, even during a fade-out, every touch is refused.
		return aShown && super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 
	 * @return ist wahr, wenn das FadeFrameLayout vollständig ausgeblendet ist und nicht animiert
	 */
	public boolean isCompletelyHidden() {
	    return !aShown && !aAnimate;
	}
	
	/**
	 * 
	 * @return ist wahr, wenn das FadeFrameLayout nicht angezeigt ist
	 */
	public boolean isHidden() {
	    return !aShown;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aWindowAttached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		aWindowAttached = false;
		// A fade cut off by detaching is ended at its final state, since no more frames would
		// finish it.
		if (aAnimate) {
			aAnimate = false;
			aOffsetTime = -1;
			if (!aShown) {
				makeHidden();
			}
			setWillNotDraw(true);
		}
		super.onDetachedFromWindow();
	}

}

/*
 * Lets one child, picked by the dragElementId attribute, be dragged up and down with a
 * ViewDragHelper. A drag may only start from a down event inside a band at that child's top:
 * onInterceptTouchEvent arms the shared aStartDragAllowed flag, the callback captures the child
 * only while it is armed, and up, cancel or release disarms it. Each move is stored as the child's
 * top margin, and the top is clamped between maxDragTopOffset and the layout's height less the
 * band. A listener hears both arming changes and the helper's drag states.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.evlator.bahn_base.R;

public class DragFrameLayout extends FrameLayout {

	private static final boolean DEBUG = false;

	/**
	 * Exists only once a target is known, from attach or from adding the target child; while it is
	 * null, touches and computeScroll do no dragging.
	 */
	private ViewDragHelper aViewDragHelper;

	private View aDragTarget;

	private int aDragElementId;

	/**
	 * Band height in pixels; the -1 default, or any value not above 0, makes getTouchHeight use
	 * the target's full height.
	 */
	private int aTouchHeight;

	private boolean aStartDragAllowed;

	private int aMaxDragOffsetLeft;

	private int aMaxDragOffsetRight;

	private int aMaxDragOffsetTop;

	private int aMaxDragOffsetBottom;

	private IOnDragStateChangeListener aOnDragStateChangeListener;

	public DragFrameLayout(Context context) {
		this(context, null);
	}

	public DragFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr);
	}

	/** The grab band's height: the touch height, or the target's own height without one. */
	private int getTouchHeight(View target) {
		return aTouchHeight > 0 ? aTouchHeight : target.getHeight();
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {
		final float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragFrameLayout, defStyleAttr, 0);
		aDragElementId = a.getResourceId(R.styleable.DragFrameLayout_dragElementId, View.NO_ID);
		aTouchHeight = a.getInteger(R.styleable.DragFrameLayout_touchRangeHeight, -1);
		aMaxDragOffsetLeft = a.getInteger(R.styleable.DragFrameLayout_maxDragLeftOffset, 0);
		aMaxDragOffsetTop = a.getInteger(R.styleable.DragFrameLayout_maxDragTopOffset, 0);
		aMaxDragOffsetRight = a.getInteger(R.styleable.DragFrameLayout_maxDragRightOffset, 0);
		aMaxDragOffsetBottom = a.getInteger(R.styleable.DragFrameLayout_maxDragBottomOffset, 0);

		// Attributes are read as dp integers and positive ones converted to pixels; the compound
		// assignment truncates the float product, so 42 at density 2.75 becomes 115. Zero and
		// negative values stay as read, keeping -1 as the no-band marker.
		if (aTouchHeight > 0) {
			aTouchHeight *= density;
		}
		if (aMaxDragOffsetLeft > 0) {
			aMaxDragOffsetLeft *= density;
		}
		if (aMaxDragOffsetTop > 0) {
			aMaxDragOffsetTop *= density;
		}
		if (aMaxDragOffsetRight > 0) {
			aMaxDragOffsetRight *= density;
		}
		if (aMaxDragOffsetBottom > 0) {
			aMaxDragOffsetBottom *= density;
		}

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (aDragElementId != View.NO_ID) {
			aDragTarget = findViewById(aDragElementId);
		}
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// A child added after inflation (the info flap, added by MainActivity) becomes the target
		// when it has the dragElementId.
		if (aDragElementId != View.NO_ID && child.getId() == aDragElementId) {
			aDragTarget = child;
			if (aViewDragHelper == null) {
				aViewDragHelper = ViewDragHelper.create(this, 1.f, new ViewDragHelperCallback());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (aViewDragHelper != null) {
			aViewDragHelper.processTouchEvent(event);
		}
		// A down inside the grab band is taken even where the target does not take it itself, so
		// that the rest of the gesture reaches the helper.
		return super.onTouchEvent(event) || aStartDragAllowed;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// continueSettling steps the target toward the spot set in onViewReleased; frames are
		// requested until it reports the settle done.
		if (aViewDragHelper != null && aViewDragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (aDragTarget != null) {
			if (!aStartDragAllowed) {
				// Only a down inside the band arms a drag: with the target's top at 300 and a band
				// of 126, y from 300 up to but excluding 426 qualifies. Up or cancel disarms it,
				// so an armed gesture that never became a drag leaves nothing behind.
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() >= aDragTarget.getTop() && ev.getY() < (aDragTarget.getTop() + getTouchHeight(aDragTarget))) {
					setDragAllowed(true);
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setDragAllowed(false);
			}
		}

		// The helper is fed every event, including the arming down, and asks to intercept once it
		// has captured the target past its touch slop.
		if (aViewDragHelper != null && aViewDragHelper.shouldInterceptTouchEvent(ev)) {
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (aDragTarget != null) {
			aViewDragHelper = ViewDragHelper.create(this, 1.f, new ViewDragHelperCallback());
		}
	}

	private void setDragAllowed(boolean allow) {
		// The listener hears only real changes, with state NONE, which tells arming changes apart
		// from the helper's states.
		if (aStartDragAllowed != allow) {
			aStartDragAllowed = allow;
			if (aOnDragStateChangeListener != null) {
				aOnDragStateChangeListener.onDragStateChanged(aDragTarget, aStartDragAllowed, DRAG_STATE.NONE);
			}
		}
	}

	public void setOnDragStateChangeListener(IOnDragStateChangeListener listener) {
		aOnDragStateChangeListener = listener;
	}

	public enum DRAG_STATE {
		IDLE, DRAGGING, SETTLING, NONE
	}

	public interface IOnDragStateChangeListener {
		public void onDragStateChanged(View target, boolean allowed, DRAG_STATE state);
	}

	private class ViewDragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public void onViewDragStateChanged(int state) {
			DRAG_STATE eState = DRAG_STATE.NONE;
			switch (state) {
				case ViewDragHelper.STATE_DRAGGING:
					eState = DRAG_STATE.DRAGGING;
					break;
				case ViewDragHelper.STATE_IDLE:
					eState = DRAG_STATE.IDLE;
					break;
				case ViewDragHelper.STATE_SETTLING:
					eState = DRAG_STATE.SETTLING;
					break;
			}
			if (aOnDragStateChangeListener != null) {
				aOnDragStateChangeListener.onDragStateChanged(aDragTarget, aStartDragAllowed, eState);
			}
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			// FrameLayout positions children by their margins, so keeping the new top in topMargin
			// holds the dragged position through later layout passes.
			MarginLayoutParams lp = (MarginLayoutParams) changedView.getLayoutParams();
			if (lp.topMargin != top) {
				lp.topMargin = top;
				changedView.setLayoutParams(lp);
			}
		}

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Any other child, or the target while disarmed, is left to handle the gesture itself.
			return aStartDragAllowed && aDragTarget != null && aDragTarget == child;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			// The top is kept between maxDragTopOffset and the layout height minus the touch
			// height (or the target's own height). With height 1000, touch height 126 and offset 0
			// the range is 0..874. If the lower bound exceeds the upper, the upper bound wins.
			return Math.min(Math.max(top, aMaxDragOffsetTop), getHeight()-getTouchHeight(child));
		}

		@Override
		public int getViewVerticalDragRange(View child) {
			// With a non-zero vertical and a zero horizontal range, the helper counts only
			// vertical movement toward its touch slop.
			return Integer.MAX_VALUE;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return 0;
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			// Settling at the current position leaves the target where it was dropped, ignoring
			// velocity; invalidate drives computeScroll, and disarming readies the next gesture.
			aViewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), releasedChild.getTop());
			invalidate();
			setDragAllowed(false);
		}

	}

}

package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A horizontal scroll view that tells its listener of every scroll change and of the thumb going
 * down on it and up again (touch down, touch up or cancel).
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

	public interface OnHorizontalScrollViewHelperListener {
		void onScrollChanged(int l, int t, int oldl, int oldt);

		void onThumbDown();

		void onThumbUp();
	}

	private OnHorizontalScrollViewHelperListener aListener;

	public HorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null removes the listener.
	 */
	public void setOnHorizontalScrollViewHelperListener(OnHorizontalScrollViewHelperListener listener) {
		aListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (aListener != null) {
			aListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	// Every touch passes here, also those that a child or the scrolling consumes.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (aListener != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					aListener.onThumbDown();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					aListener.onThumbUp();
					break;
				default:
					break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}

/*
 * Draws the trip's stations as a horizontal timeline. calculate places each station at x = whole
 * minutes since the first station times scaled PIXEL_PER_MIN, plus a 100dp margin, and sums the
 * content width into aTmpWidth, which onMeasure reads after calling it. onDraw paints the dotted
 * line, markers, arrows and time bubbles above the centre line. Station names go below it, on two
 * rows that switch from one station to the next. checkTouchPoint selects the first station within
 * 24dp of the touch x.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import de.evlator.bahn_base.R;
import de.evlator.data.Station;
import de.evlator.utils.CalendarUtil;
import de.evlator.utils.Helper;

import java.util.ArrayList;

/**
 * UI-"Infotafel" for example for a whole train-trip
 */
public class InfoFlapViewHor extends AbstractInfoFlapView {
	/**
	 * Fade margin in dp; doubled, it gives the 100dp left offset of the first station.
	 */
	private static final int HORIZONTAL_FADE_STRENGTH = 50;
	/**
	 * Content width in pixels, written by calculate and read by onMeasure.
	 */
	private int aTmpWidth;
	private boolean aCalculate = true;

	/**
	 * Kept apart from aTmpRect, because aTmpRect holds the reference glyph height measured in
	 * selfInitialize.
	 */
	private Rect aTmpTimeRect = new Rect();

	// configures the shared settings of AbstractInfoFlapView
	static {
		TAG = "InfoFlapViewHor";
		// At density 2 this gives 20 px per minute and 24 px between dots.
		PIXEL_PER_MIN = 10;
		SPACE_BETWEEN_DOTS = 12;
	}

	public InfoFlapViewHor(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InfoFlapViewHor(final Context aContext, final AttributeSet aAttrs, final int aDefStyleAttr, final int aDefStyleRes) {
		super(aContext, aAttrs, aDefStyleAttr, aDefStyleRes);
	}

	public InfoFlapViewHor(final Context aContext) {
		this(aContext, null);
	}

	public InfoFlapViewHor(final Context aContext, final AttributeSet aAttrs) {
		this(aContext, aAttrs, 0);
	}

	@Override
	protected void selfInitialize(final Context aContext, final AttributeSet aAttrs, final int aDefStyle, final int aDefStyleRes) {
		// This class uses the downward-pointing arrow, drawn above the centre line toward the
		// marker.
		aTextArrow = getResources().getDrawable(R.drawable.ic_text_bg_arrow_bottom);

		if (aTextArrow != null) {
			aTextArrow.setBounds(0, 0, aTextArrow.getIntrinsicWidth(), aTextArrow.getIntrinsicHeight());
		}

		// Stores the height of a tall accented capital in aTmpRect. onDraw uses it as the row
		// height when it places the two name rows.
		this.aTextPaintTime.getTextBounds("Ä", 0, 1, this.aTmpRect);
	}

    @Override
    protected void clearCalculated() {
        super.clearCalculated();
        this.aCalculate = true;
    }

	@Override
	protected void calculate(final int aMeasuredWidth, final int aMeasuredHeight) {
		// Height is the only size this layout needs, so a zero height skips everything, including
		// the header updates.
		if (aMeasuredHeight == 0) {
			return;
		} else if (this.aCalculate) {
			this.aCalculate = false;

			this.aStations.clear();

			final float mDensity = getResources().getDisplayMetrics().density;

			// The shift doubles 100dp, giving 200dp of margin around the timeline.
			this.aTmpWidth = (int) (100 * mDensity) << 1;

			if ((this.aFlapInfo != null) && this.aFlapInfo.hasStations()) {
				ArrayList<Station> myStations = this.aFlapInfo.getStations();

				final long firstStationApproach = myStations.get(0).getApproach();
				final long lastStationApproach = myStations.get(myStations.size() - 1).getApproach();
				this.aTimeSpanInSeconds = (int) (lastStationApproach - firstStationApproach);

				this.aTimeSpanInPixel = ((this.aTimeSpanInSeconds / 60) * ((int) (PIXEL_PER_MIN * mDensity)));
				// Only one marker width is added, because stations share the x axis according to
				// time alone.
				this.aTmpWidth += this.aTimeSpanInPixel + ((this.aStationMarkerDrawable != null ? this.aStationMarkerDrawable.getIntrinsicWidth() : 0));

				final int offset = (int) (HORIZONTAL_FADE_STRENGTH * mDensity) << 1;

				for (Station s : myStations) {
					final StationInfo pInfo = new StationInfo();

					int t = (int) (s.getApproach() - firstStationApproach);
					t = t / 60 * ((int) (PIXEL_PER_MIN * mDensity));

					// Example at density 2: a station 7 minutes after the first lands at 7*20 +
					// 200 = 340.
					pInfo.position = t + offset;
					pInfo.id = s.getId();
					pInfo.approach = s.getApproach();
					pInfo.delay = s.getDelay();
					// Names are not shortened here; each one is centred on its station in onDraw.
					pInfo.name = pInfo.drawName = s.getName();
					pInfo.time = CalendarUtil.formatTimeToHoursAndMin(s.getApproach());

					this.aStations.add(pInfo);
				}
				selectNextStation();
			}
		}

		updateInfoFlapHeaderView();
		updateTrainNameView();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// calculate has to run before aTmpWidth is read. The width argument is not used by this
		// class.
		calculate(0, getDefaultSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		// calculate must run first, or this reads a stale or zero aTmpWidth.
		int tWidth = this.aTmpWidth + getPaddingLeft() + getPaddingRight();
		int tHeight = getDefaultSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec);

		// AT_MOST caps the content width, EXACTLY replaces it, and UNSPECIFIED keeps it.
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
			case MeasureSpec.AT_MOST:
				tWidth = Math.min(tWidth, MeasureSpec.getSize(widthMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				tWidth = MeasureSpec.getSize(widthMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:

				break;
		}

		setMeasuredDimension(tWidth, tHeight);
	}

	@Override
	protected void onDraw(final Canvas aCanvas) {
		super.onDraw(aCanvas);

		final int mWidth = getWidth();
		final int mHeight = getHeight();
		final int mPaddingLeft = getPaddingLeft();
		final int mPaddingRight = getPaddingRight();

		final float mDensity = getResources().getDisplayMetrics().density;
		final float mHorizontalFade = HORIZONTAL_FADE_STRENGTH * mDensity;

		if (mWidth == 0 || mHeight == 0) {
			return;
		}

		aCanvas.getClipBounds(this.aRect);

		final int mCenterY = mHeight / 2;

		//  HORIZONTAL "DOT" LINE

		if (this.aDotDrawable != null) {

			// Without stations, dots fill the space between the doubled fade margins. Otherwise
			// they run from the first station to the last.
			float aPos = mPaddingLeft + mHorizontalFade * 2;
			float sPos = mWidth - mPaddingRight - mHorizontalFade * 2 - this.aDotDrawable.getIntrinsicWidth();

			if (this.aStations.size() > 0) {
				aPos = this.aStations.get(0).position;
			}

			if (this.aStations.size() > 0) {
				sPos = this.aStations.get(this.aStations.size() - 1).position;
			}

			while (aPos <= sPos) {

				aCanvas.save();
				aCanvas.translate(aPos, mCenterY - this.aDotDrawable.getIntrinsicHeight() / 2);
				aCanvas.clipRect(this.aDotDrawable.getBounds());
				this.aDotDrawable.draw(aCanvas);
				aPos += SPACE_BETWEEN_DOTS * mDensity;
				aCanvas.restore();
			}
		}

		//  MARKER

		if (this.aStationMarkerDrawable != null) {
			// draw marker
			for (int i = 0, l = this.aStations.size(); i < l; i++) {
				final StationInfo mInfo = this.aStations.get(i);
				this.aStationMarkerDrawable.setState(mInfo.id == this.aSelectedStationMarker ? SELECTED_STATE_SET : EMPTY_STATE_SET);
				aCanvas.save();
				// Centres the marker on the station x and on the horizontal centre line.
				aCanvas.translate(this.aStations.get(i).position - this.aStationMarkerDrawable.getIntrinsicWidth() / 2, mCenterY - this.aStationMarkerDrawable.getIntrinsicHeight() / 2);
				aCanvas.clipRect(this.aStationMarkerDrawable.getBounds());
				this.aStationMarkerDrawable.draw(aCanvas);
				aCanvas.restore();
			}
		}

		//  DIRECTION ARROW

		if (this.aTextArrow != null) {

			for (int i = 0, l = this.aStations.size(); i < l; i++) {

				if (Helper.ensureValidString(this.aStations.get(i).time)) {

					aCanvas.save();
					// The arrow's bottom edge touches the centre line.
					aCanvas.translate(this.aStations.get(i).position - this.aTextArrow.getIntrinsicWidth() / 2, mCenterY - this.aTextArrow.getIntrinsicHeight());
					aCanvas.clipRect(this.aTextArrow.getBounds());
					this.aTextArrow.draw(aCanvas);
					aCanvas.restore();
				}
			}
		}

		//  TEXT LABELS

		if ((this.aStations.size() > 0)) {
			float mMarkerHalfHeight = this.aStationMarkerDrawable != null ? this.aStationMarkerDrawable.getIntrinsicHeight() : 0;
			mMarkerHalfHeight /= 2;

			// Splits the space below the marker into three equal gaps around two text rows.
			// Example: height 200, marker half 10, row height 20 gives d = (100-10-40)/3 ≈ 16.7,
			// yt2 ≈ 183.3 and yt1 ≈ 146.7.
			final float d = (mCenterY - mMarkerHalfHeight - (aTmpRect.height() * 2)) / 3;
			final float yt2 = getHeight() - d;
			final float yt1 = yt2 - d - aTmpRect.height();

			// draw time text  ...

			float hAdjusted;
			float wAdjusted;

			final float xOffset = 2 * mDensity;

			aCanvas.save();
			// alternates the name row between top and bottom
			boolean odd = false;

			for (StationInfo s : this.aStations) {
				if (Helper.ensureValidString(s.time)) {
					final float mTimeTextWidth = this.aTextPaintTime.measureText(s.time, 0, s.time.length());

					this.aTextPaintTime.getTextBounds(s.time, 0, s.time.length(), this.aTmpTimeRect);

					// The time baseline sits at the top edge of the marker, so the text lies above
					// it.
					hAdjusted = mCenterY - aTmpTimeRect.height() - mMarkerHalfHeight;
					// The time ends 2dp to the right of the station x.
					wAdjusted = s.position - mTimeTextWidth + xOffset;

					if (this.aTextBG != null) {
						aCanvas.save();
						// Shifts up by the text height again, because the baseline is at the
						// bottom of the glyphs.
						aCanvas.translate(wAdjusted - 5 * mDensity, hAdjusted - 5 * mDensity - aTmpTimeRect.height());
						this.aTextBG.setBounds(0, 0, (int) (mTimeTextWidth + 10 * mDensity), (int) (aTmpTimeRect.height() + 10 * mDensity));
						aCanvas.clipRect(this.aTextBG.getBounds());
						this.aTextBG.draw(aCanvas);
						aCanvas.restore();
					}

					aCanvas.drawText(s.time, wAdjusted, hAdjusted, this.aTextPaintTime);
				}

				if (Helper.ensureValidString(s.drawName)) {
					// draw station name
					float mNameTextWidth = this.aTextPaintTime.measureText(s.drawName, 0, s.drawName.length());
					// Even-indexed stations use the upper row and odd ones the lower row, so names
					// of nearby stations do not overlap.
					hAdjusted = odd ? yt2 : yt1;
					wAdjusted = s.position - (mNameTextWidth / 2f);
					aCanvas.drawText(s.drawName, wAdjusted, hAdjusted, this.aTextPaintTime);
				}

				// Toggles for every station, even one without a name, so the row depends only on
				// the list index.
				odd = !odd;
			}
			aCanvas.restore();
		}
	}

	@Override
	protected void checkTouchPoint() {
		final float mDensity = getResources().getDisplayMetrics().density;
		final float mSizeOffset = 24 * mDensity;

		final float mTX = this.aTouchPoint.x;

		final Rect mTouchRect = new Rect();
		// A full-height strip 24dp to each side of the touch x.
		mTouchRect.set((int) (mTX - mSizeOffset), 0, (int) (mTX + mSizeOffset), getHeight());

		for (int i = 0, j = this.aStations.size(); i < j; i++) {
			if (mTouchRect.contains(this.aStations.get(i).position, (int) this.aTouchPoint.y)) {
				// Selects the first station inside the strip and redraws on the next animation
				// frame.
				this.aSelectedStationMarker = this.aStations.get(i).id;
				ViewCompat.postInvalidateOnAnimation(this);
				break;
			}
		}
	}
}

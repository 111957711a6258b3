/*
 * Draws a trip's stations as a vertical timeline. calculate turns the stations from aFlapInfo into
 * StationInfo entries whose y position grows with the minutes since the first station, plus one
 * marker height per earlier station, and stores the total content height in aTmpHeight. onMeasure
 * calls calculate before it reads that height, so the list is ready when onDraw paints the dot
 * line, markers, arrows, time bubbles, shortened names and alarm icons. checkTouchPoint uses
 * aTouchPoint either to open the alarm popup or to select a marker. The aCalculate flag keeps
 * calculate from rebuilding until clearCalculated resets it.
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
public class InfoFlapView extends AbstractInfoFlapView {
    /**
     * Offsets in dp measured leftwards from the horizontal centre. The alarm icon is centred 100dp
     * left of centre (see onDraw), so the touch band from 130dp to 70dp covers about 30dp on each
     * side of it.
     */
    private static final float ALARM_BUTTON_TOUCH_OFFSET_LEFT = 130; // DP
    private static final float ALARM_BUTTON_TOUCH_OFFSET_RIGHT = 70; // DP
    /**
     * Margin in dp kept above the first station and below the last one; calculate counts it twice
     * in aTmpHeight.
     */
    private static int VERTICAL_FADE_STRENGTH = 50;
    private static float TEXT_PADDING_HOR = 10;

    /**
     * Content height in pixels, written by calculate and read by onMeasure; without padding.
     */
    private int aTmpHeight;
	/**
	 * True while the station list must be rebuilt; calculate clears it and clearCalculated sets it
	 * again.
	 */
	private boolean aCalculate = true;

	// configures the shared settings of AbstractInfoFlapView
	static {
		// With density 2, PIXEL_PER_MIN 4 gives 8 px per minute of travel time, and the dots are
		// 20 px apart.
		TAG = "InfoFlapView";
		PIXEL_PER_MIN = 4;
		SPACE_BETWEEN_DOTS = 10;
	}

	public InfoFlapView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InfoFlapView(final Context aContext, final AttributeSet aAttrs, final int aDefStyleAttr, final int aDefStyleRes) {
		super(aContext, aAttrs, aDefStyleAttr, aDefStyleRes);
	}

	public InfoFlapView(final Context aContext) {
		this(aContext, null);
	}

	public InfoFlapView(final Context aContext, final AttributeSet aAttrs) {
		this(aContext, aAttrs, 0);
	}

	@Override
	protected void selfInitialize(final Context aContext, final AttributeSet aAttrs, final int aDefStyle, final int aDefStyleRes) {

		// Bounds start at 0,0 with intrinsic size, so onDraw can place the arrow by translating
		// the canvas and clip to these bounds.
		aTextArrow = getResources().getDrawable(R.drawable.ic_text_bg_arrow_right);

		if (aTextArrow != null) {
			aTextArrow.setBounds(0, 0, aTextArrow.getIntrinsicWidth(), aTextArrow.getIntrinsicHeight());
		}
	}

    @Override
    protected void clearCalculated() {
        super.clearCalculated();
        this.aCalculate = true;
    }

	@Override
	protected void calculate(final int aMeasuredWidth, final int aMeasuredHeight) {

		// With no width, the names cannot be fitted to half the width. The method then returns
		// before the header and train-name updates as well.
		if (aMeasuredWidth == 0) {
			return;
		} else if (this.aCalculate) {

			this.aCalculate = false;

			this.aStations.clear();

			final float mDensity = getResources().getDisplayMetrics().density;

			// Starts with the top and bottom fade margins; the time span and the markers are added
			// below.
			this.aTmpHeight = (int) (VERTICAL_FADE_STRENGTH * 2 * mDensity);

			if ((this.aFlapInfo != null) && this.aFlapInfo.hasStations()) {
				final ArrayList<Station> myStations = this.aFlapInfo.getStations();

				final long firstStationApproach = myStations.get(0).getApproach();
				final long lastStationApproach = myStations.get(myStations.size() - 1).getApproach();
				// The span runs from the first list entry to the last, so the list order defines
				// it.
				this.aTimeSpanInSeconds = (int) (lastStationApproach - firstStationApproach);

				// Whole minutes only: 150 s counts as 2 minutes, giving 16 px at density 2.
				this.aTimeSpanInPixel = ((this.aTimeSpanInSeconds / 60) * ((int) (PIXEL_PER_MIN * mDensity)));
				// Each marker takes its own intrinsic height, so stations at the same minute still
				// do not overlap.
				this.aTmpHeight += this.aTimeSpanInPixel + ((this.aStationMarkerDrawable != null ? this.aStationMarkerDrawable.getIntrinsicHeight() * myStations.size() : 0));

				final int mYPos = (int) (VERTICAL_FADE_STRENGTH * mDensity);
				final int mXPos = aMeasuredWidth / 2;

				// Half the marker size, used as the horizontal distance from the centre line to
				// the marker edge.
				final float xMark = (this.aStationMarkerDrawable != null ? (this.aStationMarkerDrawable.getIntrinsicHeight()) : 0) / 2;
				final float xOffset = xMark + (TEXT_PADDING_HOR * mDensity + 5 * mDensity);

				int l = 0;

				for (final Station s : myStations) {

					final StationInfo pInfo = new StationInfo();

					int t = (int) (s.getApproach() - firstStationApproach);
					t = t / 60 * ((int) (PIXEL_PER_MIN * mDensity));

					// Example at density 2 with a 20 px marker: the third station (l=2), 15
					// minutes after the first, gets 900/60*8 + 20*2 + 100 = 260.
					pInfo.position = t + (this.aStationMarkerDrawable.getIntrinsicHeight() * l) + mYPos;
					pInfo.id = s.getId();
					pInfo.approach = s.getApproach();
					pInfo.name = s.getName();
					pInfo.time = CalendarUtil.formatTimeToHoursAndMin(s.getApproach());
					pInfo.delay = s.getDelay();

					this.aStations.add(pInfo);

					if (Helper.ensureValidString(pInfo.name)) {
						//  TruncateAt.END

						String mName = pInfo.name;

						// Cuts the last character until the text plus its offset fits in the right
						// half of the view. A name too wide for even one character ends up empty.
						while ((this.aTextPaintTime.measureText(mName, 0, mName.length()) + xOffset) > mXPos && (mName.length() > 0)) {
							mName = mName.substring(0, mName.length() - 1);
						}

						pInfo.drawName = mName;
					}

					l++;
				}

				// Runs only after aStations holds the complete list.
				selectNextStation();
			}
		}

		// These run on every call with a non-zero width, even when nothing was recalculated.
		updateInfoFlapHeaderView();
		updateTrainNameView();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// Width comes from the spec, with the padding sum as the minimum. calculate receives 0 as
		// height because this class does not use it.
		int tWidth = getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		calculate(tWidth, 0);
		// If calculate returned early, this uses the aTmpHeight left from an earlier run.
		int tHeight = this.aTmpHeight + getPaddingBottom() + getPaddingTop();

        // AT_MOST caps the content height, EXACTLY replaces it, and UNSPECIFIED keeps it.
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
			case MeasureSpec.AT_MOST:
				tHeight = Math.min(tHeight, MeasureSpec.getSize(heightMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				tHeight = MeasureSpec.getSize(heightMeasureSpec);
				break;
			case MeasureSpec.UNSPECIFIED:

				break;
		}

		setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec), tHeight);
	}

	@Override
	protected void onLayout(final boolean aChanged, final int aLeft, final int aTop, final int aRight, final int aBottom) {
		super.onLayout(aChanged, aLeft, aTop, aRight, aBottom);
	}

	@Override
	protected void onDraw(final Canvas aCanvas) {
		super.onDraw(aCanvas);

		final int mWidth = getWidth();
		final int mHeight = getHeight();
		final int mPaddingTop = getPaddingTop();
		final int mPaddingBottom = getPaddingBottom();

		final float mDensity = getResources().getDisplayMetrics().density;
		final float mVerticalFadeInPixel = VERTICAL_FADE_STRENGTH * mDensity;

		if ((mWidth == 0) || (mHeight == 0)) {
			return;
		}

		// Stores the current clip in aRect; nothing else in this method reads it.
		aCanvas.getClipBounds(this.aRect);

		final int mXPos = mWidth / 2;

		//  VERTICAL "DOT" LINE

		if (this.aDotDrawable != null) {

			// Without stations, dots fill the space between the fade margins. Otherwise they run
			// from the first station position to the last.
			float aPos = mPaddingTop + mVerticalFadeInPixel;
			float sPos = mHeight - mPaddingBottom - mVerticalFadeInPixel - this.aDotDrawable.getIntrinsicHeight();

			if (this.aStations.size() > 0) {
				aPos = this.aStations.get(0).position;
			}

			if (this.aStations.size() > 0) {
				sPos = this.aStations.get(this.aStations.size() - 1).position;
			}

			while (aPos <= sPos) {

				aCanvas.save();
				aCanvas.translate(mXPos - this.aDotDrawable.getIntrinsicWidth() / 2, aPos);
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
				// Only the marker whose id equals aSelectedStationMarker is drawn in the selected
				// state.
				this.aStationMarkerDrawable.setState(mInfo.id == this.aSelectedStationMarker ? SELECTED_STATE_SET : EMPTY_STATE_SET);
				aCanvas.save();
				// Centres the marker on the vertical line and on the station's y position.
				aCanvas.translate(mXPos - this.aStationMarkerDrawable.getIntrinsicWidth() / 2, this.aStations.get(i).position - this.aStationMarkerDrawable.getIntrinsicHeight() / 2);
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
					// The arrow's right edge sits on the centre line, pointing from the time label
					// toward the marker.
					aCanvas.translate(mXPos - this.aTextArrow.getIntrinsicWidth(), this.aStations.get(i).position - this.aTextArrow.getIntrinsicHeight() / 2);
					aCanvas.clipRect(this.aTextArrow.getBounds());
					this.aTextArrow.draw(aCanvas);
					aCanvas.restore();
				}
			}
		}

		//  TEXT LABELS

		if ((this.aStations.size() > 0)) {
			
			float mMarkerHalfWidth = this.aStationMarkerDrawable != null ? this.aStationMarkerDrawable.getIntrinsicWidth() : 0;
			mMarkerHalfWidth /= 2;

			// draw time text  ...

			this.aTextPaintTime.getFontMetrics(this.aTmpFontMetrics);

			float hAdjusted;
			float wAdjusted;
			aCanvas.save();

			for (StationInfo s : this.aStations) {

				if (Helper.ensureValidString(s.time)) {

					final float mTimeTextWidth = this.aTextPaintTime.measureText(s.time, 0, s.time.length());
					this.aTextPaintTime.getTextBounds(s.time, 0, s.time.length(), this.aTmpRect);

					// Adding half the glyph-bounds height puts the baseline so the digits sit
					// centred on the station position.
					hAdjusted = s.position + (this.aTmpRect.height() / 2);
					// Right-aligns the time so it ends TEXT_PADDING_HOR dp left of the marker
					// edge.
					wAdjusted = mXPos - mMarkerHalfWidth - TEXT_PADDING_HOR * mDensity - mTimeTextWidth;

					//  draw the background "talking bubble"
					if (this.aTextBG != null) {

						aCanvas.save();
						// The bubble reaches 5dp past the text on every side, which is why 10dp is
						// added to its width and height.
						aCanvas.translate(wAdjusted - 5 * mDensity, s .position - (this.aTmpRect.height() / 2) - 5 * mDensity);
						this.aTextBG.setBounds(0, 0, (int) (mTimeTextWidth + 10 * mDensity), (int) (this.aTmpRect.height() + 10 * mDensity));
						aCanvas.clipRect(this.aTextBG.getBounds());
						this.aTextBG.draw(aCanvas);
						aCanvas.restore();
					}

					aCanvas.drawText(s.time, wAdjusted, hAdjusted, this.aTextPaintTime);
				}

				if (Helper.ensureValidString(s.drawName)) {
					this.aTextPaintTime.getTextBounds(s.drawName, 0, s.drawName.length(), this.aTmpRect);
					// draw station name
					hAdjusted = s.position + this.aTmpFontMetrics.bottom;
					wAdjusted = mXPos + mMarkerHalfWidth + TEXT_PADDING_HOR * mDensity;

					aCanvas.drawText(s.drawName, wAdjusted, hAdjusted, this.aTextPaintTime);
				}
			}

			aCanvas.restore();
		}

		if (this.aAlarmIcon != null) {

			// Current time in seconds, mapped to the same time basis as the station approach
			// values before they are compared.
			final long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));

			for (final StationInfo s : this.aStations) {

				// only stations that are still ahead get an alarm icon
				if (s.approach > remoteNow) {

					final float hAdjusted = s.position - this.aAlarmIcon.getIntrinsicHeight() / 2;
					// Puts the icon centre 100dp left of the centre line, in the middle of the
					// alarm touch band.
					final float wAdjusted = mXPos - this.aAlarmIcon.getIntrinsicWidth() / 2 - 100 * mDensity;

					this.aAlarmIcon.setState(s.id == this.aAlarmEnabledStationMarker ? SELECTED_STATE_SET : EMPTY_STATE_SET);
					aCanvas.save();
					aCanvas.translate(wAdjusted, hAdjusted);
					aCanvas.clipRect(this.aAlarmIcon.getBounds());
					this.aAlarmIcon.draw(aCanvas);
					aCanvas.restore();
				}
			}
		}
	}

	@Override
	protected void checkTouchPoint() {

		final float mDensity = getResources().getDisplayMetrics().density;
		// A station counts as hit if its position lies within 24dp above or below the touch.
		final float mSizeOffset = 24 * mDensity;

		final float mTY = this.aTouchPoint.y;

		final Rect mTouchRect = new Rect();
		// The rectangle spans the full width, so only the y distance decides a hit for touches
		// inside the view.
		mTouchRect.set(0, (int) (mTY - mSizeOffset), getWidth(), (int) (mTY + mSizeOffset));

		final int mAlarmTouchOffsetLeft = (int) (getWidth() / 2 - ALARM_BUTTON_TOUCH_OFFSET_LEFT * mDensity);
		final int mAlarmTouchOffsetRight = (int) (getWidth() / 2 - ALARM_BUTTON_TOUCH_OFFSET_RIGHT * mDensity);

		final long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));

		if (this.aStations.size() > 0) {
			for (int i = 0, j = this.aStations.size(); i < j; i++) {

				if (mTouchRect.contains((int) this.aTouchPoint.x, this.aStations.get(i).position)) {

					// train alarm
					if ((this.aTouchPoint.x >= mAlarmTouchOffsetLeft) && (this.aTouchPoint.x <= mAlarmTouchOffsetRight)) {

						// The popup opens only if the approach is more than 5 minutes away. Any
						// touch in the alarm band returns here, so it never selects the marker.
						if ((this.aStations.get(i).approach - (5 * 60)) > remoteNow) {
							showAlarmRememberInfoPopup(this.aStations.get(i).id);
						}
						return;
					}

					// The first station in the list that lies within the band wins; the loop stops
					// there.
					this.aSelectedStationMarker = this.aStations.get(i).id;
					ViewCompat.postInvalidateOnAnimation(this);

					break;
				}
			}
		}
	}
}

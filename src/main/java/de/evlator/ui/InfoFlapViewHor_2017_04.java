/*
 * Draws a horizontal timeline of a trip: each station is placed along the x axis in proportion to
 * its approach time, joined by a dotted line, with a round marker, a time/delay/track label left
 * of the marker, its name on one of two alternating rows below, and an alarm icon above. calculate
 * turns the flap info's stations into cached StationInfo entries with x positions and prebuilt
 * StaticLayouts; it rebuilds only after clearCalculated, and onMeasure reports the width it
 * derived. onDraw paints from that cache and places a train icon at the current time, clamped
 * between the first and last station. When the parent is a HorizontalScrollView, an inner listener
 * keeps scrolling the train to the centre every five seconds unless the user holds the thumb.
 * Touching a label opens the alarm popup for stations more than five minutes ahead.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.ViewParent;

import de.evlator.bahn_base.R;
import de.evlator.data.Station;
import de.evlator.model.session.Session;
import de.evlator.text.style.ColorSpan;
import de.evlator.ui.utils.TypefaceCache;
import de.evlator.utils.CalendarUtil;
import de.evlator.utils.Helper;

import java.util.ArrayList;

/**
 * Station list, flap info, time paint, touch point, dot and background drawables and the alarm
 * popup come from AbstractInfoFlapView; this class supplies the horizontal layout and drawing.
 */
public class InfoFlapViewHor_2017_04 extends AbstractInfoFlapView
{
	/**
	 * In dp. Doubled, it is the left inset of the first station; at density 2 that is (int)(50 *
	 * 2) * 2 = 200 px.
	 */
	private static final int HORIZONTAL_FADE_STRENGTH = 50;
	
	/**
	 * Opaque ARGB colours: normal time text, station names, red delay and track text, and the
	 * darker time text used for delayed stations.
	 */
	private static final int COLOR_TIME = 0xFFFFFFFF;
	private static final int COLOR_NAME = 0xFFA0A0A0;
	private static final int COLOR_DELAYED = 0xFFFF0000;
	private static final int COLOR_TIME_DELAYED = 0xFF424242;
	
	private TextPaint aTextPaintName;
	private Drawable aTextBGDelayed;
	private Drawable aDrawableAlarmOn;
	private Drawable aDrawableAlarmOff;
	
	/**
	 * Created once in selfInitialize and attached to the label text of every station built by
	 * buildLayout.
	 */
	private Object aSpanStrikeThrough;
	private Object aSpanDelayTextColor;
	private Object aSpanTrackTextColor;
	private String aTrackShort;
	
	/**
	 * Content width in pixels computed by calculate and reported by onMeasure.
	 */
	private int aTmpWidth;
	/**
	 * While true, onDraw draws nothing and calculate rebuilds aStations; clearCalculated sets it
	 * back to true.
	 */
	private boolean aCalculate = true;
	private Drawable aDrawableTrain;
	private Drawable aDrawableTrainBG;
	private Paint.FontMetrics aFontMetrics = new Paint.FontMetrics();
	/**
	 * Non-null only while attached with a HorizontalScrollView parent.
	 */
	private OnHorizontalScrollViewHelperListener aHelperListener;
	/**
	 * Train x used for the last scroll; MIN_VALUE means none yet, so the next onDraw sees a
	 * different value and triggers a recentre.
	 */
	private int aLastKnownPos = Integer.MIN_VALUE;
	
	/**
	 * Sets the inherited statics: 50 dp per minute of travel and 5 dp between dots.
	 */
	static
	{
		TAG = "InfoFlapViewHor_2017_04";
		PIXEL_PER_MIN = 50;
		SPACE_BETWEEN_DOTS = 5;
	}
	
	public InfoFlapViewHor_2017_04(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InfoFlapViewHor_2017_04(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}
	
	/**
	 * Chains down to the three-argument constructor with defStyle 0.
	 */
	public InfoFlapViewHor_2017_04(final Context context)
	{
		this(context, null);
	}
	
	public InfoFlapViewHor_2017_04(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	/**
	 * Sets up the name paint, spans and drawables; every drawable gets bounds at the origin with
	 * its intrinsic size, so the draw code positions it only by translating the canvas.
	 */
	@Override
    protected void selfInitialize(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		// aTmpRect.height() is later used by onDraw to space the two rows of station names.
		aTextPaintTime.getTextBounds("Ä", 0, 1, aTmpRect); // Das Ä das nach oben ragt, lässt uns im Grunde auf die höchste Ziffer schließen
		aTextPaintTime.getFontMetrics(aFontMetrics); // Um in der Mitte zu zeichnen (kommt vermutlich von der Schriftart)
		
		aTextPaintTime.setColor(COLOR_TIME);
		
		aTextPaintName = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
		aTextPaintName.setColor(COLOR_NAME);
		aTextPaintName.setTextSize(getResources().getDimensionPixelSize(R.dimen.info_flap_view_text_size));
		aTextPaintName.setTypeface(TypefaceCache.getAssetTypeface(context, "dboff03"));
		
		aStationMarkerDrawable = null;
		
		aSpanDelayTextColor = new ColorSpan(COLOR_DELAYED);
		aSpanTrackTextColor = new ColorSpan(COLOR_DELAYED);
		aSpanStrikeThrough = new StrikethroughSpan();
		// The themed getDrawable overload is used from Lollipop on, the older one below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			aTextBGDelayed = getResources().getDrawable(R.drawable.text_bg_delayed, context.getTheme());
			aDrawableAlarmOn = getResources().getDrawable(R.drawable.ic_alarm_on_2017_04, context.getTheme());
			aDrawableAlarmOff = getResources().getDrawable(R.drawable.ic_alarm_off_2017_04, context.getTheme());
			
			aDotDrawable = getResources().getDrawable(R.drawable.ic_dot_grey_3dp, context.getTheme());
			aStationMarkerDrawable = getResources().getDrawable(R.drawable.ic_circle_01_gray, context.getTheme());
			aDrawableTrain = getResources().getDrawable(R.drawable.ic_train_flap_info, context.getTheme());
			aDrawableTrainBG = getResources().getDrawable(R.drawable.ic_train_bg_no_vertical_padding, context.getTheme());
		}
		else
		{
			aTextBGDelayed = getResources().getDrawable(R.drawable.text_bg_delayed);
			aDrawableAlarmOn = getResources().getDrawable(R.drawable.ic_alarm_on_2017_04);
			aDrawableAlarmOff = getResources().getDrawable(R.drawable.ic_alarm_off_2017_04);
			
			aDotDrawable = getResources().getDrawable(R.drawable.ic_dot_grey_3dp);
			aStationMarkerDrawable = getResources().getDrawable(R.drawable.ic_circle_01_gray);
			aDrawableTrain = getResources().getDrawable(R.drawable.ic_train_flap_info);
			aDrawableTrainBG = getResources().getDrawable(R.drawable.ic_train_bg_no_vertical_padding);
		}
		
		if (aDrawableTrainBG != null)
			aDrawableTrainBG.setBounds(0, 0, aDrawableTrainBG.getIntrinsicWidth(), aDrawableTrainBG.getIntrinsicHeight());
		
		if (aDrawableTrain != null)
			aDrawableTrain.setBounds(0, 0, aDrawableTrain.getIntrinsicWidth(), aDrawableTrain.getIntrinsicHeight());
		
		if (aStationMarkerDrawable != null)
			aStationMarkerDrawable.setBounds(0, 0, aStationMarkerDrawable.getIntrinsicWidth(), aStationMarkerDrawable.getIntrinsicHeight());
		
		if (aDotDrawable != null)
			aDotDrawable.setBounds(0, 0, aDotDrawable.getIntrinsicWidth(), aDotDrawable.getIntrinsicHeight());
		
		if (aDrawableAlarmOn != null)
			aDrawableAlarmOn.setBounds(0, 0, aDrawableAlarmOn.getIntrinsicWidth(), aDrawableAlarmOn.getIntrinsicHeight());
		
		if (aDrawableAlarmOff != null)
			aDrawableAlarmOff.setBounds(0, 0, aDrawableAlarmOff.getIntrinsicWidth(), aDrawableAlarmOff.getIntrinsicHeight());
		
		// Prefix placed before the track number in each label.
		aTrackShort = Session.getLocalizedString(context, "PIT_TRACK_SHORT");
	}
	
	/**
	 * Forces calculate to rebuild the station list and width on its next call.
	 */
	@Override
	protected void clearCalculated()
	{
		super.clearCalculated();
		aCalculate = true;
	}
	
	/**
	 * Returns at once while height is 0, leaving aCalculate true so a later call retries.
	 */
	@Override
	protected void calculate(final int width, final int height)
	{
		if (height == 0)
			return;
		
		if (aCalculate)
		{
			aStations.clear();
			
			final float density = getResources().getDisplayMetrics().density;
			
			// Minimum
			aTmpWidth = (int) (100 * density) * 2;
			
			if (aFlapInfo != null && aFlapInfo.hasStations())
			{
				final ArrayList<Station> stations = aFlapInfo.getStations();
				
				final long firstStationApproach = stations.get(0).getApproach();
				final long lastStationApproach = stations.get(stations.size() - 1).getApproach();
				
				// Integer division by 60 drops leftover seconds before scaling: 5430 s gives 90
				// min, times 100 px at density 2 gives 9000 px.
				aTimeSpanInSeconds = (int) (lastStationApproach - firstStationApproach);
				aTimeSpanInPixel = aTimeSpanInSeconds / 60 * (int) (PIXEL_PER_MIN * density);
				
				// Hinzufügen des Bildes welches den Abhfahrtsort zeigt
				aTmpWidth += aTimeSpanInPixel + (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicWidth() : 0);
				
				// Same inset as HORIZONTAL_FADE_STRENGTH doubled; the train position in onDraw and
				// trainPos uses the same value, so they must change together.
				final int xOffset = (int) (HORIZONTAL_FADE_STRENGTH * density) * 2;
				
				for (final Station s : stations)
				{
					final StationInfo info = new StationInfo();
					// Example at density 2: a station 754 s after the first gives 754 / 60 = 12
					// min, 12 * 100 + 200 = 1400 px.
					int tmp = (int) (s.getApproach() - firstStationApproach);
					tmp = tmp / 60 * (int) (PIXEL_PER_MIN * density) + xOffset;
					info.position = tmp;
					
					info.id = s.getId();
					info.approach = s.getApproach();
					info.delay = s.getDelay();
					info.name = info.drawName = s.getName();
					info.time = CalendarUtil.formatTimeToHoursAndMin(s.getApproach());
					info.track = s.getTrack();
					
					aStations.add(info);
					
					buildLayout(info);
				}
				
				// Has an empty body in this class, so no station is picked out.
				selectNextStation();
			}
			
			// Cleared even when there are no stations, so onDraw then draws only the dot line
			// between the inset bounds.
			aCalculate = false;
		}
		
		// Runs on every call, also when the cached stations are reused.
		updateInfoFlapHeaderView();
		updateTrainNameView();
	}
	
	/**
	 * Builds the label text: the time (struck through if delayed), then the approach plus delay
	 * time in red, then the track prefix and number, red when delayed. When nothing is appended,
	 * layout stays null and the station gets no label, no alarm icon and no touch area.
	 */
	private void buildLayout(final StationInfo s)
	{
		final float density = getResources().getDisplayMetrics().density;
		
		final SpannableStringBuilder builder = new SpannableStringBuilder();
		
		if (Helper.ensureValidString(s.time))
		{
			builder.append(s.time);
			
			if (s.delay != 0)
				builder.setSpan(aSpanStrikeThrough, 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if (s.delay != 0)
		{
			builder.append(" ");
			
			int l = builder.length();
			
			// Delay is added in the same seconds unit as approach, so the shown time is the
			// expected arrival.
			int t = (int) (s.approach + s.delay);
			builder.append(CalendarUtil.formatTimeToHoursAndMin(t));
			builder.setSpan(aSpanDelayTextColor, l, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if (s.track > 0)
		{
			// A space is only needed when a time part precedes the track.
			if (builder.length() > 0)
				builder.append(" ");
			
			int l = builder.length();
			builder.append(aTrackShort).append(" ").append(String.valueOf(s.track));
			
			if (s.delay != 0)
				builder.setSpan(aSpanTrackTextColor, l, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if (builder.length() > 0)
		{
			try
			{
				s.textWidth = aTextPaintTime.measureText(builder.toString(), 0, builder.length());
				
				// The layout is made 5 dp wider than the measured text so the single line does not
				// wrap.
				s.layout = new StaticLayout(builder, aTextPaintTime, (int) (s.textWidth + (5f * density)), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
			}
			catch (final Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * With an UNSPECIFIED width, as inside a horizontal scroll view, the width is the content
	 * width (at least 100 dp plus the marker height) and the height the marker height, both with
	 * padding and passed through getDefaultSize; otherwise the width is aTmpWidth whatever the
	 * spec says. The size given to calculate is the one left by the previous pass, so while that
	 * is zero calculate returns at once.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
		{
			// Calculate
			calculate(getMeasuredWidth(), getMeasuredHeight());
			
			final int w = Math.max(aTmpWidth, (int) (100 * getResources().getDisplayMetrics().density + (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicHeight() : 0)));
			final int h = (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicHeight() : 0);
			
			setMeasuredDimension(getDefaultSize(getPaddingLeft() + getPaddingRight() + w, widthMeasureSpec), getDefaultSize(getPaddingTop() + getPaddingBottom() + h, heightMeasureSpec));
		}
		else
		{
			// Calculate
			calculate(getWidth(), getHeight());
			
			setMeasuredDimension(aTmpWidth, MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
	/**
	 * Draws in order: dots, then labels, names and alarm icons, then markers on top of the label
	 * backgrounds, then the train.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (aCalculate)
			return;
		
		final int w = getWidth();
		final int h = getHeight();
		final int padLeft = getPaddingLeft();
		final int padRight = getPaddingRight();
		
		if (w == 0 || h == 0)
			return;
		
		final float density = getResources().getDisplayMetrics().density;
		
		final float horizontalFade = HORIZONTAL_FADE_STRENGTH * density;
		
		canvas.getClipBounds(aRect);
		
		// Vertical centre line on which dots, markers and labels are aligned.
		final int y = h / 2;
		
		// Dots run from the first to the last station x every 5 dp; with no stations the inset
		// bounds x1 and x2 are used instead.
		if (aDotDrawable != null)
		{
			final float x1 = padLeft + (horizontalFade * 2);
			final float x2 = w - padRight - (horizontalFade * 2) - aDotDrawable.getIntrinsicWidth();
			final float pos = aStations.size() > 0 ? aStations.get(0).position : x1;
			final float lastPos = aStations.size() > 0 ? aStations.get(aStations.size() - 1).position : x2;
			
			for (float i = pos; i <= lastPos; i += (SPACE_BETWEEN_DOTS * density))
			{
				canvas.save();
				canvas.translate(i, y - aDotDrawable.getIntrinsicHeight() / 2);
				canvas.clipRect(aDotDrawable.getBounds());
				aDotDrawable.draw(canvas);
				canvas.restore();
			}
		}
		
		if (aStations.size() > 0)
		{
			// Hilfe für die Trennung der beiden Zeilen
			final float markerHeight = aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicHeight() : 0;
			final float markerHalfHeight = markerHeight / 2f;
			// The space below the marker's bottom edge is cut into three equal gaps around two text
			// rows. botTextY and topTextY are the two baselines the names alternate between.
			final float div = (y - markerHalfHeight - (aTmpRect.height() * 2)) / 3f;
			// Example: h = 200, marker 24, text rect height 20 gives y = 100, div = (100 - 12 -
			// 40) / 3 = 16, botTextY = 184 and topTextY = 148.
			final float botTextY = getHeight() - div;
			final float topTextY = botTextY - div - aTmpRect.height();
			
			final float textBgPad = 5f * density;
			
			// Starts false, so the first station's name goes on the top row and neighbours
			// alternate, which keeps adjacent names apart.
			boolean odd = false; // "odd" bedeutet: "ungerade" in dem Sinne, wird für die Bestimmung für die Zeile verwendet.
			for (final StationInfo s : aStations)
			{
				if (s.layout != null)
				{
					final int lh = s.layout.getHeight();
					final int lw = s.layout.getWidth();
					final int b = s.layout.getLineBaseline(0);
					// Label height measure from baseline and top padding; the layout is drawn with
					// its top at y - offY and the background box is positioned from y - offY / 2.
					final int offY = lh - b + (b / 2) + s.layout.getTopPadding();
					
					final int textMarkerGap = (int) (6f * density);
					
					// Left edge of the text when it ends textMarkerGap before the marker's left
					// edge.
					final float wAdjusted = s.position - s.textWidth - (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicWidth() / 2 : 0) - textMarkerGap;
					
					// Text Hintergrund
					final Drawable bg = s.delay != 0 ? aTextBGDelayed : aTextBG;
					
					// Lets the background reach past the gap and under the full marker width; the
					// marker is drawn later over it.
					final float textBgAddX = textMarkerGap + (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicWidth() : 0);
					
					if (bg != null)
					{
						canvas.save();
						canvas.translate(wAdjusted - textBgPad, y - offY / 2 - textBgPad);
						bg.setBounds(0, 0, (int) (s.textWidth + 2.0f * textBgPad + textBgAddX), (int) (offY + 2.0f * textBgPad));
						canvas.clipRect(bg.getBounds());
						bg.draw(canvas);
						canvas.restore();
					}
					
					canvas.save();
					// Places the layout's right edge at the marker's left edge.
					canvas.translate(s.position - lw - (aStationMarkerDrawable != null ? aStationMarkerDrawable.getIntrinsicWidth() / 2 : 0), y - offY);
					// Shared paint colour is reset per station; the coloured spans still override
					// their parts of the text.
					aTextPaintTime.setColor(s.delay != 0 ? COLOR_TIME_DELAYED : COLOR_TIME);
					s.layout.draw(canvas);
					canvas.restore();
					
					// The "on" icon only for the station that has the alarm set, and the "off" icon
					// for every other station.
					final Drawable alarmIcon = aAlarmEnabledStationMarker == s.id ? aDrawableAlarmOn : aDrawableAlarmOff;
					final long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
					// Only stations whose approach is still ahead of the current time get an alarm
					// icon.
					if (alarmIcon != null && s.approach > remoteNow)
					{
						canvas.save();
						// Centres the icon over the background box horizontally and at a quarter
						// of the view height.
						canvas.translate(s.position - (s.textWidth + 2f * textBgPad + textBgAddX) / 2f, y / 2 - (alarmIcon.getIntrinsicHeight() / 2));
						alarmIcon.draw(canvas);
						canvas.restore();
					}
				}
				
				if (Helper.ensureValidString(s.drawName))
				{
					final float textW = aTextPaintName.measureText(s.drawName, 0, s.drawName.length());
					
					final float hAdjusted = odd ? botTextY : topTextY;
					// Names are centred under the marker's x.
					final float wAdjusted = s.position - textW / 2;
					
					canvas.drawText(s.drawName, wAdjusted, hAdjusted, aTextPaintName);
				}
				
				// "legt" die Zeile um
				odd = !odd;
			}
		}
		
		// Drawn after the labels so markers sit on top of the label backgrounds.
		if (aStationMarkerDrawable != null)
		{
			final int j = aStations.size();
			for (int i = 0; i < j; i++)
			{
				final StationInfo info = aStations.get(i);
				
				canvas.save();
				canvas.translate(info.position - aStationMarkerDrawable.getIntrinsicWidth() / 2, y - aStationMarkerDrawable.getIntrinsicHeight() / 2);
				canvas.clipRect(aStationMarkerDrawable.getBounds());
				aStationMarkerDrawable.draw(canvas);
				canvas.restore();
			}
		}
		
		// The train x uses the same minutes-times-pixels formula as the stations, with the current
		// time, then is clamped to the first and last station x.
		if (aDrawableTrainBG != null || aDrawableTrain != null)
		{
			final float x1 = padLeft + (horizontalFade * 2);
			final float x2 = w - padRight - (horizontalFade * 2) - aDotDrawable.getIntrinsicWidth();
			final float pos = aStations.size() > 0 ? aStations.get(0).position : x1;
			final float lastPos = aStations.size() > 0 ? aStations.get(aStations.size() - 1).position : x2;
			
			// With no stations, l is 0 and the clamp falls back to the inset bounds x1 and x2.
			final long l = aStations.size() > 0 ? aStations.get(0).approach : 0;
			
			final int xOffset = (int) (HORIZONTAL_FADE_STRENGTH * density) * 2;
			
			final long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
			int tmp = (int) (remoteNow - l);
			tmp = tmp / 60 * (int) (PIXEL_PER_MIN * density) + xOffset;
			
			int finalPos = (int) Math.max(pos, Math.min(lastPos, tmp));
			// A changed train position runs the scroll listener at once, which recentres and
			// stores the new aLastKnownPos.
			if (aLastKnownPos != finalPos)
			{
				if (aHelperListener != null)
				{
					aHelperListener.run();
				}
			}
			
			if (aDrawableTrainBG != null)
			{
				// Background is centred on the train x with its bottom edge on the centre line.
				final float bgX = finalPos - aDrawableTrainBG.getIntrinsicWidth() / 2;
				final float bgY = y - aDrawableTrainBG.getIntrinsicHeight();
				canvas.save();
				canvas.translate(bgX, bgY);
				aDrawableTrainBG.draw(canvas);
				canvas.restore();
			}
			
			if (aDrawableTrain != null)
			{
				final float faX = finalPos - aDrawableTrain.getIntrinsicWidth() / 2;
				// The train icon's top sits 4 dp below the background's top.
				final float faY = y - aDrawableTrainBG.getIntrinsicHeight() + 4 * density;
				canvas.save();
				canvas.translate(faX, faY);
				aDrawableTrain.draw(canvas);
				canvas.restore();
			}
		}
	}
	
	/**
	 * Each station with a label gets a hit box spanning its layout width left of the marker,
	 * widened by 5 dp on both sides, over the full view height; every box containing the touch
	 * point is handled.
	 */
	@Override
	protected void checkTouchPoint()
	{
		// Erstellt ein Rechteck für das jeweilige StationInfo-Objekt
		final Rect rect = new Rect();
		
		// Legt die Detektierung von Touch-Events um einige Pixel größer als die eigentliche Zeichenfläche
		final float touchAreaIncrease = 5f * getResources().getDisplayMetrics().density;
		
		final long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000L));
		
		for (final StationInfo info : aStations)
		{
			if (info.layout != null)
			{
				// 1- Erstelle ein Rechteck für das aktuelle StationInfo-Objekt (int) StationInfo-Objekt.layout.getWidth(),
				// ergänzt mit den Pixel-Angaben für die zusätzliche Detektionsfläche für Touch-Events.
				rect.set((int) (info.position - info.layout.getWidth() - touchAreaIncrease), 0, (int) (info.position + touchAreaIncrease), getHeight());
				
				// Setzt das aTouchPoint als int position fest und vergleich diese mit der errechneten Position rect.
				if (rect.contains((int) aTouchPoint.x, (int) aTouchPoint.y))
				{
					// Needs more than 300 s, five minutes, between now and the approach; nearer or
					// past stations do nothing.
					if (info.approach - 5 * 60 > remoteNow)
					{
						showAlarmRememberInfoPopup(info.id);
					}
				}
			}
		}
	}
	
	/**
	 * Left empty, so calculate selects no station.
	 */
	@Override
	protected void selectNextStation()
	{
	}
	
	/**
	 * Resetting the last position lets the first onDraw recentre; the listener also schedules its
	 * first recentre five seconds after attach.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		aLastKnownPos = Integer.MIN_VALUE;
		ViewParent parent = getParent();
		
		if (parent instanceof HorizontalScrollView)
		{
			aHelperListener = new OnHorizontalScrollViewHelperListener();
			((HorizontalScrollView) parent).setOnHorizontalScrollViewHelperListener(aHelperListener);
			postDelayed(aHelperListener, 5000);
		}
	}
	
	/**
	 * The listener is unregistered from the parent before super detaches it.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		if (aHelperListener != null)
		{
			final ViewParent parent = getParent();
			if (parent instanceof HorizontalScrollView)
			{
				((HorizontalScrollView) parent).setOnHorizontalScrollViewHelperListener(null);
			}
			// Stops the centring, which the next attach starts again with a new listener.
			removeCallbacks(aHelperListener);
			aHelperListener = null;
		}
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Jumps without animation so the train is centred: scrollTo = clamp(trainPos - parentWidth /
	 * 2, 0, width - parentWidth). Width 3000, parent 1000 and train 1400 give 900; a train at 200
	 * gives -300, clamped to 0.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if (aHelperListener != null)
		{
			final ViewParent parent = getParent();
			if (parent instanceof HorizontalScrollView)
			{
				aLastKnownPos = aHelperListener.trainPos();
				final int scrollTo = (int) Math.max(0, Math.min(getWidth() - ((HorizontalScrollView) parent).getWidth(), aLastKnownPos - ((HorizontalScrollView) parent).getWidth() / 2));
				((HorizontalScrollView) parent).scrollTo(scrollTo, 0);
			}
		}
	}
	
	/**
	 * Serves both as scroll callback and as the repeating recentre task posted on this view; every
	 * reschedule removes the pending copy first so only one stays queued.
	 */
	private class OnHorizontalScrollViewHelperListener implements HorizontalScrollView.OnHorizontalScrollViewHelperListener, Runnable
	{
		/**
		 * True while the user holds the scroll, which stops all automatic recentring.
		 */
		private boolean aThumbDown;
		
		OnHorizontalScrollViewHelperListener()
		{
		}
		
		// =============================================================================================================
		// OnHorizontalScrollViewHelperListener
		// =============================================================================================================
		
		@Override
		public void onScrollChanged(final int l, final int t, final int oldl, final int oldt)
		{
			// Alle 5 Sek eine Aktualisierung
			if (!aThumbDown)
			{
				removeCallbacks(this);
				postDelayed(this, 5000);
			}
		}
		
		@Override
		public void onThumbDown()
		{
			// Hänge an den Daumen
			aThumbDown = true;
			removeCallbacks(this);
		}
		
		@Override
		public void onThumbUp()
		{
			// Restarts the five-second countdown once the finger is released.
			aThumbDown = false;
			removeCallbacks(this);
			postDelayed(this, 5000);
		}
		
		// =============================================================================================================
		// Runnable
		// =============================================================================================================
		
		@Override
		public void run()
		{
			if (!aThumbDown)
			{
				final ViewParent parent = getParent();
				if (parent instanceof HorizontalScrollView)
				{
					aLastKnownPos = trainPos();
					final int scrollTo = (int) Math.max(0, Math.min(getWidth() - ((HorizontalScrollView) parent).getWidth(), aLastKnownPos - ((HorizontalScrollView) parent).getWidth() / 2));
					((HorizontalScrollView) parent).smoothScrollTo(scrollTo, 0);
				}
				removeCallbacks(this);
				postDelayed(this, 5000);
			}
		}
		
		/**
		 * Repeats onDraw's train position calculation so scrolling and drawing agree; any change
		 * to one must be copied to the other.
		 */
		private int trainPos()
		{
			final int w = InfoFlapViewHor_2017_04.this.getWidth();
			final int padLeft = InfoFlapViewHor_2017_04.this.getPaddingLeft();
			final int padRight = InfoFlapViewHor_2017_04.this.getPaddingRight();
			
			final float density = InfoFlapViewHor_2017_04.this.getResources().getDisplayMetrics().density;
			
			final float horizontalFade = HORIZONTAL_FADE_STRENGTH * density;
			
			float x1 = padLeft + (horizontalFade * 2);
			float x2 = w - padRight - (horizontalFade * 2) - InfoFlapViewHor_2017_04.this.aDotDrawable.getIntrinsicWidth();
			float pos = InfoFlapViewHor_2017_04.this.aStations.size() > 0 ? InfoFlapViewHor_2017_04.this.aStations.get(0).position : x1;
			float lastPos = InfoFlapViewHor_2017_04.this.aStations.size() > 0 ? InfoFlapViewHor_2017_04.this.aStations.get(InfoFlapViewHor_2017_04.this.aStations.size() - 1).position : x2;
			long l = InfoFlapViewHor_2017_04.this.aStations.size() > 0 ? InfoFlapViewHor_2017_04.this.aStations.get(0).approach : 0;
			int xOffset = (int) (HORIZONTAL_FADE_STRENGTH * density) * 2;
			long remoteNow = CalendarUtil.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
			int tmp = (int) (remoteNow - l);
			tmp = tmp / 60 * (int) (PIXEL_PER_MIN * density) + xOffset;
			return (int) Math.max(pos, Math.min(lastPos, tmp));
		}
	}
}

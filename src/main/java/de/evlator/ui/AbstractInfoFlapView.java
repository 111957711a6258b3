/*
 * An abstract custom View that builds a train's station timeline from the session's current
 * FlapInfo, leaving layout to subclasses through calculate and tap handling through
 * checkTouchPoint. While attached, it listens to two session observables: flap-info changes run
 * updateData, and alarm-item changes run checkAlarmIsSet. A background HandlerThread also forces a
 * redraw every 60 seconds. recalculate resets the computed spans, lets the subclass calculate,
 * revalidates the selected marker and the alarm, then requests layout. Sibling views named by XML
 * attributes are looked up lazily under the nearest ancestor whose id is drag_element and
 * refreshed from aStations, while alarm changes go through a yes/no dialog and WatchItemManager.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.data.FlapInfo;
import de.evlator.data.Station;
import de.evlator.model.ModificationResult;
import de.evlator.model.session.DJ;
import de.evlator.model.session.Session;
import de.evlator.model.session.WatchItemManager;
import de.evlator.player_library.util.Log;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.ui.utils.TypefaceCache;
import de.evlator.utils.Helper;

import java.util.ArrayList;

public abstract class AbstractInfoFlapView extends View
{

    protected static String TAG = AbstractInfoFlapView.class.getSimpleName();
    protected static final boolean ALARM_BUTTON_DRAWING_ENABLED = true;

    protected static int PIXEL_PER_MIN = 10;
    protected static int SPACE_BETWEEN_DOTS = 10;

    /**
     * Localized-string key for the alarm confirmation message; the delete-old key below is
     * appended only when another station already holds the alarm.
     */
    private static final String TEXT_PLACEHOLDER_ALARM_INFO = "PIT_NOTIFICATION_QUESTION";

    private static final String TEXT_PLACEHOLDER_ALARM_REMOVE_OLD = "PIT_NOTIFICATION_DELETE_OLD_INFO";


    /**
     * Bound to a background HandlerThread's looper; created on attach, and quit and set to null on
     * detach.
     */
    private Handler aHandler;

    /**
     * Self-rescheduling task that invalidates this view and posts itself again 60000 ms later on
     * the same handler.
     */
    private Runnable aRefresher;


    /**
     * Compared by reference in updateData, so only a different object from Session.sFlapInfo
     * triggers a recalculation; a mutated same object does not.
     */
    protected FlapInfo aFlapInfo;

    /**
     * Resource ids read from the InfoFlapView styleable; -1 means the attribute was absent, which
     * disables the matching lazy lookup.
     */
    protected int aStationInfoViewId = -1;
    protected int aInfoFlapHeaderViewId = -1;
    protected int aTrainNameViewId = -1;
    protected int aTrainCurrentStationViewId = -1;

    /**
     * Cached after the first successful findViewInParent; while still null, each update method
     * retries the lookup.
     */
    protected StationInfoView aStationInfo;
    protected InfoFlapHeader aInfoFlapHeader;
    protected TextView aTrainNameView;
    protected TextView aTrainCurrentStationView;

    /**
     * Not filled in this class; every search takes the first match in list order, so the "next
     * station" lookups only find the next one in time if entries are ordered by approach.
     */
    protected ArrayList<StationInfo> aStations = new ArrayList<>();

    protected DataSetObserver aFlapInfoObserver;
    protected DataSetObserver aAlarmItemObserver;

    protected Drawable aDotDrawable;
    protected Drawable aStationMarkerDrawable;
    protected Drawable aAlarmIcon;
    protected Drawable aTextBG;
    protected Drawable aTextArrow;
    protected TextPaint aTextPaintTime;

    /**
     * Reset to 0 by clearCalculated before each calculate call.
     */
    protected int aTimeSpanInSeconds;
    protected int aTimeSpanInPixel;

    /**
     * Station id of the selected marker, or -1 for none; recheckMarker resets it when the id no
     * longer appears in aStations.
     */
    protected int aSelectedStationMarker = -1;
    /**
     * Id from the first watch item, or -1; refreshed by checkAlarmIsSet and compared in
     * showAlarmRememberInfoPopup to decide between removing and adding.
     */
    protected int aAlarmEnabledStationMarker = -1;

    /**
     * Set on ACTION_DOWN; while null, performClick skips both checkTouchPoint and the click
     * listener and returns false.
     */
    protected PointF aTouchPoint;

    /**
     * Scratch objects held as fields so they can be reused instead of allocated on each use.
     */
    protected Rect aRect = new Rect();
    protected Rect aTmpRect = new Rect();
    protected Paint.FontMetrics aTmpFontMetrics = new Paint.FontMetrics();

    public AbstractInfoFlapView(Context context)
    {
        this(context, null);
    }

    public AbstractInfoFlapView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AbstractInfoFlapView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initialize(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AbstractInfoFlapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets up drawables, the time text paint and the sibling ids, then installs the click
     * listener. It calls selfInitialize last so overrides see every field of this class already
     * set.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        // Guarantees onDraw is called for this view.
        setWillNotDraw(false);

        aDotDrawable = getResources().getDrawable(R.drawable.ic_dot_grey_5dp);
        if (null != aDotDrawable) {
            aDotDrawable.setBounds(0, 0, aDotDrawable.getIntrinsicWidth(), aDotDrawable.getIntrinsicHeight());
        }
        // The selected state is added first because a StateListDrawable uses the first matching
        // entry, and EMPTY_STATE_SET matches any state; in the reverse order the selected image
        // could never appear.
        final StateListDrawable sld = new StateListDrawable();

        //noinspection deprecation
        sld.addState(SELECTED_STATE_SET, context.getResources().getDrawable(R.drawable.ic_station_marker_selected_18dp));
        //noinspection deprecation
        sld.addState(EMPTY_STATE_SET, context.getResources().getDrawable(R.drawable.ic_station_marker_grey_18dp));
        sld.setState(SELECTED_STATE_SET);
        // The last setState wins, so the marker starts in its unselected (grey) state.
        sld.setState(EMPTY_STATE_SET);
        aStationMarkerDrawable = sld;
        aStationMarkerDrawable.setBounds(0, 0, aStationMarkerDrawable.getIntrinsicWidth(), aStationMarkerDrawable.getIntrinsicHeight());

        final StateListDrawable alarmSld = new StateListDrawable();

        //noinspection deprecation
        alarmSld.addState(SELECTED_STATE_SET, context.getResources().getDrawable(R.drawable.ic_notifications_black_24dp));
        //noinspection deprecation
        alarmSld.addState(EMPTY_STATE_SET, context.getResources().getDrawable(R.drawable.ic_notifications_off_black_24dp));
        alarmSld.setState(SELECTED_STATE_SET);
        // As with the marker, the icon is left in the empty state, showing the notifications-off
        // image.
        alarmSld.setState(EMPTY_STATE_SET);
        aAlarmIcon = alarmSld;
        aAlarmIcon.setBounds(0, 0, aAlarmIcon.getIntrinsicWidth(), aAlarmIcon.getIntrinsicHeight());



        Resources r = getResources();
        //noinspection deprecation
        aTextBG = r.getDrawable(R.drawable.text_bg);
        // Anti-aliasing, linear text and subpixel flags keep scaled time labels smooth.
        aTextPaintTime = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        //noinspection deprecation
        aTextPaintTime.setColor(r.getColor(R.color.textColorPrimary));
        aTextPaintTime.setTextSize(r.getDimensionPixelSize(R.dimen.info_flap_view_text_size));
        aTextPaintTime.setTypeface(TypefaceCache.getAssetTypeface(context, "dboff03"));

        // Only the attributes actually present are visited through getIndexCount/getIndex, so any
        // id not given in XML keeps its -1 default.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoFlapView, defStyleAttr, defStyleRes);

        final int count = typedArray.getIndexCount();
        int attr;
        for (int i = 0; i < count; ++i) {
            attr = typedArray.getIndex(i);

            if (attr == R.styleable.InfoFlapView_stationInfoViewId) {
                aStationInfoViewId = typedArray.getResourceId(attr, -1);
            } else if (attr == R.styleable.InfoFlapView_infoFlapHeaderId) {
                aInfoFlapHeaderViewId = typedArray.getResourceId(attr, -1);
            } else if (attr == R.styleable.InfoFlapView_infoFlapTrainNameViewId) {
                aTrainNameViewId = typedArray.getResourceId(attr, -1);
            } else if (attr == R.styleable.InfoFlapView_infoFlapTrainCurrentStationViewId) {
                aTrainCurrentStationViewId = typedArray.getResourceId(attr, -1);
            }
        }

        // A TypedArray must be recycled once read so the framework can reuse it.
        typedArray.recycle();


        setClickable(true);

        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // By the time this runs, performClick has already called checkTouchPoint, so a
                // selection the subclass changed there is shown here.
                updateStationInfoView();
                updateTrainCurrentStationView();
            }
        });

        selfInitialize(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Hook called at the end of initialize.
     */
    protected void selfInitialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        // empty implementation, for override in sub classes
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Each observer is created once and reused across attach cycles; Android's Observable
        // throws if the same observer is registered twice, which is why detach unregisters both.
        if (null == aFlapInfoObserver) {
            aFlapInfoObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    updateData();
                }

                @Override
                public void onInvalidated()
                {
                    updateData();
                }
            };
        }
        Session.sFlapInfoObservable.registerObserver(aFlapInfoObserver);
        if (null == aAlarmItemObserver) {
            aAlarmItemObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    checkAlarmIsSet();
                }

                @Override
                public void onInvalidated()
                {
                    checkAlarmIsSet();
                }
            };
        }
        Session.sAlarmItemObservable.registerObserver(aAlarmItemObserver);

        // The handler thread is created on each attach and quit on detach.
        if (null == aHandler) {
            final HandlerThread t = new HandlerThread("InfoFlapThread");
            t.start();
            final Looper l = t.getLooper();
            // If no looper is returned, aHandler stays null and no periodic refresh is scheduled
            // for this attach.
            if (null != l) {
                aHandler = new Handler(l);
            }
        }

        if (null != aHandler) {
            final View v = this;
            // The runnable captures this handler rather than the field, so it keeps rescheduling
            // on its own thread until detach clears the queue.
            final Handler handler = aHandler;
            aRefresher = new Runnable()
            {
                @Override
                public void run()
                {
                    ViewCompat.postInvalidateOnAnimation(v);

                    handler.postDelayed(this, 60000);
                }
            };
            aHandler.postDelayed(aRefresher, 60000);
        }

        // Picks up whatever Session.sFlapInfo holds at attach time; nothing is recalculated if it
        // is the same object already held.
        updateData();
    }

    /**
     * Zeroes the derived span values so calculate starts from a clean state.
     */
    protected void clearCalculated()
    {
        aTimeSpanInSeconds = 0;
        aTimeSpanInPixel = 0;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregistering here pairs with the registration in onAttachedToWindow, so the next attach
        // can register the same observer objects again.
        if (null != aFlapInfoObserver) {
            Session.sFlapInfoObservable.unregisterObserver(aFlapInfoObserver);
        }
        if (null != aAlarmItemObserver) {
            Session.sAlarmItemObservable.unregisterObserver(aAlarmItemObserver);
        }

        if (null != aHandler) {
            // Passing null removes every pending callback, which stops the minute refresher until
            // the next attach, whose new thread takes over from this one.
            aHandler.removeCallbacksAndMessages(null);
            aHandler.getLooper().quit();
            aHandler = null;
        }

        // The superclass is called after cleanup, mirroring onAttachedToWindow, which calls it
        // first.
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking drops the pointer index bits, so only the action type is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                aTouchPoint = new PointF(event.getX(), event.getY());

                break;
            }
            default: {
                break;
            }
        }

        // The superclass does click detection and ends up calling performClick, where the stored
        // point is used.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick()
    {
        boolean r = false;
        // Clicks that never had an ACTION_DOWN (for example from accessibility) leave aTouchPoint
        // null and are ignored.
        if (null != aTouchPoint) {
            checkTouchPoint();

            r = super.performClick();
        }
        return r;
    }

    /**
     * Hook for subclasses to act on aTouchPoint before the click listener runs.
     */
    protected void checkTouchPoint()
    {
        // empty implementation, for override in sub classes
    }

    /**
     * Public entry point for the flap-info observer and for attach.
     */
    public void updateData()
    {
        if (aFlapInfo != Session.sFlapInfo) {
            aFlapInfo = Session.sFlapInfo;

            recalculate();
        }
    }

    protected abstract void calculate(int w, int h);

    /**
     * Steps run in order: clear, calculate at the current size (0x0 before the first layout), then
     * validate selection and alarm, since both read the aStations that calculate produces.
     */
    protected void recalculate()
    {
        clearCalculated();

        calculate(getWidth(), getHeight());

        recheckMarker();
        checkAlarmIsSet();

        requestLayout();
    }

    /**
     * Only the first watch item is considered. If its station is in the current flap info, the
     * item is saved again with that station's current approach; otherwise it is deleted. A redraw
     * is posted in every case so the alarm icon follows.
     */
    private void checkAlarmIsSet()
    {
        final int alarmIdOld = aAlarmEnabledStationMarker;

        final WatchItemManager.WatchItemNG[] items = WatchItemManager.getWatchItems();
        if (null != items && items.length > 0) {
            aAlarmEnabledStationMarker = items[0].getId();
        } else {
            aAlarmEnabledStationMarker = -1;
        }

        if (aAlarmEnabledStationMarker != -1 && null != aFlapInfo)
        {
            boolean isInList = false;
            // There is no break, so a station id listed more than once makes several setWatchItem
            // calls.
            for (final Station station : aFlapInfo.getStations()) {
                if (station.getId() == aAlarmEnabledStationMarker) {
                    if (WatchItemManager.setWatchItem(getContext(), aAlarmEnabledStationMarker, true, station.getApproach()) == ModificationResult.Failure) {
                        Log.e(this, "Error, Update Alarm item failed for Station with id: " + aAlarmEnabledStationMarker);

                    }
                    isInList = true;
                }
            }

            if (!isInList) {
                if (WatchItemManager.setWatchItem(getContext(), aAlarmEnabledStationMarker, false, -1L) == ModificationResult.Failure) {
                    Log.e(this, "Error, Deleting Alarm item failed for Station with id: " + aAlarmEnabledStationMarker);
                }
            }
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Runs only when nothing is selected. It picks the first station whose approach (in seconds)
     * is after now; for example, with now 1000 and approaches 900, 1200, 1500, it selects the 1200
     * entry. If every approach is past, the marker stays -1 but the views are still refreshed.
     */
    protected void selectNextStation()
    {
        if (aSelectedStationMarker != -1 || aStations.size() <= 0) {
            return;
        }

        final long time = System.currentTimeMillis() / 1000;
        for (final StationInfo si : aStations) {
            if (si.approach > time) {
                aSelectedStationMarker = si.id;
                break;
            }
        }

        updateStationInfoView();
        updateTrainCurrentStationView();
    }

    /**
     * Keeps a selection only while its id is still in aStations; otherwise clearMarker resets it.
     * Either way the sibling views are refreshed.
     */
    private void recheckMarker()
    {
        if (aSelectedStationMarker != -1) {
            if (aStations.size() > 0) {
                for (final StationInfo si : aStations) {
                    if (si.id == aSelectedStationMarker) {
                        updateStationInfoView();
                        updateTrainCurrentStationView();
                        return;
                    }
                }
            }

            clearMarker();
        }
    }

    private void clearMarker()
    {
        aSelectedStationMarker = -1;

        updateStationInfoView();
        updateTrainCurrentStationView();
    }

    /**
     * When nothing valid is selected, the info view gets -1L and 0 as its empty values.
     */
    protected void updateStationInfoView()
    {
        if (null == aStationInfo && aStationInfoViewId != -1) {
            aStationInfo = (StationInfoView) findViewInParent(aStationInfoViewId);
        }
        if (null != aStationInfo) {
            if (aSelectedStationMarker != -1 && aStations.size() > 0) {
                for (final StationInfo si : aStations) {
                    if (si.id == aSelectedStationMarker) {
                        aStationInfo.update(si.approach, si.delay);
                        return;
                    }
                }
            }

            aStationInfo.update(-1L, 0);
        }
    }

    protected void updateTrainNameView()
    {
        if (null == aTrainNameView && aTrainNameViewId != -1) {
            aTrainNameView = (TextView) findViewInParent(aTrainNameViewId);
        }
        if (null != aTrainNameView) {
            aTrainNameView.setText(null != aFlapInfo ? aFlapInfo.getFullTrainIdentificationString() : null);
            ViewCompat.postInvalidateOnAnimation(aTrainNameView);
        }
    }

    /**
     * Names are keyed by approach time, so two stations with the same approach collapse into one
     * entry, and the later one in list order wins.
     */
    protected void updateInfoFlapHeaderView()
    {
        if (null == aInfoFlapHeader && aInfoFlapHeaderViewId != -1) {
            aInfoFlapHeader = (InfoFlapHeader) findViewInParent(aInfoFlapHeaderViewId);
        }

        if (null != aInfoFlapHeader) {
            final ArrayMap<Long, String> names = new ArrayMap<>(aStations.size());
            if (aStations.size() > 0) {
                for (final StationInfo si : aStations) {
                    names.put(si.approach, si.name);
                }
            }
            aInfoFlapHeader.update(names);
        }
    }

    protected void updateTrainCurrentStationView()
    {
        if (null == aTrainCurrentStationView && aTrainCurrentStationViewId != -1) {
            aTrainCurrentStationView = (TextView) findViewInParent(aTrainCurrentStationViewId);
        }
        if (null != aTrainCurrentStationView) {
            final StringBuilder sb = new StringBuilder();
            // A selected id that is missing from aStations still prints the label, followed by an
            // empty name.
            if (aSelectedStationMarker >= 0 && aStations.size() > 0) {
                String name = "";
                for (final StationInfo si : aStations) {
                    if (si.id == aSelectedStationMarker) {
                        name = si.name;
                        break;
                    }
                }

                sb.append(Session.getLocalizedString(getContext(), "PIT_INFOFLAP_STATION")).append(": ").append(name);
            }

            aTrainCurrentStationView.setText(sb.toString());

            ViewCompat.postInvalidateOnAnimation(aTrainCurrentStationView);
        }
    }

    /**
     * Walks up the parent chain to the first ancestor whose id is drag_element and searches that
     * subtree. It returns null if no such ancestor exists or the id is -1.
     */
    @Nullable
    private View findViewInParent(int id)
    {
        View v = null;
        if (id != -1) {
            v = this;
            do {
                v = (View) v.getParent();
            } while (null != v && v.getId() != R.id.drag_element);

            if (null != v) {
                v = v.findViewById(id);
            }
        }
        return v;
    }

    /**
     * Announces the first station whose approach is at or after now. Each pass records a station
     * and stops once the recorded approach is >= now. With now 1000 and approaches 900, 1200,
     * 1500, it records 900, then 1200, then breaks. If every approach is past, the last station is
     * used.
     */
    public void callForAnnouncer(View v)
    {
        if (aStations.size() <= 0 || null == aFlapInfo) {
            return;
        }

        final long now = (System.currentTimeMillis() / 1000);

        long approach = -1;
        String name = null;
        int id = -1;
        String type = aFlapInfo.getType();
        String number = aFlapInfo.getNumber();
        for (final StationInfo si : aStations) {
            if (approach >= now) {
                break;
            }
            approach = si.approach;
            name = si.name;
            id = si.id;
        }

        // The announcement is made only when name, train type and number pass the validity check
        // and a station id was found.
        if (Helper.ensureValidString(name) && Helper.ensureValidString(type) && Helper.ensureValidString(number) && id >= 0) {
            DJ.callForAnnouncer(id, name, number, type, v);
        }
    }

    @Nullable
    public String getSelectedStationId()
    {
        // Returns the id only while the selected station still appears in aStations.
        if (aSelectedStationMarker >= 0 && aStations.size() > 0) {
            for (final StationInfo si : aStations) {
                if (si.id == aSelectedStationMarker) {
                    return String.valueOf(aSelectedStationMarker);
                }
            }
        }
        return null;
    }

    @Nullable
    public String getNextStationId()
    {
        if (aStations.size() <= 0) {
            return null;
        }

        final long now = (System.currentTimeMillis() / 1000);
        // Uses a strict later-than comparison, like selectNextStation, unlike the >= in
        // callForAnnouncer.
        for (final StationInfo si : aStations) {
            if (si.approach > now) {
                return String.valueOf(si.id);
            }
        }

        return null;
    }

    /**
     * Tapping the station that already holds the alarm removes it without asking. Any other
     * station gets a confirmation dialog first, which mentions that the old alarm will be replaced
     * when one exists.
     */
    protected void showAlarmRememberInfoPopup(int id)
    {
        if (id == -1) {
            Log.w(this, "showAlarmRememberInfoPopup(...), Bad id found");
            return;
        }

        if (aAlarmEnabledStationMarker == id) {
            setAlarmForStation(id, false);

            return;
        }

        // Set new alert
        final StringBuilder message = new StringBuilder(Session.getLocalizedString(getContext(), TEXT_PLACEHOLDER_ALARM_INFO));

        if (aAlarmEnabledStationMarker != -1) {
            message.append("\n").append(Session.getLocalizedString(getContext(), TEXT_PLACEHOLDER_ALARM_REMOVE_OLD));
        }

        final YesNoDialog.Builder b = new YesNoDialog.Builder(getContext());
        b.setMessage(message.toString());
        b.setPositiveButton(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setAlarmForStation(id, true);
            }
        });

        // Cancelling does nothing; no alarm changes.
        b.setNegativeButton(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        b.create().show();
    }

    /**
     * aAlarmEnabledStationMarker is not updated here; it changes the next time checkAlarmIsSet
     * runs.
     */
    protected void setAlarmForStation(int id, boolean addAlarm)
    {
        if (!addAlarm) {
            if (WatchItemManager.setWatchItem(getContext(), id, false, -1L) == ModificationResult.Failure) {
                Log.e(this, "Error deleting Alarm for Station with id: " + id);
            }
        } else {
            if (aAlarmEnabledStationMarker != id) {
                // When adding, the alarm on a different station is deleted first, since
                // checkAlarmIsSet only tracks a single alarm.
                if (aAlarmEnabledStationMarker != -1) {
                    if (WatchItemManager.setWatchItem(getContext(), aAlarmEnabledStationMarker, false, -1L) == ModificationResult.Failure) {
                        Log.e(this, "Error deleting Alarm for Station with id: " + aAlarmEnabledStationMarker);

                    }
                }
            }

            // With no flap info, nothing is added, even though a previous alarm may already have
            // been deleted above.
            if (null != aFlapInfo) {
                final Station station = aFlapInfo.getStationById(id);
                if (null != station) {
                    if (WatchItemManager.setWatchItem(getContext(), station.getId(), station.getApproach(), station.getName(), true) == ModificationResult.Failure) {
                        Log.e(this, "Error adding Alarm for Station with id: " + id);
                    }
                } else {
                    Log.e(this, "Error adding Alarm for Station with id: " + id + ", station not found");
                }
            }
        }
    }




    /**
     * Per-station data searched by the update methods; approach is in epoch seconds, matching the
     * currentTimeMillis()/1000 comparisons, and approach and delay are what StationInfoView.update
     * receives.
     */
    protected static class StationInfo
    {

        long approach;
        int delay;
        int track;
        int id;
        String name;
        String drawName;
        float textWidth;
        String time;
        StaticLayout layout;
        int position;

    }
}

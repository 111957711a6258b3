/*
 * Shows the next station and its time from a map of approach times, in seconds since the epoch, to
 * names. update swaps in a changed map; refresh picks the entry, writes the text and re-queues
 * itself a minute later on the main-thread handler, which stops on detach and restarts on attach.
 * The last shown time and name are cached so an unchanged pick skips the text update, and clear
 * resets that cache.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;
import de.evlator.utils.CalendarUtil;
import de.evlator.utils.Helper;

import java.util.Map;

/**
 * Ein benutzerspezifisches Layout, in welchem die Informationstafel einer Fahrplanzeige verwaltet wird
 */

public class InfoFlapHeader extends RelativeLayout {

	private TextView aNextStationView;
	private Handler aHandler;
	@NonNull
	private ArrayMap<Long,String> aStations;

	public InfoFlapHeader(Context context) {
		this(context, null);
	}

	public InfoFlapHeader(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public InfoFlapHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		aStations = new ArrayMap<>();
		initialize(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public InfoFlapHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		aStations = new ArrayMap<>();
		initialize(context);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
        aNextStationView = findViewById(R.id.text_next_station);

    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the minute tick again that a detach stopped.
		refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (aHandler != null) {
			aHandler.removeCallbacksAndMessages(null);
		}
		super.onDetachedFromWindow();
	}

	private void initialize(@NonNull Context ctx) {
		aHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				refresh();
			}
		};
	}

	public void update(@NonNull ArrayMap<Long,String> stations) {
		if (aNextStationView != null) {
			// ArrayMap.equals compares entries, so an equal map leaves display and tick alone;
			// before inflation has found the text view the map is not even stored.
			if (aStations.size() != stations.size() || !aStations.equals(stations)) {
				aStations = stations;
				clear();
				refresh();
			}
		}
	}

	private long aCurrApproach = -1;
	private String aCurrName;

	private void refresh() {
		if (aHandler != null) {
			// Pending ticks are removed first so update, attach and the tick itself never leave
			// two queued.
			aHandler.removeCallbacksAndMessages(null);
		}
		if (aNextStationView != null) {
			final int size = aStations.size();
			if (size > 0) {
				final long now = System.currentTimeMillis()/1000L;
				long approach = -1;
				String name = null;
				// first station not yet reached, otherwise the last one
				for (Map.Entry<Long,String> e : aStations.entrySet()) {
					if (approach >= now) {
						break;
					}
					approach = e.getKey();
					name = e.getValue();
				}
				if (aHandler != null) {
					// The tick is queued before the early return, so the pick is rechecked each
					// minute even when nothing changed.
					aHandler.sendEmptyMessageDelayed(0, 60 * 1000);
				}
				if (approach == aCurrApproach && Helper.equals(name, aCurrName)) {
					return;
				}
				aCurrApproach = approach;
				aCurrName = name;

				String text = null;
				if (approach > 0) {
					final StringBuilder sb = new StringBuilder();
					// The text is the name and a space when the name passes ensureValidString,
					// then the time from CalendarUtil, a space and the localized suffix.
					if (Helper.ensureValidString(name)) {
						sb.append(name).append(" ");
					}
					String postfix = Session.getLocalizedString(getContext(), "PIT_INFOFLAP_TIMESUFFIX");
					sb.append(CalendarUtil.formatTimeToHoursAndMin(approach)).append(" ").append(postfix);
					text = sb.toString();
				} else {
					// A time not above 0 shows no text and resets the cache, so the next pick is
					// redrawn.
					clear();
				}

                aNextStationView.setText(text);
			} else {
				clear();
				aNextStationView.setText(null);
			}

			ViewCompat.postInvalidateOnAnimation(aNextStationView);
		}
	}

	private void clear() {
		aCurrName = null; aCurrApproach = -1;
	}
}

/*
 * Puts the flap's views into a bare Robolectric activity and drives them by hand. Update calls and
 * the main looper's idleFor stand in for passing time, minute ticks and the ticker's animation.
 * Content-view swaps detach and reattach views, and synthetic touch events drag them. setUp fixes
 * the system clock before each test, so Flaps.now and the shown times repeat from run to run.
 * Flaps.draw returns the texts and positions a view draws, which the ticker tests compare.
 */
package de.evlator.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.R;
import de.evlator.data.FlapInfo;
import de.evlator.data.TickerMessage;
import de.evlator.model.session.WatchItemManager;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.HorizontalScrollView;
import de.evlator.ui.InfoFlapHeader;
import de.evlator.ui.InfoFlapViewHor_2017_04;
import de.evlator.ui.StationInfoView;
import de.evlator.ui.TickerView;

/**
 * The flap's own views on their own: the next stop's times and delay (StationInfoView), the header (InfoFlapHeader),
 * the timelines (AbstractInfoFlapView), the ticker (TickerView) and the layout that drags the flap (DragFrameLayout).
 */
@RunWith(RobolectricTestRunner.class)
public class FlapViewsTest
{
	/**
	 * A new plain activity is built in setUp for every test.
	 */
	private Activity aActivity;

	@Before
	public void setUp()
	{
		// A fixed wall clock keeps Flaps.now() and the HH:mm texts the same on every run.
		SystemClock.setCurrentTimeMillis(1700000000L * 1000);
		aActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String text(final int id)
	{
		return text(aActivity.getWindow().getDecorView(), id);
	}

	private static String text(final View root, final int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void stationInfoShowsDelayAndTimeToTheStopInWholeMinutesRoundedUp()
	{
		aActivity.setContentView(R.layout.container_info_flap);
		final StationInfoView info = aActivity.findViewById(R.id.station_info_view);
		final long now = Flaps.now();

		// Trace: 3601 s is 60 min 1 s, which rounds up to 61 min and reads 01 h 01 min; the 60 s
		// delay reads as 1.
		info.update(now + 3601, 60);
		assertEquals(Flaps.hhmm(now), text(R.id.text_time_current));
		assertEquals(Flaps.hhmm(now + 3601), text(R.id.text_time_approach));
		assertEquals("(1 PIT_SCHEDULE_DELAY)", text(R.id.text_time_approach_delay));
		assertEquals("01 h 01 min", text(R.id.text_time_until_stop));

		// 125 s rounds up to 3 min, and a 61 s delay rounds up to 2.
		info.update(now + 125, 61);
		assertEquals("(2 PIT_SCHEDULE_DELAY)", text(R.id.text_time_approach_delay));
		assertEquals("03 min", text(R.id.text_time_until_stop));

		// it keeps itself current every minute
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// One minute of looper time moves both the current time and the remaining time, which
		// drops from 03 to 02 min.
		assertEquals(Flaps.hhmm(now + 60), text(R.id.text_time_current));
		assertEquals("02 min", text(R.id.text_time_until_stop));

		// A stop already past shows '-', and a zero delay hides the delay text.
		info.update(now - 60, 0);
		assertEquals(View.GONE, aActivity.findViewById(R.id.text_time_approach_delay).getVisibility());
		assertEquals("-", text(R.id.text_time_until_stop));
		// An approach of -1 means no known time, so '-' is shown instead of a clock time.
		info.update(-1, 0);
		assertEquals("-", text(R.id.text_time_approach));
	}

	@Test
	public void stationInfoShowsADelaySetBeforeItWasAttached()
	{
		// Inflated without a parent, so update runs before the view is attached to any window.
		final View flap = LayoutInflater.from(aActivity).inflate(R.layout.container_info_flap, null);
		((StationInfoView) flap.findViewById(R.id.station_info_view)).update(Flaps.now() + 125, 61);
		aActivity.setContentView(flap);
		assertEquals("(2 PIT_SCHEDULE_DELAY)", text(R.id.text_time_approach_delay));
		assertEquals(View.VISIBLE, aActivity.findViewById(R.id.text_time_approach_delay).getVisibility());
	}

	@Test
	public void stationInfoAndHeaderStopTheirMinuteTickWhileDetachedAndGoOnOnceAttachedAgain()
	{
		aActivity.setContentView(R.layout.container_info_flap);
		final View flap = aActivity.findViewById(R.id.drag_element);
		final long now = Flaps.now();
		((StationInfoView) flap.findViewById(R.id.station_info_view)).update(now + 600, 0);
		// Arrival times as keys: Ulm in 30 s and Augsburg in 600 s.
		final ArrayMap<Long, String> stations = new ArrayMap<>();
		stations.put(now + 30, "Ulm");
		stations.put(now + 600, "Augsburg");
		((InfoFlapHeader) flap.findViewById(R.id.info_flap_header)).update(stations);
		assertTrue(text(R.id.text_next_station).startsWith("Ulm "));

		// Replacing the content view detaches the flap, and a minute on the looper then leaves its
		// texts as they were.
		aActivity.setContentView(new View(aActivity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(Flaps.hhmm(now), text(flap, R.id.text_time_current));
		assertTrue(text(flap, R.id.text_next_station).startsWith("Ulm "));

		// Reattaching refreshes at once: the time moves on a minute, and Ulm, 30 s ahead at the
		// start, is now past, so Augsburg is next.
		aActivity.setContentView(flap);
		assertEquals(Flaps.hhmm(now + 60), text(R.id.text_time_current));
		assertTrue(text(R.id.text_next_station).startsWith("Augsburg "));
		// The minute tick resumes after reattaching.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(Flaps.hhmm(now + 120), text(R.id.text_time_current));
	}

	@Test
	public void timelineEndsItsThreadWhenDetachedAndStartsANewOneOnceAttachedAgain() throws Exception
	{
		// Threads that were already alive are excluded, so only those of this test's timeline are
		// counted.
		final List<Thread> before = flapThreads(Collections.emptyList());
		aActivity.setContentView(R.layout.container_info_flap);
		final View flap = aActivity.findViewById(R.id.drag_element);
		final List<Thread> first = flapThreads(before);
		assertEquals(1, first.size());

		aActivity.setContentView(new View(aActivity));
		// join waits up to 5 s for the detached timeline's thread to end.
		first.get(0).join(5000);
		assertFalse(first.get(0).isAlive());

		aActivity.setContentView(flap);
		// Reattaching starts exactly one new thread, not one per attach so far.
		assertEquals(1, flapThreads(before).size());
	}

	/**
	 * The timelines' live threads but the given ones.
	 */
	private static List<Thread> flapThreads(final List<Thread> but)
	{
		// A snapshot of all live threads, filtered by the name the timeline gives its thread.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getName().equals("InfoFlapThread") && !but.contains(t)).collect(Collectors.toList());
	}

	@Test
	public void timelineKeepsAnAlarmStoredWhileThereIsNoFlapInfo()
	{
		aActivity.setContentView(R.layout.container_info_flap);
		// The alarm for id 7 is set while the flap has no FlapInfo, and it must still be kept.
		WatchItemManager.setWatchItem(aActivity, 7, Flaps.now() + 600, "Ulm", true);
		assertEquals(1, WatchItemManager.getWatchItems().length);
		WatchItemManager.setWatchItem(aActivity, 7L, false, -1L);
	}

	@Test
	public void timelineStopsCentringOnTheTrainWhenDetachedAndStartsAgainOnceAttached()
	{
		final HorizontalScrollView scroll = new HorizontalScrollView(aActivity, null);
		scroll.addView(new InfoFlapViewHor_2017_04(aActivity));
		aActivity.setContentView(scroll);
		// After 12 s of looper time a task is still scheduled, because centring keeps rescheduling
		// itself while attached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// nothing of the removed timeline is left on the main looper
		aActivity.setContentView(new View(aActivity));
		// idle runs all that is due now. A next scheduled time of ZERO then means nothing is left
		// in the queue at all.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

		// Reattaching schedules the centring again without any looper time passing.
		aActivity.setContentView(scroll);
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void tickerCentresItsTextBelowItsTopPadding() throws Exception
	{
		final TickerView ticker = new TickerView(aActivity);
		aActivity.setContentView(ticker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		// The message is visible for 60 s, long enough for every draw in this test.
		ticker.setTickerMessage(ticker("Hallo", Flaps.now() + 60));
		shadowOf(Looper.getMainLooper()).idle();
		Flaps.draw(ticker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The first draw starts the animation. After a second, the baseline y of the second draw
		// is taken as the reference.
		final float centred = Flaps.draw(ticker).ys.get(0);

		// the text area's middle moves down by half the top padding
		ticker.setPadding(0, 40, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Trace: 40 px of top padding moves the text area's middle down by 20 px, within 1 px.
		assertEquals(centred + 20, Flaps.draw(ticker).ys.get(0), 1);
	}

	@Test
	public void dragLayoutDragsATargetThatTakesNoTouchesItself()
	{
		// A target that takes no touches, dragged up 60 px from its top of 100, ends at 40 within
		// 2 px.
		final View target = dragTarget(false);
		drag(target, -60);
		assertEquals(40, target.getTop(), 2);
	}

	@Test
	public void dragLayoutKeepsTheWholeTargetOnScreenWithoutATouchHeight()
	{
		// A clickable target, dragged down by the layout's whole height, is clamped so that its
		// bottom meets the layout's bottom.
		final View target = dragTarget(true);
		final View drag = (View) target.getParent();
		drag(target, drag.getHeight());
		assertEquals(drag.getHeight() - target.getHeight(), target.getTop());
	}

	/**
	 * A target 100 px tall at 100 px from the top of a DragFrameLayout without touchRangeHeight, so that its whole
	 * height is the grab band. The layout sits in a frame, which hands it touches as a window does.
	 */
	private View dragTarget(final boolean takesTouches)
	{
		// The dragElementId attribute names the child to drag, which matches the id given to
		// target below.
		final DragFrameLayout drag = new DragFrameLayout(aActivity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.dragElementId, "@id/drag_element").build());
		final View target = new View(aActivity);
		target.setId(R.id.drag_element);
		target.setClickable(takesTouches);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
		lp.topMargin = 100;
		drag.addView(target, lp);
		final FrameLayout frame = new FrameLayout(aActivity);
		frame.addView(drag);
		aActivity.setContentView(frame);
		// Idling lets layout give the views their sizes and positions before touches read them.
		shadowOf(Looper.getMainLooper()).idle();
		return target;
	}

	/**
	 * Moves a finger from 10 px below the target's top by the given pixels, 5 px at a time, and lifts it.
	 */
	private static void drag(final View target, final int by)
	{
		// The target's parent is the DragFrameLayout and its grandparent the frame, which receives
		// the events as a window would pass them on.
		final ViewGroup drag = (ViewGroup) target.getParent().getParent();
		final long down = SystemClock.uptimeMillis();
		final float x = drag.getWidth() / 2f;
		final float y = target.getTop() + 10;
		final int step = by < 0 ? -5 : 5;
		// Trace for by = -60: d runs 0, -5 ... -60, giving one DOWN at d 0 and twelve MOVEs, with
		// event time growing 1 ms per pixel moved.
		for (int d = 0; Math.abs(d) <= Math.abs(by); d += step)
		{
			drag.dispatchTouchEvent(MotionEvent.obtain(down, down + Math.abs(d), d == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y + d, 0));
		}
		// The finger lifts 5 ms after the last move, at the final position.
		drag.dispatchTouchEvent(MotionEvent.obtain(down, down + Math.abs(by) + 5, MotionEvent.ACTION_UP, x, y + by, 0));
		// Runs work posted by the gesture before the test reads the target's top.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tickerScrollsItsMessageOnOneLineUntilVisibleUntil() throws Exception
	{
		final TickerView ticker = new TickerView(aActivity);
		aActivity.setContentView(ticker);
		shadowOf(Looper.getMainLooper()).idle();
		// With no message set, the ticker hides itself.
		assertEquals(View.GONE, ticker.getVisibility());

		// Surrounding spaces, CR LF, a tab and a double space, visible for 3 s.
		ticker.setTickerMessage(ticker(" Bitte\r\n\tzur\u00fcckbleiben  am Gleis ", Flaps.now() + 3));
		assertEquals(View.VISIBLE, ticker.getVisibility());
		Flaps.draw(ticker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final Flaps.Drawn drawn = Flaps.draw(ticker);
		// Each run of whitespace becomes one space and the ends are trimmed, leaving a single
		// line.
		assertEquals("Bitte zur\u00fcckbleiben am Gleis", drawn.texts.get(0));
		// from the right edge at 20 dp a second
		assertEquals(ticker.getWidth() - 20 * ticker.getResources().getDisplayMetrics().density, drawn.xs.get(0), 1);

		// 3 s in all reaches visibleUntil, and the next draw hides the view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Flaps.draw(ticker);
		assertEquals(View.GONE, ticker.getVisibility());

		ticker.setTickerMessage(ticker("Hallo", Flaps.now() + 60));
		assertEquals(View.VISIBLE, ticker.getVisibility());
		// A visibleUntil already past hides the ticker at once, and null does the same.
		ticker.setTickerMessage(ticker("Hallo", Flaps.now() - 1));
		assertEquals(View.GONE, ticker.getVisibility());
		ticker.setTickerMessage(ticker("Hallo", Flaps.now() + 60));
		ticker.setTickerMessage(null);
		assertEquals(View.GONE, ticker.getVisibility());
	}

	private static TickerMessage ticker(final String message, final long visibleUntil) throws Exception
	{
		// The message goes through FlapInfo's parsing, so it gets the same trimming and checks as
		// server data.
		return FlapInfo.fromJSONObject(new JSONObject().put("tickermessage",
				new JSONObject().put("message", message).put("visibleUntil", visibleUntil))).getTickerMessage();
	}
}

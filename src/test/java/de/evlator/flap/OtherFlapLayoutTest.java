/*
 * Tests the flap layout MainActivity takes when the ShadowOtherFlapLayout shadow in @Config makes
 * R.bool.useFlapInfoLayout_2017_04 read false. Each test starts at second 10 of the server's stop
 * cycle and mostly opens the flap by clicking the touch strip. Results are checked through
 * TextView texts, the flap's top edge, WebView URLs and the server's announcer requests, all
 * compared with what Flaps.served reports. The clock is moved on by idling the main looper in 30 s
 * steps, each followed by 500 ms of app running so timers and redraws are handled.
 */
package de.evlator.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.evlator.bahn_base.R;
import de.evlator.player_library.io.FileManager;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.InfoFlapView;
import de.evlator.ui.InfoFlapViewHor;
import de.evlator.ui.WebView;

/**
 * The info flap's jobs in its other layout (container_info_flap), which MainActivity takes when
 * R.bool.useFlapInfoLayout_2017_04 is false: a flap that opens from a touch strip at the bottom, with the timeline,
 * the next stop's times, the shortcuts and the announcement button. Every test starts the app at ten seconds
 * after a stop's arrival, so the next station is the server's delayed one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOtherFlapLayout.class)
public class OtherFlapLayoutTest extends AppOnTheTrain
{
	@Test
	public void flapShowsTrainNextStopTimesAndDelay() throws Exception
	{
		aHost = Flaps.start(10);
		// In portrait the timeline is an InfoFlapView; the "land" qualifier below gives
		// InfoFlapViewHor instead.
		assertNotNull(Apps.find(aHost, InfoFlapView.class));
		assertFlapTexts();
	}

	@Test
	@Config(qualifiers = "land")
	public void flapShowsTheSameInLandscape() throws Exception
	{
		aHost = Flaps.start(10);
		assertNotNull(Apps.find(aHost, InfoFlapViewHor.class));
		assertFlapTexts();
	}

	private void assertFlapTexts() throws Exception
	{
		// Checked before the flap is opened, so the next stop's name must already be laid out with
		// room on the first show.
		assertTrue("the next stop's name has room at first show", aHost.current().findViewById(R.id.text_next_station).getWidth() > 0);
		aHost.current().findViewById(R.id.drag_element_touch_area).performClick();
		aHost.runFor(1000);
		final JSONArray stations = Flaps.served().getJSONArray("stations");
		// At second 10 of the cycle, station 2 is the next stop, the delayed one.
		final JSONObject next = stations.getJSONObject(2);
		final String name = next.getString("name");
		final long approach = next.getLong("approach");
		// The train line is "RE 4711", then the first station, " - ", and station 5.
		assertEquals("RE 4711 " + stations.getJSONObject(0).getString("name") + " - " + stations.getJSONObject(5).getString("name"),
				text(R.id.text_train_name));
		assertEquals("Next stop:", text(R.id.text_header));
		assertEquals(header(next), text(R.id.text_next_station));
		assertEquals("Station: " + name, text(R.id.text_train_current_station));
		assertEquals(Flaps.hhmm(Flaps.now()), text(R.id.text_time_current));
		assertEquals(Flaps.hhmm(approach), text(R.id.text_time_approach));
		// The delay shows in whole minutes in brackets, three here.
		assertEquals("(3 min)", text(R.id.text_time_approach_delay));
		// Time until the stop shows as two zero-padded digits and " min".
		assertEquals("05 min", text(R.id.text_time_until_stop));
	}

	@Test
	public void headerMovesOnOnceTheNextStopsTimeHasPassed() throws Exception
	{
		aHost = Flaps.start(10);
		final long approach = Flaps.served().getJSONArray("stations").getJSONObject(2).getLong("approach");
		// once the train has left the last stop, the server's data stays the same until it leaves the next one
		runClockTo(approach - 200);
		final JSONArray stations = Flaps.served().getJSONArray("stations");
		// At 200 s before station 2's arrival the header names station 1, taken from the data
		// fetched at that time.
		assertEquals(header(stations.getJSONObject(1)), text(R.id.text_next_station));
		runClockTo(approach + 5);
		assertEquals(stations.toString(), Flaps.served().getJSONArray("stations").toString());
		// The server's stations are unchanged, yet the header has moved to station 2. The header
		// therefore moves on by the app's clock once a stop's time has passed, not by new data.
		assertEquals(header(stations.getJSONObject(2)), text(R.id.text_next_station));
	}

	private void runClockTo(final long second)
	{
		// Steps of 30 s may overshoot the target by up to 30 s, which the checks above allow for.
		while (Flaps.now() < second)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			aHost.runFor(500);
		}
	}

	private static String header(final JSONObject station) throws Exception
	{
		// Header format: name, arrival "HH:mm", then " h".
		return station.getString("name") + " " + Flaps.hhmm(station.getLong("approach")) + " h";
	}

	@Test
	public void touchStripOpensAndClosesTheFlapAndTheFlapCanBeDragged() throws Exception
	{
		aHost = Flaps.start(10);
		final View flap = aHost.current().findViewById(R.id.drag_element);
		final DragFrameLayout drag = (DragFrameLayout) flap.getParent();
		final int closed = flap.getTop();
		// Closed, the flap's top lies in the lower half of the drag layout.
		assertTrue(closed > drag.getHeight() / 2);

		flap.findViewById(R.id.drag_element_touch_area).performClick();
		aHost.runFor(1000);
		// A click on the strip opens the flap fully to top 0, and a second click returns it to the
		// closed top.
		assertEquals(0, flap.getTop());
		flap.findViewById(R.id.drag_element_touch_area).performClick();
		aHost.runFor(1000);
		assertEquals(closed, flap.getTop());

		// pull the strip up by 200 px, a finger's few pixels at a time
		final long down = SystemClock.uptimeMillis();
		final float x = drag.getWidth() / 2f;
		final float y = closed + 40;
		// Sends 41 events: DOWN at dy 0, then a MOVE every 5 px, each 1 ms later per pixel moved.
		for (int dy = 0; dy <= 200; dy += 5)
		{
			final int action = dy == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			drag.dispatchTouchEvent(MotionEvent.obtain(down, down + dy, action, x, y - dy, 0));
		}
		// UP 200 px above the start point; the flap's top must end within 20 px of closed - 200.
		drag.dispatchTouchEvent(MotionEvent.obtain(down, down + 205, MotionEvent.ACTION_UP, x, y - 200, 0));
		aHost.runFor(1000);
		// it follows the finger from where the drag took hold and stays where it was let go
		assertEquals(closed - 200, flap.getTop(), 20);
	}

	@Test
	public void nextConnectionsOpenForTheSelectedStation() throws Exception
	{
		aHost = Flaps.start(10);
		final View flap = aHost.current().findViewById(R.id.drag_element);
		flap.findViewById(R.id.drag_element_touch_area).performClick();
		aHost.runFor(1000);

		// Station 4, a station other than the next stop, so the selection visibly changes the
		// station text.
		final JSONObject station = Flaps.served().getJSONArray("stations").getJSONObject(4);
		final InfoFlapView timeline = Apps.find(aHost, InfoFlapView.class);
		final Flaps.Drawn drawn = Flaps.draw(timeline);
		final int at = drawn.indexOf(station.getString("name"));
		// Two pixels right of the text's start and two above its baseline, a point inside the
		// drawn name.
		final float x = drawn.xs.get(at) + 2;
		final float y = drawn.ys.get(at) - 2;
		final long down = SystemClock.uptimeMillis();
		timeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// DOWN and UP at the same point 50 ms apart form a tap on the timeline.
		timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		aHost.runFor(500);
		assertEquals("Station: " + station.getString("name"), text(R.id.text_train_current_station));

		flap.findViewById(R.id.text_next_connections).performClick();
		aHost.runFor(1000);
		// Next connections uses the selected station's id, not the next stop's.
		assertEquals(PortalServer.BASE_URL + "/portal/nextconnections.html?app=1&lang=en&stationId=" + station.getInt("id"),
				shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void soundButtonPlaysTheNextStationsAnnouncementFromTheServerOnceFetched() throws Exception
	{
		aHost = Flaps.start(10);
		final PortalServer server = PortalServer.start();
		final JSONObject next = Flaps.served().getJSONArray("stations").getJSONObject(2);
		// The announcement is cached in a "sounds" folder beside FileManager's root, named from
		// the station id, station name, train number and type.
		final File sound = new File(FileManager.getInstance().getRoot().getParentFile(),
				"sounds/s" + next.getInt("id") + "_" + next.getString("name") + "_4711_RE");
		// the device's player knows the sound as 2 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aHost.current(), Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(2000, 0));

		final View button = aHost.current().findViewById(R.id.btn_toggle_sound);
		button.performClick();
		// The button is activated while the sound plays, after it has been fetched.
		assertTrue(aHost.runUntil(button::isActivated, 10000));
		final List<Map<String, String>> requests = server.getAnnouncerRequests();
		assertEquals(1, requests.size());
		assertEquals(String.valueOf(next.getInt("id")), requests.get(0).get("stationID"));
		assertEquals(next.getString("name"), requests.get(0).get("stationName"));
		assertEquals("4711", requests.get(0).get("trainID"));
		assertEquals("RE", requests.get(0).get("trainType"));
		// The fetched announcement was written to the cache file.
		assertTrue(sound.length() > 0);

		// 2.5 s is past the 2 s duration given to the player, so playback has ended and the button
		// is no longer activated.
		aHost.runFor(2500);
		assertFalse(button.isActivated());

		// played again from the cache
		button.performClick();
		assertTrue(aHost.runUntil(button::isActivated, 10000));
		// The announcer count stays at one, so the second play came from the cached file.
		assertEquals(1, server.getAnnouncerRequests().size());
	}

	private String text(final int id)
	{
		// Reads from whichever activity is current, so ids must exist in that activity's layout.
		return ((TextView) aHost.current().findViewById(id)).getText().toString();
	}
}

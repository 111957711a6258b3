/*
 * Tests the bottom timeline-bar flap layout against PortalServer. Each test calls Flaps.start at a
 * chosen second of the server's stop cycle and sets aHost. It then reads the flap the server gave
 * for the app's last request through Flaps.served. That data is compared with texts captured by
 * Flaps.Drawn, with icon drawables, or with URLs loaded into the app's WebView. Flaps.pulse moves
 * the main looper on by a minute, and tests wait on the server's request counts or on the flap
 * view appearing or going.
 */
package de.evlator.flap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.data.FlapInfo;
import de.evlator.model.session.Session;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.DragFrameLayout;
import de.evlator.ui.HorizontalScrollView;
import de.evlator.ui.InfoFlapViewHor_2017_04;
import de.evlator.ui.TickerView;
import de.evlator.ui.WebView;

/**
 * The info flap's jobs in the layout the app is built with (R.bool.useFlapInfoLayout_2017_04: the timeline bar
 * at the bottom), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoFlapTest extends AppOnTheTrain
{
	@Test
	public void flapDrawsTheStationsWithTimesDelaysAndTracksCentredOnTheTrain() throws Exception
	{
		// two minutes after the train left the first station of the flap
		aHost = Flaps.start(125);
		final DragFrameLayout drag = Apps.find(aHost, DragFrameLayout.class);
		// The horizontal flap container sits inside the drag layout, which shows this layout is
		// the one MainActivity inflated.
		assertNotNull(drag.findViewById(R.id.container_info_flap_hor_2017_04));
		final InfoFlapViewHor_2017_04 view = Apps.find(aHost, InfoFlapViewHor_2017_04.class);
		// The cast to HorizontalScrollView further down relies on this parent check.
		assertTrue(view.getParent() instanceof HorizontalScrollView);

		final JSONArray stations = Flaps.served().getJSONArray("stations");
		final Flaps.Drawn drawn = Flaps.draw(view);
		for (int i = 0; i < stations.length(); i++)
		{
			final JSONObject s = stations.getJSONObject(i);
			final long approach = s.getLong("approach");
			final int delay = s.getInt("delay");
			assertTrue(drawn.indexOf(s.getString("name")) >= 0);
			// Expected piece: arrival time, then a space and the delayed time only if delay > 0,
			// then " Pl. " and the track. With approach 09:05 and delay 180 s this gives "09:05
			// 09:08 Pl. 3" for track 3. Matching on the joined texts allows the piece to be drawn
			// in several calls, and the failure message prints all drawn text.
			assertTrue(drawn.all(), drawn.all().contains(Flaps.hhmm(approach) + (delay > 0 ? " " + Flaps.hhmm(approach + delay) : "")
					+ " Pl. " + s.getInt("track")));
		}
		// Station 2 carries a 180 s delay, so the delayed branch of the format above is checked at
		// least once.
		assertEquals(180, stations.getJSONObject(2).getInt("delay"));

		// 50 dp a minute from the first station; drawing the train brings it to the scroll view's middle
		aHost.runFor(1000);
		// Train x is the centre of the first station's name plus the minutes since its arrival
		// times 50 dp in pixels. Three minutes at density 2 add 3 * 50 * 2 = 300 px.
		final float density = view.getResources().getDisplayMetrics().density;
		final JSONObject first = stations.getJSONObject(0);
		final float train = drawn.centres.get(drawn.indexOf(first.getString("name")))
				+ (Flaps.now() - first.getLong("approach")) / 60f * 50 * density;
		final HorizontalScrollView scroll = (HorizontalScrollView) view.getParent();
		// The visible middle is scrollX plus half the width, and the allowed error is 50 dp, one
		// minute of track.
		assertEquals(train, scroll.getScrollX() + scroll.getWidth() / 2f, 50 * density);
	}

	@Test
	public void pulseEveryMinuteFetchesTheFlapAndTheFlapFollows() throws Exception
	{
		// ten seconds before the train arrives; a minute after that the server's flap moves on by one stop
		aHost = Flaps.start(PortalServer.STOP_INTERVAL - 10);
		final PortalServer server = PortalServer.start();
		final InfoFlapViewHor_2017_04 view = Apps.find(aHost, InfoFlapViewHor_2017_04.class);
		// The first station of the current flap, which must have dropped out of the drawing once
		// the flap has moved on.
		final String left = Flaps.served().getJSONArray("stations").getJSONObject(0).getString("name");
		assertTrue(Flaps.draw(view).indexOf(left) >= 0);
		// Baseline, so that each pulse's wait counts only the requests it caused.
		final int requests = server.getRequestCount(PortalServer.PATH_INFO_FLAP);

		// Each pulse runs the clock on 60 s and waits for exactly one more flap request. Two
		// pulses carry the clock past the arrival and a further minute.
		Flaps.pulse(aHost, () -> server.getRequestCount(PortalServer.PATH_INFO_FLAP) == requests + 1);
		Flaps.pulse(aHost, () -> server.getRequestCount(PortalServer.PATH_INFO_FLAP) == requests + 2);
		// Checked after both pulses' trailing 500 ms, so no extra request slipped in.
		assertEquals(requests + 2, server.getRequestCount(PortalServer.PATH_INFO_FLAP));
		final JSONArray stations = Flaps.served().getJSONArray("stations");
		final Flaps.Drawn drawn = Flaps.draw(view);
		assertTrue(drawn.indexOf(left) < 0);
		// The newest response's last station is drawn, so the view redrew from the second pulse's
		// data.
		assertTrue(drawn.indexOf(stations.getJSONObject(stations.length() - 1).getString("name")) >= 0);
	}

	@Test
	public void pulseGoesOnAfterAFailedRequest() throws Exception
	{
		aHost = Flaps.start(125);
		// With the server stopped, the pulse's request fails, and the wait ends once the flap view
		// has left the hierarchy.
		PortalServer.stop();
		Flaps.pulse(aHost, () -> Apps.find(aHost, InfoFlapViewHor_2017_04.class) == null);
		// no flap without data
		assertNull(Apps.find(aHost, InfoFlapViewHor_2017_04.class));

		final PortalServer server = Apps.server();
		Flaps.pulse(aHost, () -> Apps.find(aHost, InfoFlapViewHor_2017_04.class) != null);
		// A count of one on the server from Apps.server() shows the pulse after the failure sent
		// exactly one flap request.
		assertEquals(1, server.getRequestCount(PortalServer.PATH_INFO_FLAP));
		assertNotNull(Apps.find(aHost, InfoFlapViewHor_2017_04.class));
	}

	@Test
	public void networkIconShowsTheStrongestSimCard() throws Exception
	{
		aHost = Flaps.start(125);
		// the server's cards: LTE at -67 and UMTS at -85
		final ImageView icon = aHost.current().findViewById(R.id.image_network_strength);
		// LTE at -67 is the stronger card. Its type gives green, and -67 lies in the -89..-60
		// band, so the level is 2.
		assertEquals(R.drawable.ic_network_strength_green_40dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(2, icon.getDrawable().getLevel());
	}

	@Test
	public void networkLevelFollowsTheSignalAndTheColourTheType() throws Exception
	{
		aHost = Flaps.start(125);
		final MainActivity main = (MainActivity) aHost.current();
		final ImageView icon = main.findViewById(R.id.image_network_strength);
		// Pairs of signal and expected level at each band edge: -120 gives 0, -119..-90 gives 1,
		// -89..-60 gives 2, -59..-30 gives 3, and -29 or more gives 4.
		final int[][] levels = {{-120, 0}, {-119, 1}, {-90, 1}, {-89, 2}, {-60, 2}, {-59, 3}, {-30, 3}, {-29, 4}};
		for (final int[] level : levels)
		{
			show(main, "[{\"sim\":1,\"signal\":" + level[0] + ",\"type\":\"umts\"}]");
			// A UMTS card keeps the yellow icon at every level; only the level changes.
			assertEquals(R.drawable.ic_network_strength_yellow_40dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(level[1], icon.getDrawable().getLevel());
		}
		show(main, "[{\"sim\":1,\"signal\":-50,\"type\":\"gsm\"}]");
		assertEquals(R.drawable.ic_network_strength_red_40dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// An empty card list keeps red and drops the level to 0.
		show(main, "[]");
		assertEquals(R.drawable.ic_network_strength_red_40dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(0, icon.getDrawable().getLevel());
		Session.sFlapInfo = null;
		main.showInfoFlap(false);
		// Without flap data, showInfoFlap(false) leaves the icon with no drawable.
		assertNull(icon.getDrawable());
	}

	/**
	 * The flap data with other SIM cards, as the activity is told of it.
	 */
	private static void show(final MainActivity main, final String cards) throws Exception
	{
		// Takes the last served flap, replaces its "cards" array, and parses it into the static
		// Session field before the activity is told to show it.
		Session.sFlapInfo = FlapInfo.fromJSONObject(Flaps.served().put("cards", new JSONArray(cards)));
		main.showInfoFlap(true);
	}

	@Test
	public void tickerScrollsTheServersMessage() throws Exception
	{
		aHost = Flaps.start(125);
		final TickerView ticker = Apps.find(aHost, TickerView.class);
		assertEquals(View.VISIBLE, ticker.getVisibility());
		final String message = Flaps.served().getJSONObject("tickermessage").getString("message");
		Flaps.draw(ticker);
		aHost.runFor(1000);
		final Flaps.Drawn before = Flaps.draw(ticker);
		assertEquals(message, before.texts.get(0));

		aHost.runFor(1000);
		// One more second at 40 dp a second must move the first text left by 40 dp, for example 80
		// px at density 2, within one pixel.
		final Flaps.Drawn after = Flaps.draw(ticker);
		assertEquals(message, after.texts.get(0));
		// right to left at its pitSpeed of 40 dp a second
		assertEquals(before.xs.get(0) - 40 * ticker.getResources().getDisplayMetrics().density, after.xs.get(0), 1);
	}

	@Test
	public void shortcutsOpenNextConnectionsForTheNextStationAndTheRouteMap() throws Exception
	{
		aHost = Flaps.start(125);
		final JSONArray stations = Flaps.served().getJSONArray("stations");
		String next = null;
		// Walking from last to first and overwriting leaves the earliest station in the list whose
		// arrival is still ahead. If stations 2 to 5 lie ahead, next is station 2's id.
		for (int i = stations.length() - 1; i >= 0; i--)
		{
			if (stations.getJSONObject(i).getLong("approach") > Flaps.now())
			{
				next = stations.getJSONObject(i).getString("id");
			}
		}

		aHost.current().findViewById(R.id.btn_travel_planer).performClick();
		aHost.runFor(1000);
		// The travel-planner shortcut must load next connections for exactly that station.
		assertEquals(PortalServer.BASE_URL + "/portal/nextconnections.html?app=1&lang=en&stationId=" + next,
				shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl());

		aHost.current().findViewById(R.id.btn_train_radar).performClick();
		aHost.runFor(1000);
		final String url = shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl();
		assertTrue(url, url.contains("/portal/routemap.html?"));
		// The train-radar shortcut loads the route map, not the next-connections page.
		assertFalse(url.contains("nextconnections"));
	}
}

package de.evlator.flap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.R;
import de.evlator.data.FlapInfo;
import de.evlator.data.TickerMessage;
import de.evlator.ui.StationInfoView;
import de.evlator.ui.TickerView;

/**
 * The flap's own views on their own: the next stop's times and delay (StationInfoView) and the ticker (TickerView).
 */
@RunWith(RobolectricTestRunner.class)
public class FlapViewsTest
{
	private Activity aActivity;

	@Before
	public void setUp()
	{
		SystemClock.setCurrentTimeMillis(1700000000L * 1000);
		aActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private String text(final int id)
	{
		return ((TextView) aActivity.findViewById(id)).getText().toString();
	}

	@Test
	public void stationInfoShowsDelayAndTimeToTheStopInWholeMinutesRoundedUp()
	{
		aActivity.setContentView(R.layout.container_info_flap);
		final StationInfoView info = aActivity.findViewById(R.id.station_info_view);
		final long now = Flaps.now();

		info.update(now + 3601, 60);
		assertEquals(Flaps.hhmm(now), text(R.id.text_time_current));
		assertEquals(Flaps.hhmm(now + 3601), text(R.id.text_time_approach));
		assertEquals("(1 PIT_SCHEDULE_DELAY)", text(R.id.text_time_approach_delay));
		assertEquals("01 h 01 min", text(R.id.text_time_until_stop));

		info.update(now + 125, 61);
		assertEquals("(2 PIT_SCHEDULE_DELAY)", text(R.id.text_time_approach_delay));
		assertEquals("03 min", text(R.id.text_time_until_stop));

		// it keeps itself current every minute
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(Flaps.hhmm(now + 60), text(R.id.text_time_current));
		assertEquals("02 min", text(R.id.text_time_until_stop));

		info.update(now - 60, 0);
		assertEquals(View.GONE, aActivity.findViewById(R.id.text_time_approach_delay).getVisibility());
		assertEquals("-", text(R.id.text_time_until_stop));
		info.update(-1, 0);
		assertEquals("-", text(R.id.text_time_approach));
	}

	@Test
	public void tickerScrollsItsMessageOnOneLineUntilVisibleUntil() throws Exception
	{
		final TickerView ticker = new TickerView(aActivity);
		aActivity.setContentView(ticker);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ticker.getVisibility());

		ticker.setTickerMessage(ticker(" Bitte\r\n\tzur\u00fcckbleiben  am Gleis ", Flaps.now() + 3));
		assertEquals(View.VISIBLE, ticker.getVisibility());
		Flaps.draw(ticker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		final Flaps.Drawn drawn = Flaps.draw(ticker);
		assertEquals("Bitte zur\u00fcckbleiben am Gleis", drawn.texts.get(0));
		// from the right edge at 20 dp a second
		assertEquals(ticker.getWidth() - 20 * ticker.getResources().getDisplayMetrics().density, drawn.xs.get(0), 1);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Flaps.draw(ticker);
		assertEquals(View.GONE, ticker.getVisibility());

		ticker.setTickerMessage(ticker("Hallo", Flaps.now() + 60));
		assertEquals(View.VISIBLE, ticker.getVisibility());
		ticker.setTickerMessage(ticker("Hallo", Flaps.now() - 1));
		assertEquals(View.GONE, ticker.getVisibility());
		ticker.setTickerMessage(ticker("Hallo", Flaps.now() + 60));
		ticker.setTickerMessage(null);
		assertEquals(View.GONE, ticker.getVisibility());
	}

	private static TickerMessage ticker(final String message, final long visibleUntil) throws Exception
	{
		return FlapInfo.fromJSONObject(new JSONObject().put("tickermessage",
				new JSONObject().put("message", message).put("visibleUntil", visibleUntil))).getTickerMessage();
	}
}

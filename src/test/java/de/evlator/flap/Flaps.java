package de.evlator.flap;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * Helpers of the info flap tests. The app's classes that read the wall clock run on the device's clock
 * (Robolectric's, see robolectric.properties of this package), so that a test can set it and run it on.
 */
final class Flaps
{
	private Flaps()
	{
	}

	/**
	 * Starts the app on a device whose clock stands at the given second of one of the server's 5-minute stop cycles
	 * (0 = a stop's arrival), on 15 January 2026 at 9:00 in Berlin.
	 */
	static AppHost start(final int secondOfCycle) throws IOException
	{
		SystemClock.setCurrentTimeMillis((1768464000L + secondOfCycle) * 1000);
		return Apps.startToMainScreen();
	}

	/**
	 * The app's clock in epoch seconds (the instrumented classes' System.currentTimeMillis).
	 */
	static long now()
	{
		return SystemClock.uptimeMillis() / 1000;
	}

	/**
	 * Runs the app's clock on by the pulse interval, then runs the app until the pulse has done what the condition
	 * waits for.
	 */
	static void pulse(final AppHost host, final BooleanSupplier done)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		host.runUntil(done, 10000);
		host.runFor(500);
	}

	/**
	 * The info flap the server gave on the app's last request for it.
	 */
	static JSONObject served() throws IOException, JSONException
	{
		final List<Map<String, String>> requests = PortalServer.start().getRequests(PortalServer.PATH_INFO_FLAP);
		return new JSONObject(PortalServer.buildInfoFlap(Long.parseLong(requests.get(requests.size() - 1).get(""))));
	}

	/**
	 * "HH:mm" of an epoch second on the device's clock face.
	 */
	static String hhmm(final long seconds)
	{
		return DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()));
	}

	/**
	 * The texts a view draws, in order, with their x positions.
	 */
	static Drawn draw(final View view)
	{
		final Drawn drawn = new Drawn(view);
		view.draw(drawn);
		return drawn;
	}

	static final class Drawn extends Canvas
	{
		final List<String> texts = new ArrayList<>();

		final List<Float> xs = new ArrayList<>();

		final List<Float> ys = new ArrayList<>();

		/** Where the middle of each text lands. */
		final List<Float> centres = new ArrayList<>();

		Drawn(final View view)
		{
			super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
		}

		/**
		 * All texts run together.
		 */
		String all()
		{
			return String.join("", texts);
		}

		/**
		 * The position of the first text that equals the given one.
		 */
		int indexOf(final String text)
		{
			return texts.indexOf(text);
		}

		private void add(final CharSequence text, final float x, final float y, final Paint paint)
		{
			texts.add(text.toString());
			xs.add(x);
			ys.add(y);
			centres.add(x + paint.measureText(text.toString()) / 2);
		}

		@Override
		public void drawText(final String text, final float x, final float y, final Paint paint)
		{
			add(text, x, y, paint);
		}

		@Override
		public void drawText(final String text, final int start, final int end, final float x, final float y, final Paint paint)
		{
			add(text.substring(start, end), x, y, paint);
		}

		@Override
		public void drawText(final CharSequence text, final int start, final int end, final float x, final float y, final Paint paint)
		{
			add(text.subSequence(start, end), x, y, paint);
		}

		@Override
		public void drawText(final char[] text, final int index, final int count, final float x, final float y, final Paint paint)
		{
			add(new String(text, index, count), x, y, paint);
		}

		@Override
		public void drawTextRun(final char[] text, final int index, final int count, final int contextIndex, final int contextCount,
				final float x, final float y, final boolean isRtl, final Paint paint)
		{
			add(new String(text, index, count), x, y, paint);
		}

		@Override
		public void drawTextRun(final CharSequence text, final int start, final int end, final int contextStart, final int contextEnd,
				final float x, final float y, final boolean isRtl, final Paint paint)
		{
			add(text.subSequence(start, end), x, y, paint);
		}
	}
}

package de.evlator.reminders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import de.evlator.bahn_base.R;
import de.evlator.stubs.host.AppHost;
import de.evlator.ui.dialog.YesNoDialog;

/**
 * What a user sees of the info flap's bells and how a finger taps them. The bells are found in the drawn flap by
 * their colour (placeholder art: the "off" bell is a grey disc, the "on" bell an amber one, both larger than the
 * grey dots of the line); the device is on the train's clock (Europe/Berlin).
 */
final class Bells
{
	static final int OFF = 0xFF9E9E9E;
	static final int ON = 0xFFFFC107;

	private static final int MIN_SIZE = 10;

	private Bells()
	{
	}

	/**
	 * The flap as drawn, as rows of pixels.
	 */
	private static int[][] draw(final View flap)
	{
		final Bitmap bitmap = Bitmap.createBitmap(flap.getWidth(), flap.getHeight(), Bitmap.Config.ARGB_8888);
		flap.draw(new Canvas(bitmap));
		final int[][] rows = new int[bitmap.getHeight()][bitmap.getWidth()];
		for (int y = 0; y < rows.length; y++)
		{
			bitmap.getPixels(rows[y], 0, rows[y].length, 0, y, rows[y].length, 1);
		}
		return rows;
	}

	/**
	 * Centres of the discs of a colour, left to right: columns with a run of it at least MIN_SIZE high, side by side.
	 */
	static List<Point> find(final View flap, final int color)
	{
		final int[][] b = draw(flap);
		final List<Point> found = new ArrayList<>();
		int first = -1;
		int top = 0;
		int high = 0;
		for (int x = 0; x <= b[0].length; x++)
		{
			int runTop = 0;
			int run = 0;
			for (int y = 0, n = 0; x < b[0].length && y < b.length; y++)
			{
				n = b[y][x] == color ? n + 1 : 0;
				if (n > run)
				{
					run = n;
					runTop = y + 1 - n;
				}
			}
			if (run >= MIN_SIZE)
			{
				first = first < 0 ? x : first;
				if (run > high)
				{
					high = run;
					top = runTop;
				}
			}
			else if (first >= 0)
			{
				found.add(new Point((first + x - 1) / 2, top + high / 2));
				first = -1;
				high = 0;
			}
		}
		return found;
	}

	static int colourAt(final View flap, final Point p)
	{
		return draw(flap)[p.y][p.x];
	}

	/**
	 * Taps the last station's bell and answers the question with yes; returns where the bell is.
	 */
	static Point watchLastStation(final AppHost host, final View flap)
	{
		final List<Point> bells = find(flap, OFF);
		final Point bell = bells.get(bells.size() - 1);
		tap(host, flap, bell);
		((YesNoDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.popupdialog_button_yes).performClick();
		host.runFor(300);
		return bell;
	}

	/**
	 * A finger down and up at a point of the flap.
	 */
	static void tap(final AppHost host, final View flap, final Point p)
	{
		final long t = SystemClock.uptimeMillis();
		final MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0);
		final MotionEvent up = MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, p.x, p.y, 0);
		flap.dispatchTouchEvent(down);
		flap.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		host.runFor(300);
	}
}

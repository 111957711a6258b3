package de.evlator.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.data.FlapInfo;
import de.evlator.data.Station;
import de.evlator.model.session.Session;
import de.evlator.stubs.server.PortalServer;
import de.evlator.ui.AbstractInfoFlapView;

/**
 * The start command (see README): starts the train's portal server stand-in and the app under Robolectric as
 * Android does, through the manifest's launcher, lets the splash run, prints what the main screen shows and saves
 * screenshots of the main screen and of the open drawer under target/screenshots. With the argument "other-wifi"
 * (README's start-other-wifi command) it starts the app without the server, as on another Wi-Fi, and prints and saves the
 * splash's wrong-Wi-Fi page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-xhdpi")
public class Launcher
{
	private static final String OTHER_WIFI = "other-wifi";

	public static void main(final String[] args)
	{
		// the test runs in Robolectric's class loader: the argument goes there as a system property
		System.setProperty(OTHER_WIFI, String.valueOf(args.length > 0 && OTHER_WIFI.equals(args[0])));
		final Result result = JUnitCore.runClasses(Launcher.class);
		for (final Failure failure : result.getFailures())
		{
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		final boolean otherWifi = Boolean.getBoolean(OTHER_WIFI);
		if (!otherWifi)
		{
			PortalServer.start();
		}
		final AppHost host = new AppHost();
		host.launch();
		System.out.println("started " + host.current().getClass().getName());
		final File dir = new File("target/screenshots");
		dir.mkdirs();
		if (otherWifi)
		{
			showWrongWifiPage(host, new File(dir, "wrongwlan.png"));
			return;
		}
		if (!host.runUntil(() -> host.current() instanceof MainActivity, 60000))
		{
			throw new IllegalStateException("the app stayed on " + host.current().getClass().getName());
		}
		final Activity main = host.current();
		host.runFor(3000);
		System.out.println("main screen " + main.getClass().getName());

		final WebView web = findWebView(main.getWindow().getDecorView());
		System.out.println("page loaded: " + (web == null ? "-" : AppHost.finishLoading(web)));

		final FlapInfo flap = Session.sFlapInfo;
		final View flapView = main.findViewById(R.id.info_flap_view);
		if (flap != null && flapView instanceof AbstractInfoFlapView)
		{
			System.out.println("info flap: " + flap.getFullTrainIdentificationString());
			final String next = ((AbstractInfoFlapView) flapView).getNextStationId();
			final Station station = next == null ? null : flap.getStationById(Integer.parseInt(next));
			System.out.println("next station: " + (station == null ? "-" : station.getName()));
		}

		final ExpandableListView menu = main.findViewById(R.id.drawer_menu);
		System.out.println("drawer:");
		for (int i = 0; menu != null && i < menu.getExpandableListAdapter().getGroupCount(); i++)
		{
			final View row = menu.getExpandableListAdapter().getGroupView(i, false, null, menu);
			System.out.println("  " + texts(row));
		}

		screenshot(main, new File(dir, "main.png"));
		main.findViewById(R.id.btn_toggle_nav_drawer).performClick();
		host.runFor(1500);
		screenshot(main, new File(dir, "drawer.png"));
		System.out.println("screenshots: " + dir.getAbsolutePath());
	}

	private static void showWrongWifiPage(final AppHost host, final File file) throws Exception
	{
		if (!host.runUntil(() -> findWebView(host.current().getWindow().getDecorView()) != null, 60000))
		{
			throw new IllegalStateException("no page on " + host.current().getClass().getName());
		}
		host.runFor(3000);
		System.out.println("in front: " + host.current().getClass().getName());
		System.out.println("page loaded: " + shadowOf(findWebView(host.current().getWindow().getDecorView())).getLastLoadedUrl());
		screenshot(host.current(), file);
		System.out.println("screenshot: " + file.getAbsolutePath());
	}

	private static WebView findWebView(final View view)
	{
		if (view instanceof WebView)
		{
			return (WebView) view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static String texts(final View view)
	{
		if (view instanceof TextView)
		{
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		final StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty())
				{
					sb.append(sb.length() > 0 ? " " : "").append(text);
				}
			}
		}
		return sb.toString();
	}

	private static void screenshot(final Activity activity, final File file) throws Exception
	{
		final View decor = activity.getWindow().getDecorView();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

package de.evlator.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for the part of Android that runs the app, on top of Robolectric: it starts the launcher activity
 * that the manifest names, runs the main looper while the app's background threads and the server do their work,
 * starts the activities that the app starts and ends those that it finishes, in the order Android does, and lets
 * a WebView finish loading the page it was given. Everything else that runs is the app's own code.
 */
public final class AppHost
{
	private static final long STEP_MILLIS = 50;

	private final List<ActivityController<? extends Activity>> aStack = new ArrayList<>();

	private final List<Intent> aOutside = new ArrayList<>();

	/**
	 * Starts the activity that answers MAIN/LAUNCHER for this package, as the home screen does.
	 */
	public Activity launch()
	{
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
		{
			throw new IllegalStateException("the manifest names no launcher activity");
		}
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		return start(main);
	}

	/**
	 * Starts an activity for an intent that names its class, as the activity manager does.
	 */
	public Activity start(final Intent intent)
	{
		final ActivityController<? extends Activity> top = aStack.isEmpty() ? null : aStack.get(aStack.size() - 1);
		if (top != null && !top.get().isFinishing())
		{
			top.pause();
		}
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
		aStack.add(controller);
		controller.setup();
		window(controller, true);
		if (top != null && !top.get().isFinishing())
		{
			window(top, false);
			top.stop();
		}
		return controller.get();
	}

	/**
	 * The activity in front, or null.
	 */
	public Activity current()
	{
		return aStack.isEmpty() ? null : aStack.get(aStack.size() - 1).get();
	}

	/**
	 * The intents that the app sent to other apps (a browser, a mail app, the Bluetooth settings), oldest first.
	 */
	public List<Intent> outside()
	{
		return aOutside;
	}

	/**
	 * Runs the app until the condition holds: the main looper in small steps of its clock, with real time in
	 * between for the app's own threads and the server. Started and finished activities are followed.
	 */
	public boolean runUntil(final BooleanSupplier condition, final long timeoutMillis)
	{
		final long end = System.nanoTime() + timeoutMillis * 1000000L;
		while (true)
		{
			step();
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (System.nanoTime() > end)
			{
				return false;
			}
		}
	}

	/**
	 * Runs the app for a span of its own clock.
	 */
	public void runFor(final long millis)
	{
		for (long done = 0; done < millis; done += STEP_MILLIS)
		{
			step();
		}
	}

	private void step()
	{
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
		// Robolectric hands out the newest start first; the activity manager takes them in order
		final List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			started.add(0, next);
		}
		for (final Intent intent : started)
		{
			next = intent;
			final android.content.ComponentName component = next.getComponent() != null ? next.getComponent() : resolve(next);
			if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			{
				start(new Intent(next).setComponent(component));
			}
			else
			{
				aOutside.add(next);
			}
		}
		endFinished();
	}

	/**
	 * Ends finished activities; when the one in front ends, the one below comes back.
	 */
	private void endFinished()
	{
		for (int i = aStack.size() - 1; i >= 0; i--)
		{
			final ActivityController<? extends Activity> controller = aStack.get(i);
			if (controller.get().isFinishing() && !controller.get().isDestroyed())
			{
				final boolean wasTop = i == aStack.size() - 1;
				window(controller.pause(), false);
				controller.stop().destroy();
				aStack.remove(i);
				if (wasTop && !aStack.isEmpty() && !aStack.get(aStack.size() - 1).get().isFinishing())
				{
					window(aStack.get(aStack.size() - 1).restart().resume(), true);
				}
			}
		}
	}

	/**
	 * The home key: the activity in front is paused and stopped, the app goes to the background.
	 */
	public void toBackground()
	{
		window(aStack.get(aStack.size() - 1).pause(), false).stop();
	}

	/**
	 * The app brought back from the background: the activity in front is restarted (which starts it) and resumed.
	 */
	public void toForeground()
	{
		window(aStack.get(aStack.size() - 1).restart().resume(), true);
	}

	/**
	 * Ends every activity, front first, as the system does when the app's task goes away.
	 */
	public void close()
	{
		for (int i = aStack.size() - 1; i >= 0; i--)
		{
			final ActivityController<? extends Activity> controller = aStack.remove(i);
			if (!controller.get().isDestroyed())
			{
				if (i == aStack.size())
				{
					window(controller.pause(), false);
				}
				controller.stop().destroy();
			}
		}
	}

	/**
	 * The window manager's part: a resumed activity's window becomes visible, a stopped one's goes.
	 */
	private static ActivityController<? extends Activity> window(final ActivityController<? extends Activity> controller, final boolean visible)
	{
		controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(visible ? View.VISIBLE : View.GONE);
		return controller;
	}

	/**
	 * Lets a WebView finish loading the URL it was last given, as its engine would: the client hears of the
	 * start and the end of the page.
	 */
	public static String finishLoading(final WebView view)
	{
		final String url = shadowOf(view).getLastLoadedUrl();
		final WebViewClient client = shadowOf(view).getWebViewClient();
		if (url != null && client != null)
		{
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
		}
		return url;
	}

	/**
	 * A link tapped in a page: the WebView asks its client first and loads the URL itself when the client does not
	 * take it.
	 */
	public static void tapLink(final WebView view, final String url)
	{
		final WebViewClient client = shadowOf(view).getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(view, url))
		{
			view.loadUrl(url);
		}
	}

	private static android.content.ComponentName resolve(final Intent intent)
	{
		final ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : new android.content.ComponentName(info.activityInfo.packageName, info.activityInfo.name);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(final Intent intent)
	{
		try
		{
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName(), true,
					RuntimeEnvironment.getApplication().getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

package de.evlator.mainscreen;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

import de.evlator.bahn_base.R;
import de.evlator.model.AnimatedExpandableListViewAdapter;
import de.evlator.stubs.host.AppHost;
import de.evlator.testing.Apps;
import de.evlator.ui.AnimatedExpandableListView;

/**
 * Test helpers: the drawer's list of the front activity, tapped as a user taps it.
 */
final class Drawer
{
	private Drawer()
	{
	}

	static AnimatedExpandableListView list(final AppHost host)
	{
		return host.current().findViewById(R.id.drawer_menu);
	}

	static AnimatedExpandableListViewAdapter adapter(final AppHost host)
	{
		return (AnimatedExpandableListViewAdapter) list(host).getExpandableListAdapter();
	}

	static List<String> labels(final AppHost host)
	{
		final List<String> labels = new ArrayList<>();
		for (final AnimatedExpandableListViewAdapter.GroupItem item : adapter(host).getData())
		{
			labels.add(item.item.getLabel());
		}
		return labels;
	}

	static int group(final AppHost host, final String label)
	{
		final int at = labels(host).indexOf(label);
		assertTrue("no drawer entry " + label + " in " + labels(host), at >= 0);
		return at;
	}

	/** The row of a group as the list draws it. */
	static View row(final AppHost host, final String label)
	{
		final AnimatedExpandableListView list = list(host);
		final int g = group(host, label);
		return adapter(host).getGroupView(g, list.isGroupExpanded(g), null, list);
	}

	/** A tap on a group's row, then the app runs a little. */
	static void tapGroup(final AppHost host, final String label)
	{
		tapGroup(host, label, 500);
	}

	static void tapGroup(final AppHost host, final String label, final long runMillis)
	{
		tap(host, ExpandableListView.getPackedPositionForGroup(group(host, label)), runMillis);
	}

	/** A tap on a child's row of an expanded group, then the app runs a little. */
	static void tapChild(final AppHost host, final String group, final String child)
	{
		final AnimatedExpandableListViewAdapter.GroupItem item = adapter(host).getGroup(group(host, group));
		for (int c = 0; c < item.items.size(); c++)
		{
			if (item.items.get(c).item.getLabel().equals(child))
			{
				tap(host, ExpandableListView.getPackedPositionForChild(group(host, group), c), 500);
				return;
			}
		}
		throw new AssertionError("no child " + child + " in " + group);
	}

	private static void tap(final AppHost host, final long packed, final long runMillis)
	{
		final AnimatedExpandableListView list = list(host);
		final int flat = list.getFlatListPosition(packed);
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
		host.runFor(runMillis);
	}

	/**
	 * Runs the app while the display draws its frames (the drawer slides as it is drawn).
	 */
	static void frames(final AppHost host, final long millis)
	{
		final View decor = host.current().getWindow().getDecorView();
		final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (long done = 0; done < millis; done += 100)
		{
			host.runFor(100);
			decor.draw(canvas);
		}
	}

	static WebView web(final AppHost host)
	{
		return Apps.find(host, WebView.class);
	}

	/** The URL the page's WebView was last given. */
	static String page(final AppHost host)
	{
		return org.robolectric.Shadows.shadowOf(web(host)).getLastLoadedUrl();
	}
}

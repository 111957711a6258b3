/*
 * Each test builds a plain Activity with the app theme, puts an AnimatedExpandableListView in it
 * and binds an adapter to that list, then feeds the adapter GroupItem lists made with group and
 * groups. The expansion test sets the adapter on the list and idles the main looper after each
 * expand or collapse so the animation finishes before the checks. The row tests call getGroupView
 * directly, passing an earlier row back in to check how a recycled row is set again.
 */
package de.evlator.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.R;
import de.evlator.data.BaseObject;
import de.evlator.model.AnimatedExpandableListViewAdapter.ChildItem;
import de.evlator.model.AnimatedExpandableListViewAdapter.GroupItem;
import de.evlator.ui.AnimatedExpandableListView;

/**
 * The drawer list's adapter: one group open at a time, and icons only when the server's entries all have one.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedExpandableListViewAdapterTest
{
	private AnimatedExpandableListView list;
	private AnimatedExpandableListViewAdapter adapter;

	@Before
	public void setUp()
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.AppTheme);
		list = new AnimatedExpandableListView(activity, null);
		activity.setContentView(list);
		adapter = new AnimatedExpandableListViewAdapter(activity, list);
	}

	@Test
	public void expandingAGroupClosesTheOneOpenBefore() throws Exception
	{
		adapter.setData(groups(group("A", null, 2), group("B", null, 1), group("C", null, 0)));
		list.setAdapter(adapter);
		// Idling runs all queued main-thread work, so the list is set up before any expand.
		shadowOf(Looper.getMainLooper()).idle();

		// -1 means no group has been expanded yet.
		assertEquals(-1, adapter.getLastExpandedGroupPosition());
		list.expandGroupWithAnimation(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isGroupExpanded(0));
		assertEquals(2, adapter.getChildrenCount(0));

		// Expanding B closes A, and B becomes the last expanded group.
		list.expandGroupWithAnimation(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isGroupExpanded(0));
		assertTrue(list.isGroupExpanded(1));
		assertEquals(1, adapter.getLastExpandedGroupPosition());

		// Collapsing does not reset the last expanded position.
		list.collapseGroupWithAnimation(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list.isGroupExpanded(1));
		assertEquals("collapsing keeps the last expanded group", 1, adapter.getLastExpandedGroupPosition());
	}

	@Test
	public void iconsShowOnlyWhenNoEntryAfterTheFirstIconLacksOne() throws Exception
	{
		// A header entry without an icon does not turn icons off.
		final GroupItem header = group("Emergency", null, 0);
		header.isHeader = true;
		assertIcons(true, header, group("Home", "home.png", 0), group("Info", "info.png", 0));
		// Icons go off when any entry after the first with an icon lacks one.
		assertIcons(false, group("Home", "home.png", 0), group("Info", null, 0));
		// A first entry without an icon also counts, so icons are off here as well.
		assertIcons(false, group("Home", null, 0), group("Info", "info.png", 0), group("Imprint", null, 0));
		assertIcons(false, group("Home", null, 0));
		// the app's own language group brings its own icon and flag
		final GroupItem language = group("Language", null, 0);
		language.item = new BaseObject("Language", null, "language");
		// The language group counts as having an icon even without an imagePath.
		assertIcons(true, group("Home", "home.png", 0), language, group("Imprint", "imprint.png", 0));
	}

	@Test
	public void aRecycledRowShowsAgainWhatItsNewGroupAndDataShow() throws Exception
	{
		// icons off, then on: the row gets its icon and arrow back
		adapter.setData(groups(group("Home", "home.png", 1), group("Info", null, 0)));
		// The row is first drawn while icons are off, then reused after new data where every entry
		// has one; the icon container and the arrow must both be shown again.
		View row = adapter.getGroupView(0, false, null, list);
		adapter.setData(groups(group("Home", "home.png", 1), group("Info", "info.png", 0)));
		row = adapter.getGroupView(0, false, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image2_container).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());

		// the Language row, used for an entry without icon and then for the Language group again
		final GroupItem language = group("Language", null, 0);
		language.item = new BaseObject("Language", null, "language");
		adapter.setData(groups(group("Wi-Fi", null, 0), group("Home", "home.png", 0), language));
		row = adapter.getGroupView(2, false, null, list);
		// The language row is reused for the Wi-Fi row, then reused again for the language group;
		// its icon must come back.
		row = adapter.getGroupView(2, false, adapter.getGroupView(0, false, row, list), list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image2).getVisibility());
	}

	private void assertIcons(final boolean shown, final GroupItem... groups)
	{
		adapter.setData(groups(groups));
		// The last row is checked; icons are a setting for the whole list, so any row would show
		// it.
		final View row = adapter.getGroupView(groups.length - 1, false, null, list);
		assertEquals(shown ? View.VISIBLE : View.GONE, row.findViewById(R.id.image2_container).getVisibility());
		assertEquals(shown ? View.GONE : View.VISIBLE, row.findViewById(R.id.no_icon_spacer).getVisibility());
	}

	/**
	 * Builds a page group; JSONObject.put with a null value removes the key, so a null imagePath
	 * leaves the entry without an icon.
	 */
	private static GroupItem group(final String label, final String imagePath, final int children) throws Exception
	{
		final GroupItem group = new GroupItem();
		group.item = BaseObject.fromJSONObject(new JSONObject().put("label", label).put("type", "page").put("imagePath", imagePath));
		for (int i = 0; i < children; i++)
		{
			final ChildItem child = new ChildItem();
			// Children are labelled with the group label and index, for A: A0 with path /A0, A1
			// with path /A1.
			child.item = new BaseObject(label + i, "/" + label + i, "page");
			group.addItem(child);
		}
		return group;
	}

	private static List<GroupItem> groups(final GroupItem... groups)
	{
		final List<GroupItem> list = new ArrayList<>();
		for (final GroupItem group : groups)
		{
			list.add(group);
		}
		return list;
	}
}

/*
 * Each test starts the app to its main screen; the menu tests then change static Session fields or
 * the current language set and call restart, which has the main activity rebuild itself and waits
 * for the new instance, so the drawer is built again from the changed session. The drawer is read
 * back through Drawer and the adapter's GroupItems, their labels, URLs, types and selection flags.
 * The other tests tap the drawer and press back to check which group stays open or selected and
 * what back closes first.
 */
package de.evlator.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.EmergencyCallFragment;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.data.LanguageSet;
import de.evlator.data.MainMenu;
import de.evlator.model.AnimatedExpandableListViewAdapter.GroupItem;
import de.evlator.model.session.Session;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;

/**
 * The rules under the drawer and the pages: how the menu is built from the session, what a tap on a group
 * without children closes, and what back takes first.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest
{
	private AppHost host;

	@After
	public void close()
	{
		host.close();
	}

	@Test
	public void theMenuIsBuiltFromTheSessionInItsOrder() throws Exception
	{
		host = Apps.startToMainScreen();
		// The emergency entry and internet URL are cleared, and a single English language set is
		// built from inline JSON with header, main-menu and footer entries.
		Session.sShowEmergencyCall = false;
		Session.sINetUrl = null;
		Session.sLanguageSets = new ArrayList<>(Arrays.asList(LanguageSet.fromJSONObject(new JSONObject("{menus:{"
				+ "header:[{label:Extra,type:extern,url:'http://example.org/x',alias:'/no'},{label:Start,type:startpage}],"
				+ "mainmenu:[{label:Group,type:page,alias:'/g',children:[{label:Child,type:extern,url:'http://example.org/c'}]},"
				+ "{label:Net,type:internet,alias:'http://example.org/net',url:'http://example.org/other'}],"
				+ "footer:[{label:Start2,type:startpage},{label:Foot,type:page,alias:'/f.html'}]}}"), "en")));
		restart();
		// The start-page header entry comes first, then the main menu, then the other header
		// entry, then the footer; the footer's second start page does not appear.
		assertEquals(Arrays.asList("Start", "Group", "Net", "Extra", "Foot"), Drawer.labels(host));
		// A start page maps to "/", a group with children to null, an internet entry to its alias,
		// an extern entry to its url rather than its alias, and a page to its alias.
		assertEquals(Arrays.asList("/", null, "http://example.org/net", "http://example.org/x", "/f.html"), urls());
		// A child's url is kept as given on its ChildItem.
		assertEquals("http://example.org/c", Drawer.adapter(host).getGroup(1).items.get(0).url);
		assertTrue("the start page is selected", Drawer.adapter(host).getGroup(0).isSelected);

		// logged in, the emergency entry comes first even when the app data has none; then the internet entry
		host.current().getSharedPreferences("preferences_login", Context.MODE_PRIVATE).edit().putBoolean("prop_has_login", true).commit();
		Session.sINetUrl = "http://example.org/hotspot";
		restart();
		assertEquals("emergencyCall", Drawer.adapter(host).getGroup(0).item.getType());
		assertEquals("internet", Drawer.adapter(host).getGroup(1).item.getType());
		assertEquals("http://example.org/hotspot", Drawer.adapter(host).getGroup(1).url);
		// The emergency and internet entries push the start page from first to third place.
		assertEquals("Start", Drawer.labels(host).get(2));
	}

	@Test
	public void theLanguageRowKeepsItsTitleWhenTheDrawerShowsNoIcons() throws Exception
	{
		host = Apps.startToMainScreen();
		// one main-menu entry without an icon turns all icons off, the flag with them
		Session.getCurrentLanguageSet(host.current()).getMenu().getMainMenus()
				.add(MainMenu.fromJSONObject(new JSONObject("{label:Extra,type:page,alias:'/x.html'}")));
		restart();
		final View row = Drawer.row(host, "Language");
		// With icons off the flag image is hidden and the plain title shows instead.
		assertEquals(View.GONE, row.findViewById(R.id.image3).getVisibility());
		final TextView title = row.findViewById(R.id.text);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("Language", title.getText().toString());
	}

	@Test
	public void aGroupWithoutChildrenClosesTheOpenGroupAndItsSelection() throws Exception
	{
		host = Apps.startToMainScreen();
		Drawer.tapGroup(host, "Service");
		Drawer.tapChild(host, "Service", "On-board bistro");
		final GroupItem service = Drawer.adapter(host).getGroup(Drawer.group(host, "Service"));
		// Tapping the child selects that child.
		assertTrue(service.items.get(0).isSelected);

		// A group without children collapses the open group and clears both its own and its
		// child's selection.
		Drawer.tapGroup(host, "Travel information");
		assertFalse(Drawer.list(host).isGroupExpanded(Drawer.group(host, "Service")));
		assertFalse(service.items.get(0).isSelected);
		assertFalse(service.isSelected);
		assertTrue(Drawer.adapter(host).getGroup(Drawer.group(host, "Travel information")).isSelected);
		// Home is not left selected, so only the tapped group is.
		assertFalse("only one group selected", Drawer.adapter(host).getGroup(Drawer.group(host, "Home")).isSelected);
	}

	@Test
	public void backClosesTheDrawerThenAnOpenScreenBeforeItGoesBackAPage() throws Exception
	{
		host = Apps.startToMainScreen();
		final MainActivity main = (MainActivity) host.current();
		Drawer.tapGroup(host, "Travel information");
		final String info = Drawer.page(host);

		final DrawerLayout layout = main.findViewById(R.id.drawer_layout);
		final View drawer = main.findViewById(R.id.drawer_navigation);
		// With the drawer open, the first back closes it and leaves the page as it was.
		main.findViewById(R.id.btn_toggle_nav_drawer).performClick();
		Drawer.frames(host, 1000);
		main.onBackPressed();
		Drawer.frames(host, 1000);
		assertFalse(layout.isDrawerOpen(drawer));
		assertEquals(info, Drawer.page(host));

		// With the emergency screen shown, back removes the fragment and shows the same page
		// again, whose URL is also the last recorded one.
		main.showEmergencyCallFragment();
		host.runFor(500);
		main.onBackPressed();
		host.runFor(500);
		assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.TAG));
		assertEquals("the page is shown again", info, Drawer.page(host));
		assertEquals(info, main.getLastUrl());
		// Only when nothing is left open does back go a page back, here to the start page.
		main.onBackPressed();
		host.runFor(500);
		assertEquals(PortalServer.BASE_URL + "/?app=1&lang=en", Drawer.page(host));
	}

	/**
	 * Restarts the main activity so it rebuilds its drawer from the session, waits up to 5000 ms
	 * for the new instance, then runs 500 ms more for it to settle.
	 */
	private void restart()
	{
		final MainActivity old = (MainActivity) host.current();
		old.restartActivity();
		assertTrue(host.runUntil(() -> host.current() != old && host.current() instanceof MainActivity, 5000));
		host.runFor(500);
	}

	/**
	 * Collects each group's URL in adapter order, null where a group has none.
	 */
	private List<String> urls()
	{
		final List<String> urls = new ArrayList<>();
		for (final GroupItem item : Drawer.adapter(host).getData())
		{
			urls.add(item.url);
		}
		return urls;
	}
}

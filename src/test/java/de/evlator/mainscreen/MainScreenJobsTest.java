/*
 * Each test starts the app up to its main screen with Apps.startToMainScreen, keeps the returned
 * AppHost in a field, and drives the screen through the Drawer helpers, which find the drawer
 * list, tap its rows and read the URL last loaded into the page's WebView. The tests move the app
 * forward with runFor, runUntil or Drawer.frames. An assertion made right after a tap with zero
 * run time sees an expand or collapse animation still running. Intents that leave the app, such as
 * browser, mail and home intents, are read back from host.outside() by position. The @After method
 * closes the host each test opened, so no app state carries over through the host.
 */
package de.evlator.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Application;
import de.evlator.bahn_base.app.EmergencyCallFragment;
import de.evlator.bahn_base.app.MainActivity;
import de.evlator.bahn_base.app.PlayerActivity;
import de.evlator.bahn_base.app.Tracker;
import de.evlator.model.AnimatedExpandableListViewAdapter;
import de.evlator.model.session.Session;
import de.evlator.player_library.io.FileManager;
import de.evlator.stubs.host.AppHost;
import de.evlator.stubs.server.PortalServer;
import de.evlator.testing.Apps;
import de.evlator.ui.AnimatedExpandableListView;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.dialog.NetworkDownDialog;
import de.evlator.ui.utils.GraphicUtils;

/**
 * The main screen's five jobs, each through the app started against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest
{
	/**
	 * The start page as the WebView receives it, with the app and English language parameters
	 * appended; Home, the third back press and the logo all lead back to exactly this URL.
	 */
	private static final String START = PortalServer.BASE_URL + "/?app=1&lang=en";

	private AppHost host;

	/**
	 * Runs after every test, also after a failed one, so a running app never outlives its test.
	 */
	@After
	public void close()
	{
		// The host stays null when startToMainScreen itself throws; calling close on it then would
		// raise a NullPointerException that hides the real failure.
		if (host != null)
		{
			host.close();
		}
	}

	@Test
	public void drawerShowsTheMenuInItsOrderAndOpensOneGroupAtATime() throws Exception
	{
		host = Apps.startToMainScreen();
		// The labels come from the adapter's GroupItems in adapter order, so this checks both the
		// texts and the order the server's menu gives them.
		assertEquals(Arrays.asList("Emergency call", "Go online", "Home", "Travel information", "Service", "Route map",
				"Transport association", "Wi-Fi access", "Language", "Imprint", "Privacy"), Drawer.labels(host));
		// icons come from the files downloaded with the app data
		final ScaleFitImageView icon = Drawer.row(host, "Travel information").findViewById(R.id.image2);
		// The icon's container is only visible when the drawer shows icons at all, so this also
		// checks that every entry brought one.
		assertEquals(View.VISIBLE, ((View) icon.getParent()).getVisibility());
		assertNotNull(icon.getDrawable());
		// Besides the drawable being set, the icon's file must exist where FileManager keeps the
		// icons fetched with the app data.
		assertTrue(FileManager.getIconFile("icons/menu_info.png").isFile());

		final DrawerLayout layout = host.current().findViewById(R.id.drawer_layout);
		final View drawer = host.current().findViewById(R.id.drawer_navigation);
		// The toggle button opens the drawer, but it only slides while frames are drawn, so
		// Drawer.frames runs 1000 ms in 100 ms steps and draws the window each step before the
		// drawer counts as open.
		host.current().findViewById(R.id.btn_toggle_nav_drawer).performClick();
		Drawer.frames(host, 1000);
		assertTrue(layout.isDrawerOpen(drawer));

		final AnimatedExpandableListView list = Drawer.list(host);
		final AnimatedExpandableListViewAdapter adapter = Drawer.adapter(host);
		// Positions are looked up before any tap; the menu is not rebuilt in this test, so they
		// stay valid throughout.
		final int service = Drawer.group(host, "Service");
		final int language = Drawer.group(host, "Language");
		// A run time of 0 makes the tap and stops there, so the next line sees Service halfway
		// through its expand animation, when the adapter reports one row in place of its children.
		Drawer.tapGroup(host, "Service", 0);
		assertEquals("while it grows, one row stands for the children", 1, adapter.getChildrenCount(service));
		// After 500 ms the animation is over and the two real children of Service are counted.
		host.runFor(500);
		assertTrue(list.isGroupExpanded(service));
		assertEquals(2, adapter.getChildrenCount(service));

		// Tapping another group first shrinks the open one; with no run time Service still reports
		// expanded.
		Drawer.tapGroup(host, "Language", 0);
		assertTrue("it shrinks before it closes", list.isGroupExpanded(service));
		host.runFor(500);
		assertTrue(list.isGroupExpanded(language));
		// Once the app has run, only Language is expanded: the adapter closes the previous group
		// when another opens.
		assertFalse("one group open at a time", list.isGroupExpanded(service));
		// The two-argument tapGroup runs 500 ms, enough for the collapse to finish before the
		// check.
		Drawer.tapGroup(host, "Language");
		assertFalse(list.isGroupExpanded(language));

		host.current().findViewById(R.id.btn_toggle_nav_drawer).performClick();
		Drawer.frames(host, 1000);
		assertFalse(layout.isDrawerOpen(drawer));
	}

	@Test
	public void entryTypesOpenTheirPagesTheBrowserOrTheEmergencyCall() throws Exception
	{
		host = Apps.startToMainScreen();
		// With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
		// activity can take, which is what makes the app fall back to its toast below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		Drawer.tapGroup(host, "Travel information");
		// A page entry loads its path from the portal server with app and lang parameters
		// appended.
		assertEquals(PortalServer.BASE_URL + "/portal/info.html?app=1&lang=en", Drawer.page(host));
		Drawer.tapGroup(host, "Transport association");
		// An extern entry also gets the app parameter but no language parameter.
		assertEquals(PortalServer.BASE_URL + "/portal/extern.html?app=1", Drawer.page(host));
		Drawer.tapGroup(host, "Home");
		assertEquals(START, Drawer.page(host));

		Drawer.tapGroup(host, "Go online");
		// No browser is registered yet, so the app shows its toast and sends nothing out.
		assertEquals("Es konnte kein Webbrowser gefunden werden.", ShadowToast.getTextOfLatestToast());
		assertTrue(host.outside().isEmpty());
		// Registers an activity for ACTION_VIEW in the default category with the http scheme, so
		// the next outward link resolves to it.
		final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		Drawer.tapGroup(host, "Wi-Fi access");
		// Exactly one intent goes out, carrying the plain URL with no query appended, and the
		// WebView stays on the start page.
		assertEquals(1, host.outside().size());
		assertEquals(PortalServer.BASE_URL + "/portal/hotsplots.html", host.outside().get(0).getDataString());
		assertEquals(START, Drawer.page(host));

		Drawer.tapGroup(host, "Emergency call");
		// The fragment is found by its tag; being visible means it was added and is shown, not
		// just created.
		final Fragment shown = ((FragmentActivity) host.current()).getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.TAG);
		assertTrue(shown != null && shown.isVisible());
	}

	@Test
	public void pagesAreKeptSoBackAndTheLogoReturn() throws Exception
	{
		host = Apps.startToMainScreen();
		final MainActivity main = (MainActivity) host.current();
		// Each page is finished before the next tap, so back can step through start page, travel
		// information and imprint in that order.
		AppHost.finishLoading(Drawer.web(host));
		Drawer.tapGroup(host, "Travel information");
		AppHost.finishLoading(Drawer.web(host));
		Drawer.tapGroup(host, "Imprint");
		AppHost.finishLoading(Drawer.web(host));

		// Each back press goes one page back; 500 ms lets the WebView take the earlier URL.
		main.onBackPressed();
		host.runFor(500);
		assertEquals(PortalServer.BASE_URL + "/portal/info.html?app=1&lang=en", Drawer.page(host));
		main.onBackPressed();
		host.runFor(500);
		assertEquals(START, Drawer.page(host));
		// On the first page, back keeps this same activity in front and sends a home intent out
		// instead of finishing.
		main.onBackPressed();
		host.runFor(500);
		assertSame("the first page stays", main, host.current());
		assertTrue(host.outside().get(host.outside().size() - 1).hasCategory(Intent.CATEGORY_HOME));

		// tap clicks the row's on-screen child view, so Service must be expanded first for its
		// children to have rows.
		Drawer.tapGroup(host, "Service");
		Drawer.tapChild(host, "Service", "On-board bistro");
		assertEquals(PortalServer.BASE_URL + "/portal/bistro.html?app=1&lang=en", Drawer.page(host));
		// The logo leads to the start page, collapses the open Service group and records the start
		// page as the last URL.
		main.findViewById(R.id.image_logo).performClick();
		host.runFor(500);
		assertEquals(START, Drawer.page(host));
		assertFalse(Drawer.list(host).isGroupExpanded(Drawer.group(host, "Service")));
		assertEquals(START, main.getLastUrl());
	}

	@Test
	public void linksInPagesGoWhereTheyBelong() throws Exception
	{
		host = Apps.startToMainScreen();
		final WebView web = Drawer.web(host);
		AppHost.finishLoading(web);

		// A link in the app's own scheme switches tracking off; the app then loads a javascript:
		// URL that calls the page's setTrackingStatus inside try/catch, so a page without that
		// function throws nothing.
		AppHost.tapLink(web, "pit://setTrackingStatus/0");
		host.runFor(200);
		assertFalse(Tracker.isTrackingEnabled());
		assertEquals("javascript:try{setTrackingStatus(false)}catch(error){}", Drawer.page(host));
		// No run time is given before the check, so the switch back on takes effect during the tap
		// itself.
		AppHost.tapLink(web, "pit://setTrackingStatus/1");
		assertTrue(Tracker.isTrackingEnabled());

		AppHost.tapLink(web, "mailto:service@example.org");
		host.runFor(100);
		AppHost.tapLink(web, PortalServer.BASE_URL + "/portal/fahrplan.pdf");
		host.runFor(200);
		// The mail link and the PDF link each leave the app as an intent with the link as its
		// data, in the order they were tapped.
		assertEquals("mailto:service@example.org", host.outside().get(0).getDataString());
		assertEquals(PortalServer.BASE_URL + "/portal/fahrplan.pdf", host.outside().get(1).getDataString());

		AppHost.tapLink(web, PortalServer.BASE_URL + "/portal/news.html");
		// A link to a portal page stays in the WebView and gets the app and language parameters
		// added.
		assertEquals(PortalServer.BASE_URL + "/portal/news.html?app=1&lang=en", Drawer.page(host));

		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; on it the app blanks the page and
		// shows its NetworkDownDialog, which is dismissed here so it does not cover the next step.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", Drawer.page(host));
		assertEquals("about:blank", Drawer.page(host));
		assertTrue(ShadowDialog.getLatestDialog() instanceof NetworkDownDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// A media link built from the server's HASH_PLAIN starts the player activity after the app
		// runs.
		AppHost.tapLink(web, "pitmedia://127.0.0.1:8080/" + PortalServer.HASH_PLAIN);
		host.runFor(500);
		assertTrue(host.current() instanceof PlayerActivity);
	}

	@Test
	public void theLanguageFlagSwitchesMenuLabelsAndPages() throws Exception
	{
		host = Apps.startToMainScreen();
		final MainActivity english = (MainActivity) host.current();
		// The app starts in English, so the English active flag is expected.
		assertFlag("en_active.png");

		Drawer.tapGroup(host, "Language");
		Drawer.tapChild(host, "Language", "Deutsch");
		// Choosing a language restarts the main activity; runUntil waits up to 5000 ms for a
		// different MainActivity instance, compared by identity with the old one.
		assertTrue(host.runUntil(() -> host.current() != english && host.current() instanceof MainActivity, 5000));
		// The extra 500 ms lets the new activity build its drawer and load its start page.
		host.runFor(500);
		assertEquals("de", Application.getLanguage(host.current()));
		assertEquals(Arrays.asList("Notruf", "Ins Internet", "Startseite", "Reiseinformationen", "Service", "Streckenkarte",
				"Verkehrsverbund", "WLAN-Zugang", "Sprache", "Impressum", "Datenschutz"), Drawer.labels(host));
		// The menu keeps its order with German labels, and the start page now carries lang=de.
		assertEquals(PortalServer.BASE_URL + "/?app=1&lang=de", Drawer.page(host));
		assertFlag("de_active.png");
	}

	/** The Language group's row shows the flag of the current language instead of its title. */
	private void assertFlag(final String flag)
	{
		// Checks the flag name the session gives for the current language before looking at the
		// row.
		assertEquals(flag, Session.getCurrentLanguageFlag(host.current()));
		final View row = Drawer.row(host, labelOfLanguageGroup());
		final ScaleFitImageView image = row.findViewById(R.id.image3);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		assertEquals(View.GONE, row.findViewById(R.id.text).getVisibility());
		// assertSame requires that the call, handed the row's drawable for this flag, returns that
		// same object, tying the row's image to the expected flag.
		assertSame(image.getDrawable(), GraphicUtils.getDrawableForLanguageMenu(host.current(), flag, image.getDrawable(), -1, -1));
	}

	/**
	 * Finds the group by its type, not its text, because its label changes with the language, for
	 * example Language and Sprache.
	 */
	private String labelOfLanguageGroup()
	{
		for (final AnimatedExpandableListViewAdapter.GroupItem item : Drawer.adapter(host).getData())
		{
			if ("language".equals(item.item.getType()))
			{
				return item.item.getLabel();
			}
		}
		throw new AssertionError("no language group");
	}
}

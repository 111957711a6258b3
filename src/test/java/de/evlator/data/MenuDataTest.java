/*
 * Tests how the app data's menu JSON is read into BaseObject entries, MainMenu groups, whole Menu
 * objects and a LanguageSet. Unreadable entries and children are dropped while the rest survive. A
 * malformed field or section makes the NoThrow variant return null for the whole object.
 * LanguageSet finds its start page from typed entries, and finalizeMe() translates labels through
 * the texts set on it and through Session.sTexts.
 */
package de.evlator.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evlator.model.session.Session;

/**
 * The app data's menus as the drawer reads them: entries, main menus with children, whole menus and the
 * language set with its start page and translated labels.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDataTest
{
	@Test
	public void entriesKeepWhatTheyCanAndDropWhatTheyCannotRead() throws Exception
	{
		// Type startpage forces both alias and url to "/", whatever the JSON gives.
		final BaseObject start = BaseObject.fromJSONObject(json("{label:S,type:startpage,alias:'/x',url:'http://u'}"));
		assertEquals("/", start.getAlias());
		assertEquals("/", start.getUrl());
		final BaseObject page = BaseObject.fromJSONObject(json("{label:P,type:extern,alias:'/a',url:'http://u',imagePath:'i.png'}"));
		assertEquals("http://u", page.getUrl());
		assertEquals("/a", page.getAlias());
		assertEquals("i.png", page.getImagePath());
		// An entry without a label cannot be read, and the NoThrow variant gives null instead of
		// throwing.
		assertNull("no label", BaseObject.fromJSONObjectNoThrow(json("{type:page}")));

		// The child {label:Bad} has no type and is dropped, so one child remains.
		final MainMenu group = MainMenu.fromJSONObject(json("{label:G,type:page,infoflap:true,children:[{label:C,type:page},{label:Bad}]}"));
		assertTrue(group.isInfoFlap());
		assertEquals("a child that cannot be read is left out", 1, group.getChildren().size());
		assertFalse(MainMenu.fromJSONObject(json("{label:G,type:page}")).isInfoFlap());
		// A non-boolean infoflap spoils the whole main menu, not just that flag.
		assertNull(MainMenu.fromJSONObjectNoThrow(json("{label:G,type:page,infoflap:'often'}")));

		// The header entry without a label is dropped (one header left); the language entry counts
		// among the main menus (two).
		final Menu menu = Menu.fromJSONObject(json("{header:[{label:H,type:startpage},{type:page}],mainmenu:[{label:M,type:page},{label:L,type:language}],"
				+ "footer:[{label:F,type:page}]}"));
		assertEquals(1, menu.getHeader().size());
		assertEquals(2, menu.getMainMenus().size());
		assertEquals(1, menu.getFooter().size());
		assertEquals("L", menu.getMenuEntryByType("language").getLabel());
		assertNull(menu.getMenuEntryByType("contact"));
		assertNull("a section that is no list spoils the menu", Menu.fromJSONObjectNoThrow(json("{header:{label:H,type:page}}")));
	}

	@Test
	public void aLanguageSetFindsItsStartPageAndTranslatesItsLabels() throws Exception
	{
		// Without an entry of a start-page type the start page is null, including for an empty
		// object.
		assertNull(LanguageSet.fromJSONObject(json("{menus:{mainmenu:[{label:M,type:page,alias:'/m'}]}}"), "en").getStartPage());
		assertNull(LanguageSet.fromJSONObject(json("{}"), "en").getStartPage());
		// A startpagev2 entry among the main menus also yields "/", ignoring its alias '/home',
		// and its label becomes the start page label.
		final LanguageSet inMain = LanguageSet.fromJSONObject(json("{menus:{header:[{label:H,type:page}],"
				+ "mainmenu:[{label:M,type:page},{label:Home,type:startpagev2,alias:'/home'}]}}"), "en");
		assertEquals("/", inMain.getStartPage());
		assertEquals("Home", inMain.getStartPageLabel());

		final LanguageSet set = LanguageSet.fromJSONObject(json("{menus:{mainmenu:[{label:PIT_A,type:page,children:[{label:PIT_B,type:page}]},"
				+ "{label:PIT_UNKNOWN,type:page}]}}"), "de");
		// The map is case-insensitive, so "pit_b" translates the label PIT_B.
		final TreeMap<String, String> texts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		texts.put("PIT_A", "A-de");
		texts.put("pit_b", "B-de");
		set.setTexts(texts);
		// Session.sTexts is the table that supplies the language entry's label below.
		Session.sTexts.put("Language", "Sprache");
		// finalizeMe() applies the translations to parents and children; a label with no
		// translation stays as the key.
		set.finalizeMe();
		assertEquals("A-de", set.getMenu().getMainMenus().get(0).getLabel());
		assertEquals("B-de", set.getMenu().getMainMenus().get(0).getChildren().get(0).getLabel());
		assertEquals("PIT_UNKNOWN", set.getMenu().getMainMenus().get(1).getLabel());

		// The language group is added after the two existing main menus, at index 2, and its label
		// "Language" is translated through Session.sTexts to "Sprache".
		set.setLanguageData(MainMenu.fromJSONObject(json("{label:Language,type:language}")));
		assertEquals("Sprache", set.getMenuEntryByType("language").getLabel());
		assertEquals("the language group comes after the main menus", 2, set.getMenu().getMainMenus().indexOf(set.getMenuEntryByType("language")));
		// A startpage entry in the header is found as well.
		assertEquals("/", LanguageSet.fromJSONObject(json("{menus:{header:[{label:S,type:startpage}]}}"), "de").getStartPage());
	}

	private static JSONObject json(final String text) throws Exception
	{
		return new JSONObject(text);
	}
}

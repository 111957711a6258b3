/*
 * The tests set Session.sLanguageSets directly to sets built by sets, store a language with
 * Application.setLanguageIfNeeded, and read what Session hands out for it: the language set, its
 * start page, a localized string and the flag. The flag test adds a language group to every set
 * first, because the flag comes from that group's active images.
 */
package de.evlator.model.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.bahn_base.app.Application;
import de.evlator.data.BaseObject;
import de.evlator.data.LanguageSet;
import de.evlator.data.MainMenu;
import de.evlator.data.MenuItemLanguage;

/**
 * Which language set the session hands out for the stored language, and the flag of that language.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionLanguageTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void theStoredLanguageThenEnglishThenTheFirstSet() throws Exception
	{
		// The stored de is found; an unknown it falls back to en, and without en the first set,
		// fr, is used.
		Session.sLanguageSets = sets("fr", "de", "en");
		Application.setLanguageIfNeeded(context, "de", false, false);
		assertEquals("de", Session.getCurrentLanguageSet(context).getLanguageCode());
		assertEquals("/", Session.getStartPage(context));
		Application.setLanguageIfNeeded(context, "it", false, false);
		assertEquals("en", Session.getCurrentLanguageSet(context).getLanguageCode());
		Session.sLanguageSets = sets("fr", "de");
		assertEquals("fr", Session.getCurrentLanguageSet(context).getLanguageCode());

		// With no sets at all, the set, start page and flag are null, and a localized string comes
		// back as its key.
		Session.sLanguageSets = new ArrayList<>();
		assertNull(Session.getCurrentLanguageSet(context));
		assertNull(Session.getStartPage(context));
		assertEquals("PIT_NOTRUF", Session.getLocalizedString(context, "PIT_NOTRUF"));
		assertNull(Session.getCurrentLanguageFlag(context));
	}

	@Test
	public void theFlagIsTheActiveImageOfTheCurrentLanguage() throws Exception
	{
		Session.sLanguageSets = sets("de", "en");
		// Without a language group there is no flag.
		assertNull("no language group, no flag", Session.getCurrentLanguageFlag(context));
		// Every set gets the same language group, so the result depends only on the stored
		// language.
		for (final LanguageSet set : Session.sLanguageSets)
		{
			final MainMenu language = MainMenu.fromJSONObject(new JSONObject("{label:Language,type:language}"));
			language.setChildren(new ArrayList<BaseObject>(Arrays.asList(
					new MenuItemLanguage("Deutsch", "DE", "language", "de_active.png", "de_inactive.png"),
					new MenuItemLanguage("English", "en", "language", "en_active.png", "en_inactive.png"))));
			set.setLanguageData(language);
		}
		Application.setLanguageIfNeeded(context, "de", false, false);
		assertEquals("de_active.png", Session.getCurrentLanguageFlag(context));
		Application.setLanguageIfNeeded(context, "en", false, false);
		assertEquals("en_active.png", Session.getCurrentLanguageFlag(context));
	}

	private static ArrayList<LanguageSet> sets(final String... codes) throws Exception
	{
		final ArrayList<LanguageSet> sets = new ArrayList<>();
		for (final String code : codes)
		{
			// The language code is given apart from the JSON; each set holds only a start-page
			// header entry.
			sets.add(LanguageSet.fromJSONObject(new JSONObject("{menus:{header:[{label:Home,type:startpage}]}}"), code));
		}
		return sets;
	}
}

/*
 * Checks how Application keeps its language in the private preferences "preferences_application"
 * under "prop_language". With a German device, the first start stores "de". A later call with the
 * last argument true leaves it unchanged, a call with false replaces it, and a code in a different
 * case is stored in lower case.
 */
package de.evlator.bahn_base.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's language: the device's at the first start, kept across starts, replaced by the user's choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	@Test
	@Config(qualifiers = "de")
	public void deviceLanguageFirstThenUsersChoice()
	{
		final Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("stored at the first start", "de", stored(ctx));

		Application.setLanguageIfNeeded(ctx, "en", false, true);
		assertEquals("another start keeps it", "de", Application.getLanguage(ctx));
		Application.setLanguageIfNeeded(ctx, "en", false, false);
		assertEquals("en", Application.getLanguage(ctx));
		// "EN" ends up stored as "en", so codes differing only in case count as the same language.
		Application.setLanguageIfNeeded(ctx, "EN", false, false);
		assertEquals("same language in other case", "en", Application.getLanguage(ctx));
	}

	private static String stored(final Context ctx)
	{
		return ctx.getSharedPreferences("preferences_application", Context.MODE_PRIVATE).getString("prop_language", null);
	}
}

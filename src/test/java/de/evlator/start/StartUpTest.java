/*
 * Seeds the app's shared preferences with the language "de", then launches the app to its main
 * screen through Apps and checks that the start page URL carries lang=de and that the drawer holds
 * the German menu entries.
 */
package de.evlator.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.evlator.stubs.host.AppHost;
import de.evlator.testing.Apps;

/**
 * Job 1: launcher, splash, main screen with the server's menu and start page in the stored language.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
	private AppHost aHost;

	@After
	public void tearDown()
	{
		aHost.close();
	}

	@Test
	public void startsToMainScreenInStoredLanguage() throws Exception
	{
		// Written with commit, which writes at once, so the stored language is in place before
		// startToMainScreen runs; it must come before the launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferences_application", Context.MODE_PRIVATE).edit()
				.putString("prop_language", "de").commit();

		aHost = Apps.startToMainScreen();

		assertEquals("http://127.0.0.1:8080/?app=1&lang=de", shadowOf(Apps.find(aHost, WebView.class)).getLastLoadedUrl());
		final List<String> drawer = MainScreen.drawer(aHost.current());
		assertTrue(drawer.toString(), drawer.contains("Reiseinformationen"));
		assertTrue(drawer.toString(), drawer.contains("Impressum"));
	}
}

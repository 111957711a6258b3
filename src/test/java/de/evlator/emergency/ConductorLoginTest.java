/*
 * Drives the app from its main screen through the imprint page's login button and login form,
 * using Screens for drawer taps and form input. The tests check what a failed and a successful
 * conductor login leave behind: the error toast, the stored login flag, a single emergency-call
 * drawer entry and the alarm-button screen in front. Each test starts its own AppHost, and the
 * @After method closes it, so no app state carries over from one test to the next.
 */
package de.evlator.emergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Application;
import de.evlator.bahn_base.app.LoginFragment;
import de.evlator.stubs.host.AppHost;
import de.evlator.testing.Apps;

/**
 * Conductor login from the imprint page (LoginFragment, WebViewFragment's login button, MainActivity's menu).
 */
@RunWith(RobolectricTestRunner.class)
public class ConductorLoginTest
{
	/**
	 * Text of the toast that a rejected login shows, compared with ShadowToast's latest toast.
	 */
	private static final String LOGIN_ERROR = "User name or password is wrong.";

	/**
	 * Set by each test. It stays null if a test fails before the app starts, hence the null check
	 * on teardown.
	 */
	private AppHost host;

	@After
	public void tearDown()
	{
		if (host != null)
		{
			host.close();
		}
	}

	@Test
	public void imprintLoginStoresItAddsEmergencyEntryAndOpensAlarmButtonScreen() throws Exception
	{
		host = Apps.startToMainScreen();
		// Before any login the button is hidden on the main screen; Screens.tapImprintLogin
		// asserts that it is visible on the imprint page.
		assertEquals(View.GONE, host.current().findViewById(R.id.btn_ble_login).getVisibility());
		Screens.tapImprintLogin(host);

		// A wrong password must leave the app logged out as well as show the error toast.
		Screens.login(host, Screens.USER, "wrong");
		assertEquals(LOGIN_ERROR, ShadowToast.getTextOfLatestToast());
		assertFalse(Application.isLoggedIn(host.current()));

		Screens.login(host, Screens.USER, Screens.PASSWORD);
		// A successful login is kept as a boolean in the login preferences, which the app reads
		// back on later starts.
		assertTrue(host.current().getSharedPreferences(LoginFragment.PREFERENCES_LOGIN, Context.MODE_PRIVATE)
				.getBoolean(LoginFragment.PROP_HAS_LOGIN, false));
		// Exactly one entry, neither missing nor added twice.
		assertEquals(1, Screens.countDrawer(host, "Emergency call"));
		assertNotNull(Screens.alarmButtonScreen(host));
	}

	@Test
	public void userNameIgnoresCaseAndSpacesPasswordDoesNotAndSendKeySubmits() throws Exception
	{
		host = Apps.startToMainScreen();
		Screens.tapImprintLogin(host);
		// The password is compared case-sensitively, so the right password in lower case is
		// rejected.
		Screens.login(host, Screens.USER, Screens.PASSWORD.toLowerCase());
		assertEquals(LOGIN_ERROR, ShadowToast.getTextOfLatestToast());

		// Cleared so that the null check below proves the second attempt raised no toast at all.
		ShadowToast.reset();
		final View form = Screens.main(host).getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
		((EditText) form.findViewById(R.id.abc_edittext_1)).setText("  your_username ");
		final EditText password = form.findViewById(R.id.abc_edittext_2);
		password.setText(Screens.PASSWORD);
		// The keyboard's send action on the password field submits the form just as the login
		// button does.
		password.onEditorAction(EditorInfo.IME_ACTION_SEND);
		host.runFor(500);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(Application.isLoggedIn(host.current()));
		assertNotNull(Screens.alarmButtonScreen(host));
	}

	@Test
	public void loginButtonOnlyOnImprintPagesAndOnceLoggedInLeadsStraightToAlarmButtonScreen() throws Exception
	{
		host = Apps.startToMainScreen();
		// Logs in first; the Privacy page is no imprint page, so the login button must stay hidden
		// there.
		Screens.openAlarmButtonScreen(host);
		Screens.tapDrawer(host, "Privacy");
		assertEquals(View.GONE, host.current().findViewById(R.id.btn_ble_login).getVisibility());

		// Once logged in, the imprint login button skips the form and opens the alarm-button
		// screen directly.
		Screens.tapImprintLogin(host);
		assertNotNull(Screens.alarmButtonScreen(host));
	}
}

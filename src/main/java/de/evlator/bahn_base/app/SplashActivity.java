/*
 * Holds the splash screen until two things are done: a two-second timer, and a chain of session
 * requests. The chain runs environment check, app data, translations and language switcher one
 * after another, each started from the previous one's success callback. Each completed step sets
 * one bit in aFlags, and whichever of the timer or the last request finishes second opens the main
 * activity. A failed request ends in network-down handling instead, and a failed environment check
 * on a live network shows a wrong-WLAN page.
 */
package de.evlator.bahn_base.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import de.evlator.bahn_base.R;
import de.evlator.model.session.Session;
import de.evlator.model.session.SessionHandler;
import de.evlator.player_library.net.NetworkStatusTracker;

import java.util.Locale;

public class SplashActivity extends AbstractActivity implements SessionHandler.AppDataListener, SessionHandler.TranslationListener, SessionHandler.LanguageSwitcherListener, SessionHandler.EnvironmentCheckListener {

	private static final long SPLASH_DELAY_MILLIS = 2000;
	
	private Handler aHandler;
	private int aFlags;

	private static final int FLAG_TIMER =			0x0001;
	private static final int FLAG_APP_DATA =		0x0002;
	private static final int FLAG_TRANSLATIONS =	0x0004;
	private static final int FLAG_LANGUAGE_SWITCHER =0x0008;
	/**
	 * All four bits, 0x000F. For example, if the requests end after 800 ms the flags are 0x000E,
	 * and the timer at 2000 ms completes them.
	 */
	private static final int FLAG_APP_START_DONE =	FLAG_TIMER | FLAG_APP_DATA | FLAG_TRANSLATIONS | FLAG_LANGUAGE_SWITCHER;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);
		
		// Clears the application-wide restart and splash flags, so the splash counts as not fired
		// until handleSplashFinished runs.
		Application.setRestartRequestedOnResumePending(false);
		Application.setRequestRestartOnResume(false);
		Application.setSplashFired(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts over: flags are cleared, any pending timer message is removed, and
		// the whole request chain runs again.
		aFlags = 0;
		//wait 2 seconds
		if (aHandler == null)
			aHandler = new Handler(getMainLooper()) {
				@Override
				public void handleMessage (final Message msg) {
					aFlags |= FLAG_TIMER;
					if ((aFlags & FLAG_APP_START_DONE) == FLAG_APP_START_DONE) {
						handleSplashFinished();
					}
				}
			};
		else
			aHandler.removeCallbacksAndMessages(null);
		aHandler.sendEmptyMessageDelayed(0, SPLASH_DELAY_MILLIS);
		SessionHandler.doEnvironmentCheck(this);
	}
	
	@Override
	protected void onPause() {
		// Removing the timer message means a paused splash cannot finish on its own; onResume
		// restarts the wait.
		aHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}
	
	@Override
	public void onAppDataSuccess() {
		aFlags |= FLAG_APP_DATA;
		SessionHandler.getTranslations(this);
	}
	
	@Override
	public void onAppDataFailed(@Nullable final String aException) {
		handleNetworkDown();
	}
	
	private void handleSplashFinished() {
		Session.finalizeLanguageSets(SplashActivity.this);
		Application.setSplashFired(true);
		final Intent intent = Application.getInstance().getMainActivityIntent(this);
		startActivity(intent);
		finish();
	}
	
	@Override
	public void onGetTranslationsSuccess() {
		aFlags |= FLAG_TRANSLATIONS;
		SessionHandler.getLanguageSwitcher(this);
	}
	
	@Override
	public void onGetTranslationsFailed(@Nullable final String aException) {
		handleNetworkDown();
	}
	
	@Override
	public void onLanguageSwitcherSuccess() {
		aFlags |= FLAG_LANGUAGE_SWITCHER;
		if ((aFlags & FLAG_APP_START_DONE) == FLAG_APP_START_DONE) {
			handleSplashFinished();
		}
	}
	
	@Override
	public void onLanguageSwitcherFailed(@Nullable final String aException) {
		handleNetworkDown();
	}
	
	private void showAToastie(@NonNull final String aString) {
		Toast.makeText(this, aString, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onEnvironmentCheckSuccess(@Nullable final String ip) {
		// An empty IP still counts as success and the chain goes on, but a restart is flagged as
		// pending.
		if (TextUtils.isEmpty(ip)) {
			Application.setRestartRequestedOnResumePending(true);
		}
		SessionHandler.getAppData(this);
	}

	@Override
	public void onEnvironmentCheckFailed(@Nullable final String aException) {
		if (!NetworkStatusTracker.isNetworkUp(this)) {
			handleNetworkDown();
		} else {
			handleWrongWLAN();
		}
		Application.setRestartRequestedOnResumePending(true);
	}
	
	private void handleWrongWLAN() {
		final WebViewFragment frag = new WebViewFragment();
		frag.init(String.format(Locale.ENGLISH, getString(R.string.user_agent_wrong_wlan), Application.getLanguage(this)));
		getSupportFragmentManager().beginTransaction().replace(R.id.content_main, frag).commit();
	}
	
	/**
	 * Overridden, because this splash should not depend on the app start.
	 */
	@Override
	protected void checkSplashFired () {
	}
}

/*
 * Shows a web page in a WebView, keeps its history across view recreation, and pads the layout to
 * leave room for an info flap driven by Session.sFlapInfo. newInstance stores the start URL
 * through init, and onViewCreated wires the clients, registers an observer on
 * Session.sFlapInfoObservable, then either loads that URL or restores saved state. The observer is
 * added in onViewCreated or onStart and removed in onStop or onDestroyView, each guarded by a null
 * check so at most one is registered. Every flap change and every loadUrl call reruns
 * updateInfoFlap, which toggles the login button and adjusts the bottom padding.
 */
package de.evlator.bahn_base.app;

import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.evlator.bahn_base.R;
import de.evlator.data.FlapInfo;
import de.evlator.model.session.Session;
import de.evlator.ui.TickerView;

public class WebViewFragment extends AbstractFragment {
	public static String TAG = "FRAGMENT_WEBVIEW";

	private WebView mWebView;

	/**
	 * Start URL given to init; onViewCreated loads it only when there is no saved state.
	 */
	private String			url;
	/**
	 * Last URL passed to loadUrl; updateInfoFlap checks it to decide whether the login button is
	 * shown.
	 */
	private String			lastUrl;
	/**
	 * WebView state captured by onStop on devices below API M, restored and cleared by onStart.
	 */
	private Bundle			aSavedOldState;
	/**
	 * Kept in a field so a fullscreen view can be released on back press, stop and view
	 * destruction.
	 */
	private WebChromeClient	aWebChromeClient;
	private TickerView		aTickerView;
	private DataSetObserver	aFlapInfoObserver;

	/**
	 * The URL is only stored here; nothing loads until the view exists.
	 */
	public static WebViewFragment newInstance(@Nullable final Bundle args, @Nullable final String url) {
		final WebViewFragment frag = new WebViewFragment();

		if (args != null) {
			frag.setArguments(args);
		}

		frag.init(url);

		return frag;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	public void onViewCreated(@NonNull final View layout, @Nullable final Bundle savedInstanceState) {
		final View loginButton = layout.findViewById(R.id.btn_ble_login);
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final FragmentActivity activity = WebViewFragment.this.getActivity();

					// Acts only when hosted by MainActivity: logged-in users get the BLE screen,
					// others the login screen.
					if (activity instanceof MainActivity) {
						if (Application.isLoggedIn(activity)) {
							((MainActivity)activity).doShowBLEFragment();
						} else {
							((MainActivity)activity).showLoginFragment();
						}
					}
				}
			});
		}

		View v = layout.findViewById(R.id.ticker);
		if (v instanceof TickerView) {
			aTickerView = (TickerView)v;
		}

		mWebView = layout.findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebViewClient(layout.findViewById(R.id.progress_bar)));
		mWebView.setWebChromeClient(aWebChromeClient = new WebChromeClient());

		// add info flap listener
		if (aFlapInfoObserver == null) {
			// The null check stops a second registration of the same fragment on the shared
			// observable.
			aFlapInfoObserver = new InfoFlapObserver();
			Session.sFlapInfoObservable.registerObserver(aFlapInfoObserver);
		}

		// A fresh view loads the start URL; a recreated one restores the history written by
		// onSaveInstanceState, and the pending onStop state is dropped so onStart does not restore
		// it again over that.
		if (savedInstanceState == null) {
			// init web view
			loadUrl(url);
		} else {
			mWebView.restoreState(savedInstanceState);
			aSavedOldState = null;
		}

		updateInfoFlap();
	}

	@Override
	public void onStart() {
		super.onStart();

		// add info flap listener
		if (aFlapInfoObserver == null) {
			aFlapInfoObserver = new InfoFlapObserver();
			Session.sFlapInfoObservable.registerObserver(aFlapInfoObserver);
		}

		updateInfoFlap();

		// Undoes the blanking done by onStop below API M by putting the saved history back.
		if (aSavedOldState != null) {
			if (mWebView != null) {
				mWebView.restoreState(aSavedOldState);
			}

			aSavedOldState = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (aWebChromeClient != null) {
			aWebChromeClient.releaseFullscreenView();
			aWebChromeClient = null;
		}

		// The page is replaced with about:blank before the reference is dropped.
		if (mWebView != null) {
			mWebView.loadUrl("about:blank");
			mWebView = null;
		}

		// remove info flap observer
		if (aFlapInfoObserver != null) {
			Session.sFlapInfoObservable.unregisterObserver(aFlapInfoObserver);
			aFlapInfoObserver = null;
		}

		aTickerView = null;
	}

	@Override
	public void onStop() {
		if (aWebChromeClient != null) {
			aWebChromeClient.releaseFullscreenView();
		}

		// remove info flap observer
		if (aFlapInfoObserver != null) {
			Session.sFlapInfoObservable.unregisterObserver(aFlapInfoObserver);
			aFlapInfoObserver = null;
		}

		// Below API M the history is saved into aSavedOldState and the page blanked; onStart
		// restores it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mWebView != null) {
			aSavedOldState = new Bundle();
			mWebView.saveState(aSavedOldState);
			mWebView.loadUrl("about:blank");
		}

		super.onStop();
	}

	@Override
	protected boolean onBackPressed() {
		// If releaseFullscreenView returns true, the back press is consumed there; otherwise the
		// parent decides.
		return (aWebChromeClient != null && aWebChromeClient.releaseFullscreenView()) || super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mWebView != null) {
			// This bundle is what restoreState reads in onViewCreated after recreation.
			mWebView.saveState(outState);
		}
	}

	public void init(final String url) {
		this.url = url;
	}

	/**
	 * A null URL becomes about:blank. lastUrl is recorded even with no WebView, but the load
	 * itself is not replayed later; onViewCreated loads the field url instead.
	 */
	public void loadUrl(String url) {
		if (url == null) {
			url = "about:blank";
		}

		lastUrl = url;

		updateInfoFlap();

		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}

	/**
	 * Gets the URL of this page
	 */
	@Nullable
	public String getUrl() {
		// Returns the URL given to init, not the one most recently passed to loadUrl.
		return this.url;
	}

	/**
	 * Dereferences mWebView directly, so callers must only use this and goBack between
	 * onViewCreated and onDestroyView.
	 */
	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	@Override
	public boolean isFragmentWantShowInfoFlap() {
		return true;
	}

	private void updateInfoFlap() {
		final View view = getView();

		if (view != null) {
			final Resources resources = getResources();

			// update BLE button
			final View btnBleLogin = view.findViewById(R.id.btn_ble_login);
			if (btnBleLogin != null) {
				// Visible only on API 18 or higher, when the last URL contains impressum.html or
				// imprint.html and the useBluetoothAlarmButton resource is true.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !TextUtils.isEmpty(lastUrl) &&
						(lastUrl.contains("impressum.html") || lastUrl.contains("imprint.html")) &&
						resources.getBoolean(R.bool.useBluetoothAlarmButton)) {
					btnBleLogin.setVisibility(View.VISIBLE);
				} else {
					btnBleLogin.setVisibility(View.GONE);
				}
			}

			// update info flap
			final FlapInfo info = Session.sFlapInfo;
			// With no Session.sFlapInfo the padding goes to zero and the ticker keeps whatever
			// message it had.
			boolean showFlapInfo = false;

			if (info != null) {
				showFlapInfo = info.shouldShowInfoFlap();

				if (aTickerView != null) {
					aTickerView.setTickerMessage(info.getTickerMessage());
				}
			}

			// Padding equals the flap container height only when the flap should show and the
			// 2017_04 layout flag is on; otherwise zero.
			int bottomOffsetToApply = 0;
			if (showFlapInfo && resources.getBoolean(R.bool.useFlapInfoLayout_2017_04)) {
				bottomOffsetToApply = (int)resources.getDimension(R.dimen.info_flap_element_container_height_2017_04);
			}

			// Padding is set only when it changes, avoiding a needless relayout.
			if (view.getPaddingBottom() != bottomOffsetToApply) {
				view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomOffsetToApply);
			}
		}
	}

	/**
	 * Each change notification from the shared observable refreshes button, ticker and padding.
	 */
	private class InfoFlapObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			updateInfoFlap();
		}
	}
}

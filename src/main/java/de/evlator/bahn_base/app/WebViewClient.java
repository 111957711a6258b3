/*
 * Controls page loading for the app's WebViews. shouldOverrideUrlLoading sorts each link by
 * scheme. Intent links, 'pit:' commands, mail links, PDF files and media links are handled outside
 * the page. Links to the current main host get app, language and optional theme and force
 * parameters added. When a page finishes, it is saved on MainActivity and told the tracking status
 * by a JavaScript call. A main-page load error replaces the page with a blank one and shows a
 * retry dialog.
 */
package de.evlator.bahn_base.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import de.evlator.bahn_base.R;
import de.evlator.model.session.SessionHandler;
import de.evlator.player_library.net.NetworkStatusTracker;
import de.evlator.player_library.util.Log;
import de.evlator.ui.dialog.NetworkDownDialog;
import de.evlator.utils.Helper;

import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient {
	
	private View mProgressBar = null;
	
	private static final boolean USE_EXTERNAL_PDF_APP = true;
	
	public WebViewClient (final View prgrsBar) {
		mProgressBar = prgrsBar;
	}
	
	@Override
	public void onPageStarted (final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading (final WebView view, final String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		
		// Every 'intent:' link is consumed, so the WebView never tries to load it. Only those
		// whose authority equals the fixed host are resolved, stripped of component and selector,
		// and started as browsable. When no activity can handle them, the extra
		// 'browser_fallback_url' is loaded instead.
		if (url.toLowerCase(Locale.ENGLISH).startsWith("intent:")) {
			if ("play.app.goo.gl".equalsIgnoreCase(Uri.parse(url).getAuthority())) {
				try {
					final Intent sendIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (sendIntent != null) {
						sendIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						sendIntent.setComponent(null);
						sendIntent.setSelector(null);
						final ResolveInfo activity = view.getContext().getPackageManager().resolveActivity(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
						if (activity != null) {
							view.getContext().startActivity(sendIntent);
						} else {
							String fallbackUrl = sendIntent.getStringExtra("browser_fallback_url");
							view.loadUrl(fallbackUrl);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		
		if (url.startsWith("pit:")) {
			if (url.startsWith("pit://setTrackingStatus/")) {
				if (url.length() > 24) {
					Tracker.setTrackingEnabled("1".equals(url.substring(24)));
					view.post(new Runnable() {
						@Override
						public void run() {
							view.loadUrl("javascript:try{setTrackingStatus(" + (Tracker.isTrackingEnabled() ? "true" : "false") + ")}catch(error){}");
						}
					});
				}
			}
			return true;
		}
		
		if (url.startsWith("mailto:")) {
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// com.android.browser.application_id contains the package name of the current application
				intent.putExtra("com.android.browser.application_id", view.getContext().getPackageName());
				view.getContext().startActivity(intent);
			} catch (final Throwable e) {
				Log.e(this, e);
			}
			return true;
		}

		// PDF links open in an external app. Without one, the link is wrapped in an online viewer
		// URL and loaded here, with one preview host moved to port 6080. A link that is already
		// wrapped is not loaded again but is still consumed.
		if (USE_EXTERNAL_PDF_APP && url.endsWith(".pdf")) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				view.getContext().startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				// There's no application available to open pdf documents,
				// so we try to load a Google based pdf viewer
				Log.e("WebViewClient", "", e);
				String theUrl = url;
				if (theUrl.startsWith("http://preview.vpn.example/")) {
					theUrl = theUrl.replace("http://preview.vpn.example/", "http://preview.vpn.example:6080/");
				}
				final String googleViewer = "https://drive.google.com/viewerng/viewer?embedded=true&url=";
				if (!theUrl.startsWith(googleViewer)) {
					theUrl = googleViewer + theUrl;
					view.loadUrl(theUrl);
				}
				return true;				
			}
		}

		final String mediaScheme = view.getResources().getString(R.string.pit_media_scheme);
		// Media links go to MainActivity; they are consumed even when the WebView is not inside
		// one.
		if (!TextUtils.isEmpty(mediaScheme) && url.startsWith(mediaScheme)) {
			final MainActivity activity = getActivity(view);
			if (activity != null) {
				activity.onMediaLinkClicked(url);
			}
			return true;
		}
		
		// Only missing parameters are added, and the URL is reloaded only when something was
		// added. For example, a main-host URL with no query gains app=1 and lang set to the app
		// language, plus theme and force when enabled. A link that already carries them all loads
		// normally.
		if (SessionHandler.isCurrentMainHost(url)) {
			final Uri uri = Uri.parse(url);
			final Uri.Builder builder = uri.buildUpon();
			boolean changedUrl = false;
			if (uri.getQueryParameter("app") == null) {
				builder.appendQueryParameter("app", "1");
				changedUrl = true;
			}
			if (uri.getQueryParameter("lang") == null) {
				builder.appendQueryParameter("lang", Application.getLanguage(view.getContext()));
				changedUrl = true;
			}
			if (SessionHandler.sIsDeveloperSystem && !TextUtils.isEmpty(SessionHandler.sOperator) && uri.getQueryParameter("theme") == null) {
				builder.appendQueryParameter("theme", SessionHandler.sOperator);
				changedUrl = true;
			}
			if (view.getContext().getResources().getBoolean(R.bool.doForce) && uri.getQueryParameter("force") == null) {
				builder.appendQueryParameter("force", "1");
				changedUrl = true;
			}
			if (changedUrl) {
				view.loadUrl(builder.toString());
				return true;
			}
		}

		return false;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// about:blank is skipped because onReceivedError loads it; saving it would overwrite the
		// last real URL.
		if (!TextUtils.isEmpty(url) && !"about:blank".equals(url)) {
			final MainActivity activity = getActivity(view);
			if (activity != null) {
				activity.saveUrl(url);
			}
			view.loadUrl("javascript:try{setTrackingStatus(" + (Tracker.isTrackingEnabled() ? "true" : "false") + ")}catch(error){}");
		} 
		if (mProgressBar != null)
			mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	public void onReceivedHttpAuthRequest (final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
	}
	
	@Override
	public void onReceivedError (final WebView view, final int errorCode, final String description, final String failingUrl) {
		final Context context = view.getContext();
		// An error counts as the main page's when the failing URL starts with the current or
		// original URL, or when no current URL is known. Any other resource error still counts
		// when the network is down.
		boolean isMainPage = true;
		if (failingUrl != null) {
			final String currentUrl = Helper.selectNotNull(new String[]{view.getOriginalUrl(), view.getUrl()});
			if (currentUrl != null && !failingUrl.startsWith(currentUrl)) {
				isMainPage = false;
			}
		}
		if (!isMainPage) {
			isMainPage = !NetworkStatusTracker.isNetworkUp(context);
		}
		if (isMainPage) {
			view.loadUrl("about:blank");
			final NetworkDownDialog.Builder builder = new NetworkDownDialog.Builder(context);
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The retry only reloads and closes the dialog once the network is up;
                    // otherwise the dialog stays open.
                    if (NetworkStatusTracker.isNetworkUp(context)) {
                        view.loadUrl(failingUrl);
                        dialog.cancel();
                    }
                }
            });
			try {
				builder.create().show();
			} catch (Throwable t) {
			}
		}
	}

	@Nullable
	private static MainActivity getActivity(final View view) {
		// Walks ContextWrappers down to MainActivity. Returns null when the chain ends at any
		// other non-wrapper context.
		Context context = view.getContext();
		while (!(context instanceof MainActivity)) {
			if (context instanceof ContextWrapper) {
				context = ((ContextWrapper)context).getBaseContext();
			} else {
				return null;
			}
		}
		return (MainActivity)context;
	}
}

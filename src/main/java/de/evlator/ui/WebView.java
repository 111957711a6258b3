/*
 * Wraps the platform web view with the app's settings: a user agent with the configured prefix
 * placed before the default one, JavaScript on, no initial focus and no cache use. Each loadUrl
 * also switches to a wide-viewport overview layout and reports the address as a screen to Tracker.
 */
package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import de.evlator.bahn_base.R;
import de.evlator.bahn_base.app.Tracker;

public class WebView extends android.webkit.WebView {
    Context context;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        WebSettings settings = this.getSettings();

        // Returns early when there are no settings, leaving every default in place.
        if (settings == null) {
            return;
        }

        String agentString = this.getResources().getString(R.string.pit_user_agent);
        // An empty resource keeps the default agent; otherwise the result is the prefix, one
        // space, then the default agent.
        if (agentString != null && agentString.length() > 0) {
            String userAgent = settings.getUserAgentString();
            if (userAgent != null && userAgent.length() > 0) {
                agentString = agentString + " " + userAgent;
            }

            settings.setUserAgentString(agentString);
        }

        settings.setJavaScriptEnabled(true);
        settings.setNeedInitialFocus(false);
        // Loads pages from the network rather than from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);

        WebSettings settings = this.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Empty and blank-page addresses are not reported; the check ignores case, so ABOUT:BLANK
        // is skipped too.
        if (!TextUtils.isEmpty(url)
            && !"about:blank".equalsIgnoreCase(url)) {
            Tracker.trackScreen("app/" + url, null);
        }
    }

}

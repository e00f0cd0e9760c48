/*
 * Reads two event settings, builds a Twitter URL from them and shows that page in a WebView made
 * in code. The search query takes priority over the user name.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The event's Twitter (nx://twitter): a web view of the public Twitter search for the event setting
 * default_inbound_twitter_query, or of the page of default_inbound_twitter_user when only that is
 * set.
 */
public class TwitterWebViewFragment extends Fragment
{
    private static final String TAG = TwitterWebViewFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        String query = SettingsHelper.settingValueForName("default_inbound_twitter_query", DBContext.DBContextType.EVENT);
        // A non-empty query gives a search URL, otherwise the user's page is used. Uri.encode
        // escapes the value, so "#expo 2" becomes "%23expo%202" and stays inside q.
        String url = !TextUtils.isEmpty(query) ? "https://twitter.com/search?q=" + Uri.encode(query)
                : "https://twitter.com/" + Uri.encode(SettingsHelper.settingValueForName("default_inbound_twitter_user", DBContext.DBContextType.EVENT));
        if (DEBUG) CCLogger.log(TAG, "onCreateView", url);
        WebView webView = new WebView(inflater.getContext());
        // JavaScript is turned on for the loaded Twitter page.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links followed in the page load inside this view instead
        // of going to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return webView;
    }
}

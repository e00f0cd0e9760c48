/*
 * Shows the session's moderator web page. A WebView built in code is the fragment's entire view,
 * and the URL it loads is assembled from the moderator URL type, the session oid argument and an
 * access token.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The live Q&A moderator page of a session (nx://questionsModeration, argument "session_oid"):
 * the live Q&A host's list of the session's questions, in a web view.
 */
public class QuestionsModerationFragment extends Fragment
{
    private static final String TAG = QuestionsModerationFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW);
        builder.appendQueryParameter("session_oid", getArguments().getString("session_oid"));
        // The token is added last, so builder.toString() gives the full URL, token included, to
        // both the debug log and loadUrl.
        builder.appendAccessToken();
        if (DEBUG) CCLogger.log(TAG, "onCreateView", "moderator page " + builder);
        WebView page = new WebView(inflater.getContext());
        page.loadUrl(builder.toString());
        return page;
    }
}

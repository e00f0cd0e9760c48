/*
 * Shows a user's account or profile web page inside the app in a WebView, chosen by the "url"
 * extra of the launching intent. onCreate restores the upload callback and camera handler kept
 * across a configuration change. It then takes its bundle from saved state or the intent extras
 * and passes it to onCreateView. onCreateView checks the network, sets up the WebView and loads
 * the URL that getWebPageUrl builds from the command, the anchor or link_to, an access token and a
 * redirect_uri that points to a done callback. The nested WebViewClient closes the activity when
 * the page navigates to that callback, opens the event directory when it navigates to the base
 * URL, and shows a spinner until the first page finishes. Cookie syncing runs between onResume and
 * onPause, and onActivityResult hands a camera image uri to a pending upload callback.
 */
package com.pelnenix.bearing.client.global.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller to the WebView displays the PelneNix user account pages.
 */
public class MyAccountController extends BaseToolbarActivity
{

    /**
     * Log tag for every CCLogger call in this class and its two inner client classes.
     */
    private static final String TAG = MyAccountController.class.getSimpleName();

    /**
     * Gates all debug logging in this class; when it is false every DEBUG block is skipped.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_MYACCOUNT_WEBVIEW;
    /**
     * Stays null until getCookieSyncManager is first called, which happens in onResume.
     */
    private CookieSyncManager cookieSyncManager;
    /**
     * Pending upload callback that onActivityResult fills with a uri or null;
     * onRetainCustomNonConfigurationInstance keeps it across recreation.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Made fresh in onCreate unless one was kept from the previous instance, so a camera capture
     * that began before a rotation can still be read back.
     */
    private CameraHandler cameraHandler;

    /**
     * Builds the manager from the application context on the first call and reuses it afterwards;
     * onResume and onPause both reach it through here.
     */
    public CookieSyncManager getCookieSyncManager() {
        if (cookieSyncManager == null) {
            cookieSyncManager = CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        }
        return cookieSyncManager;
    }


    /**
     * Return the url command key based on the input parameters values.
     *
     * @param bundle
     *
     * @return the url command key based on a value in the bundle
     */
    private String getUrlCommand(Bundle bundle) {
        // Stays null when the bundle is null or has no "url" key, which sends onCreateView down
        // its error path.
        String urlCommand = null;

        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand", String.format("bundle : %s", bundle));
        }

        if (bundle != null) {
            urlCommand = bundle.getString("url");
        }

        if (DEBUG) {
            CCLogger.log(TAG, "getUrlCommand",
                    String.format("urlCommand : %s", StringUtils.defaultIfBlank(urlCommand, "NULL")));
        }

        return urlCommand;
    }


    /**
     * Return the anchor value to set in the URL
     *
     * @param bundle
     *
     * @return anchor
     */
    private String getAnchor(Bundle bundle) {
        // Null when the bundle is null or has no "anchor" key; getWebPageUrl then leaves out the
        // fragment.
        String anchor = null;

        if (bundle != null) {
            anchor = bundle.getString("anchor");
        }

        return anchor;
    }
    
    /**
     * Return the link_to value to set in the URL
     *
     * @param bundle
     *
     * @return linkTo
     */
    private String getLinkTo(Bundle bundle) {
        // Null when the bundle is null or has no "link_to" key; getWebPageUrl then adds no link_to
        // parameter.
        String linkTo = null;

        if (bundle != null) {
            linkTo = bundle.getString("link_to");
        }

        return linkTo;
    }

    /**
     * Return the base CompassUriBuilder instance according to the urlCommand specified.
     *
     * @param urlCommand The urlCommand intended to come from the Bundle data.
     *
     * @return The base CompassUriBuilder instance based on the urlCommand value.
     */
    protected CompassUriBuilder getWebPageBaseUriBuilder(String urlCommand) {
        // Matching is exact and case-sensitive, so for any command other than "account" or
        // "profile" no builder is made and null is returned.
        CompassUriBuilder uriBuilder = null;

        // Calling equals on urlCommand needs it to be non-null; onCreateView checks for null
        // before it gets here.
        if (urlCommand.equals("account")) {
            uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_COMPASS_USER_ACCOUNT_URL);
        } else if (urlCommand.equals("profile")) {
            uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_REG_CODE_USER_PROFILE_URL);
        }

        return uriBuilder;
    }


    /**
     * Return the web page URL based on the <code>urlCommand</code> argument.
     *
     * @param urlCommand The controller's url command indicator.
     *
     * @return the web page URL based on the input parameter.
     */
    protected Uri getWebPageUrl(String urlCommand, String anchor, String linkTo) {
        final CompassUriBuilder compassUriBuilder = getWebPageBaseUriBuilder(urlCommand);

        // Profile pages get their extra parameters before the shared ones, so requested_event and
        // product come first in the query.
        if (urlCommand.equals("profile")) {
            // It is an event profile; request the selected event, if any.
            String eventOid = Event.getSelectedEventOid();
            // TextUtils.isEmpty treats null and "" alike, so with no selected event the
            // requested_event parameter is left out and only product is added.
            if (!TextUtils.isEmpty(eventOid)) {
                compassUriBuilder.appendQueryParameter("requested_event", eventOid);
            }
            compassUriBuilder.appendQueryParameter("product", "Android");
        }

        // The app_view param marks the page as shown inside the app.
        compassUriBuilder.appendQueryParameter("app_view", Boolean.toString(true));
        compassUriBuilder.appendAccessToken();
        // The redirect_uri is built from the same UrlType as webViewDoneUrl in
        // CompassWebViewClient, so the server's redirect after completion matches the prefix that
        // finishes this activity.
        CompassUriBuilder webViewDoneBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK);
        compassUriBuilder.appendQueryParameter("redirect_uri", webViewDoneBuilder.toString());

        if (DEBUG) {
            CCLogger.log(TAG, "getWebPageUrl",
                    String.format("urlCommand = %s, Base URL : %s", urlCommand, compassUriBuilder.toString()));
        }

        // An anchor wins over linkTo, so when both are set link_to is dropped. For example, anchor
        // "notes" gives the built URL plus "#notes", while no anchor and linkTo "Photos" gives the
        // built URL plus "&link_to=photos". The "&" form works because app_view always puts a
        // query string on the URL first. Lowercasing with Locale.ENGLISH keeps the result the same
        // on devices whose default locale maps case differently.
        return !TextUtils.isEmpty(anchor) ? Uri.parse(compassUriBuilder.build() + "#" + anchor) :
               !TextUtils.isEmpty(linkTo) ? Uri.parse(compassUriBuilder.build() + "&link_to=" + linkTo.toLowerCase(Locale.ENGLISH)) :
               compassUriBuilder.build();
    }

    /**
     * Sets the activity title from the url command when the bundle has no <code>title</code> key.
     *
     * @param bundle Intent's bundle.
     */
    private void setTitle(Bundle bundle) {
        // A bundle that already has a "title" key is left alone here. After recreation the bundle
        // holds only "url", so the title is worked out again from the command.
        if (bundle != null && !bundle.containsKey("title")) {
            // setTitle(CharSequence) below is the Activity method, not this private overload that
            // takes a Bundle.
            String urlCommand = getUrlCommand(bundle);
            if (urlCommand != null) {
                if (urlCommand.equals("account")) {
                    setTitle(getString(R.string.cc_account_settings));
                } else if (urlCommand.equals("profile")) {
                    setTitle(getString(R.string.cc_sharing_settings));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("Bundle savedInstanceState : %s",
                    savedInstanceState != null ? savedInstanceState.keySet() : "NONE"));
        }

        showUpButton();

        // Restore the upload callback and camera handler retained across a
        // configuration change.
        final Object[] nonConfig = (Object[]) getLastCustomNonConfigurationInstance();

        if (nonConfig != null) {
            mUploadMessage = (ValueCallback<Uri>) nonConfig[0];
            cameraHandler = (CameraHandler) nonConfig[1];
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", String.format(
                        "using camera handler from getLastCustomNonConfigurationInstance() : mUploadMessage = %s, cameraHandler = %s",
                        mUploadMessage, cameraHandler));
            }
        }
        else {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreate", "creating new camera handler");
            }
            // First creation, or nothing kept from before: start with a new handler and no pending
            // upload callback.
            cameraHandler = new CameraHandler(this);
        }

        Bundle bundle;
        if (savedInstanceState != null) {
            // only the url is taken from the saved instance state
            bundle =  new Bundle();
            // Only "url" is read back from the saved state, so a recreated activity reloads the
            // page without the anchor or link_to it was first opened with.
            bundle.putString("url",
                    savedInstanceState.getString("url"));
        }
        else {
            Intent intent = getIntent();
            // getExtras returns null when the intent has no extras; the bundle getters and
            // setTitle all accept a null bundle.
            bundle = intent.getExtras();
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("Bundle : %s",
                    bundle != null ? bundle.keySet() : "NONE"));
        }
        // The view is built before the title is set, and both read the same bundle.
        onCreateView(bundle);
        setTitle(bundle);
    }


    @Override
    protected int specifyContentViewId() {
        // The layout must contain the WebView with id external_web_page that onCreateView looks
        // up.
        return com.pelnenix.appzKdGybuBUF.R.layout.view_my_account_settings;
    }

    /* (non-Javadoc)
    * @see android.support.v4.app.FragmentActivity#onRetainCustomNonConfigurationInstance()
    */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (DEBUG) {
            CCLogger.log(TAG, "onRetainCustomNonConfigurationInstance", "saving uploadMessage and cameraHandler");
        }
        // save references to these objects, to be used to obtain the image after reconfiguration
        // finishes
        return new Object[]{mUploadMessage, cameraHandler};
    }

    /**
    * Pass the image uri from the camera activity to the pending upload
    * ValueCallback, or null if the activity did not succeed.
    *
    * @param requestCode
    * @param resultCode
    * @param intent
    */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
    {
        if (DEBUG) {
            CCLogger.log(TAG, "onActivityResult", String.format(
                    "requestCode = %s, resultCode = %s, intent = %s",
                    requestCode, resultCode, intent));
        }

        // Stays null for any OK result whose request code is not the camera code, so the callback
        // then receives null.
        Uri result = null;

        // If resultCode is not RESULT_OK, the upload callback receives null.
        if (resultCode == Activity.RESULT_OK) {
            // With no pending callback there is nowhere to deliver the result, so the method
            // returns early.
            if (mUploadMessage == null) {
                if (DEBUG) {
                    CCLogger.log(TAG, "onActivityResult", "no mUploadMessage");
                }
                return;
            }
            // camera request code
            if (requestCode == 2888) {
                result = cameraHandler.handleActivityResult(resultCode, intent);
            }

            // pass value from where we got the result to our uploader
            mUploadMessage.onReceiveValue(result);
            // Cleared after delivery so a later result is not sent to the same callback twice.
            mUploadMessage = null;
        } else {
            if (mUploadMessage != null) {
                // On a cancelled or failed result the callback still receives null, so the page's
                // pending upload can finish.
                mUploadMessage.onReceiveValue(null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground; onPause stops it.
        getCookieSyncManager().startSync();
    }

    @Override
    public void onPause() {
        super.onPause();
        getCookieSyncManager().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copies every extra of the launching intent, so the "url" key that onCreate reads back on
        // recreation is present here.
        if (outState != null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                outState.putAll(extras);
            }
        }

        if (DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));
        }

    }

    /**
     * Called when the page could not be loaded; only logs the error.
     */
    protected void navigateOnError() {
        // Only logs, and only when DEBUG is on; the WebView is left as it was.
        if (DEBUG) {
            CCLogger.log(TAG, "navigateOnError", "Error navigating to the page");
        }
    }

    /**
     * Set the first load flag to false.
     */
    protected void actionOnSuccess() {
        // Called from onPageFinished after the spinner is dismissed.
        PreferencesHelper.setIsFirstLoad(false);
    }

    /**
     * Get the WebView and set the URL based on the url command in the Bundle (which originally
     * came from the Intent that created this activity.)
     *
     * @param bundle Intent's parameters
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void onCreateView(Bundle bundle) {
        if (DEBUG) {
            CCLogger.log(TAG, "onCreateView", String.format("Bundle : %s", bundle));
        }

        String urlCommand = getUrlCommand(bundle);
        String anchor = getAnchor(bundle);
        String linkTo = getLinkTo(bundle);

        // The network is checked before any WebView setup. When offline nothing loads and the
        // dialog's positive button leaves through onBackPressed.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Alert the user about the networking error.
            // Display alert dialog window.
            final AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArgumentsWithDefaultButtons(R.string.cc_no_network,
                    R.string.cc_no_network_connection_message);
            dialog.show(getSupportFragmentManager(), "dialog");

            dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {

                @Override
                public void doPositiveClick(AlertDialogFragment dialog) {
                    MyAccountController.this.onBackPressed();
                }
            });

        }
        else if (urlCommand == null) {
            // With no command no URL can be built, so the WebView is never set up or loaded.
            navigateOnError();
        }
        else {
            WebView loadingWebView = (WebView) findViewById(com.pelnenix.appzKdGybuBUF.R.id.external_web_page);

            // clearView is only called on API 18 and lower.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                loadingWebView.clearView();
            }

            WebSettings webSettings = loadingWebView.getSettings();
            // JavaScript and DOM storage are on for the account pages. Nothing is cached, and
            // onPageFinished also clears the cache, so each page is fetched fresh.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            // Software rendering is forced for this WebView through its layer type.
            loadingWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // setSavePassword is only applied below API 18.
                webSettings.setSavePassword(false);
            }
            // make sure content providers are not denied
            loadingWebView.getSettings().setAllowContentAccess(true);

            // Both clients receive this activity so they can call finish, navigateOnError,
            // actionOnSuccess and the fragment manager.
            loadingWebView.setWebViewClient(new CompassWebViewClient(this));
            CompassWebChromeClient compassWebChromeClient = new CompassWebChromeClient(this);
            loadingWebView.setWebChromeClient(compassWebChromeClient);
            // urlCommand is already non-null here, so this check only turns away the empty string,
            // which leaves the WebView blank and just logs.
            if (!StringUtility.isNullOrEmpty(urlCommand)) {
                loadingWebView.loadUrl(getWebPageUrl(urlCommand, anchor, linkTo).toString());
            }
            else {
                if (DEBUG)
                {
                    CCLogger.log(TAG, "onCreateView", String.format("urlCommand was empty : %s", urlCommand));
                }
            }
        }
    }

    /**
     * Based on whether an event is selected, the database context will either be
     * App or Event.
     *
     * @return database context type, Event or App depending on availability of
     * an event
     */
    @Override
    protected DBContext.DBContextType getDBContextType() {
        // The context follows the current selected event when getDBContextType is called, not the
        // state at creation.
        return (Event.getSelectedEvent() != null) ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP;
    }

    private final class CompassWebViewClient extends WebViewClient {

        /**
         * Built once per client from the same UrlType that getWebPageUrl uses for redirect_uri.
         */
        String webViewDoneUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_WEBVIEWDONE_CALLBACK).build().toString();

        private MyAccountController activity;
        /**
         * Created on the first onPageStarted and never reset to null, so later page starts show no
         * new spinner.
         */
        private SpinningProgressDialog dialog;

        public CompassWebViewClient(MyAccountController act) {
            activity = act;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideUrlLoading", String.format(
                        "WebViewClient.shouldOverrideUrlLoading : url = %s, webViewDoneUrl = %s",
                        url, webViewDoneUrl));
            }

            // Returning true stops the WebView from loading the URL itself; only the fall-through
            // branch sets this to false.
            boolean overridden = true;

            // A prefix match, so the callback URL still matches when the server adds query
            // parameters to it.
            if (url.startsWith(webViewDoneUrl)) {
                // Finishing the activity here ends the flow that the redirect_uri in getWebPageUrl
                // started.
                activity.finish();
            }
            else {
                final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BASE_URL);
                String userDashBoard = uriBuilder.build().toString();

                if (DEBUG) {
                    CCLogger.log(TAG, "onCreateView",
                            String.format("WebViewClient.shouldOverrideUrlLoading : url = %s, userDashBoard = %s",
                                    url, userDashBoard));
                }

                // compareTo equal to 0 means the strings match exactly. In that case the event
                // directory opens on top, while this activity stays open and the WebView keeps its
                // current page.
                if (userDashBoard.compareTo(url) == 0) {
                    final IntentBuilder intentBuilder = new IntentBuilder();
                    // The return value indicates whether the URL loading has been overridden.
                    startActivity(intentBuilder.buildEventDirectoryIntent(MyAccountController.this));
                }
                else {
                    // Any other URL, including links inside the account pages, loads normally in
                    // this WebView.
                    overridden = false;
                }
            }

            return overridden;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int,
         * java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (DEBUG) {
                CCLogger.error(TAG, "onReceivedError",
                        String.format("WebViewClient.onReceivedError %d : %s : %s",
                                errorCode, description, failingUrl));
            }
            // navigateOnError only logs, so the spinner from onPageStarted is not dismissed on an
            // error.
            activity.navigateOnError();
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
         * android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (DEBUG) {
                CCLogger.log(TAG, "onPageStarted", String.format(
                        "WebViewClient.onPageStarted : url = %s", url));
            }

            // show spinner on the first request only
            if (dialog == null) {
                // The spinner is a fragment, so it is shown through the activity's support
                // fragment manager.
                dialog = SpinningProgressDialog.showDialog(activity.getSupportFragmentManager());
            }
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Passing true also clears the disk cache, which goes with the LOAD_NO_CACHE setting
            // in onCreateView.
            view.clearCache(true);
            if (DEBUG) {
                CCLogger.log(TAG, "onPageFinished",
                        String.format("WebViewClient.onPageFinished : url = %s", url));
            }
            if (dialog != null)
            {
                // The dialog is dismissed only while it is attached and the activity is not
                // finishing. dismissAllowingStateLoss avoids the exception a normal dismiss would
                // throw after the state has been saved.
                if ((dialog.isAdded()) && (activity != null) && (!activity.isFinishing()))
                {
                    dialog.dismissAllowingStateLoss();

                    // synchronize cookie manager
                    CookieSyncManager.getInstance().sync();

                    // This runs only inside the dismissal branch, so cookie sync and
                    // actionOnSuccess depend on the spinner still being attached when the page
                    // finishes.
                    activity.actionOnSuccess();
                }
            }
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public void onLoadResource(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "onLoadResource",
                        String.format("WebViewClient.onLoadResource : url = %s", url));
            }
            // Logs and keeps the default behaviour; the same holds for the key, request and
            // resubmission callbacks below.
            super.onLoadResource(view, url);
        }



        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideKeyEvent(android.webkit.WebView,
         * android.view.KeyEvent)
         */
        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldOverrideKeyEvent", String.format(
                        "WebViewClient.shouldOverrideKeyEvent : KeyEvent = %s", event));
            }

            return super.shouldOverrideKeyEvent(view, event);
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onUnhandledKeyEvent(android.webkit.WebView,
         * android.view.KeyEvent)
         */
        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (DEBUG) {
                CCLogger.log(TAG, "onUnhandledKeyEvent", String.format(
                        "WebViewClient.onUnhandledKeyEvent : KeyEvent = %s", event));
            }

            super.onUnhandledKeyEvent(view, event);
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView,
         * java.lang.String)
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (DEBUG) {
                CCLogger.log(TAG, "shouldInterceptRequest", String.format(
                        "WebViewClient.shouldInterceptRequest : url = %s", url));
            }

            // The default implementation returns null, which lets the WebView fetch the request
            // itself.
            return super.shouldInterceptRequest(view, url);
        }


        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onFormResubmission(android.webkit.WebView,
         * android.os.Message, android.os.Message)
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (DEBUG) {
                CCLogger.log(TAG, "onFormResubmission", String.format(
                        "WebViewClient.onFormResubmission : dontResend = %s, resend = %s",
                        dontResend, resend));
            }

            // The default implementation sends dontResend, so a form is not posted again without
            // being handled.
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    private final class CompassWebChromeClient extends WebChromeClient {

        private MyAccountController activity;

        public CompassWebChromeClient(MyAccountController act) {
            activity = act;
        }

        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (DEBUG) {
                CCLogger.log(TAG, "onProgressChanged", String.format(
                        "WebChromeClient.onProgressChanged : progress = %s", progress));
            }

            ((Activity) view.getContext()).setProgress(progress * 100);
        }

        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#onCreateWindow(android.webkit.WebView, boolean,
         * boolean, android.os.Message)
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            if (DEBUG) {
                CCLogger.log(TAG, "onCreateWindow",String.format(
                        "WebChromeClient.onCreateWindow : dialog = %s, userGesture = %s, , resultMsg = %s",
                        dialog, userGesture, resultMsg));
            }

            // Returns true without using resultMsg, so no new WebView is attached for the
            // requested window.
            return true;
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format(
                        "WebChromeClient.onConsoleMessage : message = %s, lineNumber = %s, sourceID = %s",
                        message, lineNumber, sourceID));
            }
            // The older three-argument overload keeps the default behaviour after logging.
            super.onConsoleMessage(message, lineNumber, sourceID);
        }


        /* (non-Javadoc)
         * @see android.webkit.WebChromeClient#onConsoleMessage(android.webkit.ConsoleMessage)
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            if (DEBUG) {
                CCLogger.log(TAG, "onConsoleMessage", String.format(
                        "WebChromeClient.onConsoleMessage API 8: message = %s, lineNumber = %s, sourceID = %s",
                        cm.message(), cm.lineNumber(), cm.sourceId()));
            }

            // Returning true marks the console message as handled, so the WebView does not log it
            // itself.
            return true;
        }



    }
}

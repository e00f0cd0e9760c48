package com.pelnenix.bearing.client.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Responsible for displaying the log in/sign up page.
 *
 */
public class AuthenticationController extends AppCompatActivity implements IScreenLockable {

    private static final String TAG = AuthenticationController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private String authenticationAction;
    private String authenticationChoice;
    private String selectedEventOid;
    private boolean inactivityTimeout = false;
    /**
     * Saved and restored across recreation so that onStart can request the event preparation
     * again.
     */
    boolean isPreparingLaunchEvent = false;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Starts as true so dialogs are suppressed until onStart runs; onStop sets it back to true.
     */
    private boolean activityStopped = true;


    /* ------------------------------------------------------------- */
    /* --------------------     Lifecycle     ---------------------- */
    /* ------------------------------------------------------------- */


    /**
     * Creates the activity and initializes the WebView used for the sign in functionality.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation lock is applied before the layout is inflated.
        updateLockState();

        initializeParameters(savedInstanceState);
        // a launch carrying URI data has already been closed as a success
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.authentication_web_view);
        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("savedInstanceState = %s", savedInstanceState));
        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The title comes from the shared library's resources, not the app's generated R.
        setTitle(com.pelnenix.bearing.R.string.cc_sign_in);

        // If no network is available, inform the user and do no proceed.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
            // Returns before any page is loaded; the connectivity dialog is all the user sees.
            return;
        }

        WebView myWebView = (WebView) findViewById(R.id.external_web_page);
        myWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        myWebView.setWebViewClient(new AuthenticationWebViewClient());
        if (savedInstanceState == null) {
            // Cookies are only cleared on a fresh start, so a rotation keeps the web session that
            // is in progress.
            CookieManager.getInstance().removeAllCookie();      // clear any stale cookies
        }
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // Setting disabling cache mode as we want to get fresh login/signup page
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);

        webSettings.setAllowContentAccess(false);
        // setSavePassword is only called up to API 18; later releases no longer save passwords.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(false);
        }

        myWebView.loadUrl(getUrlFromBundle(savedInstanceState));
    }

    private void initializeParameters(final Bundle savedInstanceState) {
        isPreparingLaunchEvent = false;

        // With the feature off, a launch carrying URI data is closed right away as a success.
        if (getIntent().getData() != null && !ApplicationSettings.isFeatureEnabled("login_update")) {
            //don't care about navigation from web on landing pages
            returnToApp(true);
        }

        if (savedInstanceState != null) {
            authenticationAction = savedInstanceState.getString("auth_action");
            authenticationChoice = savedInstanceState.getString("choice");
            isPreparingLaunchEvent = savedInstanceState.getBoolean("isPreparingEvent");
            selectedEventOid = savedInstanceState.getString("selectedEventOid");
            inactivityTimeout = savedInstanceState.getBoolean("inactivityTimeout");
        } else {
            Intent intent = getIntent();
            // An email-confirmation link carries its own event oid and token, and is then treated
            // as a login.
            if (!isRedirectedFromEmailConfirmation()) {
                if (intent.hasExtra("auth_action")) {
                    authenticationAction = intent.getStringExtra("auth_action");
                }
                if (intent.hasExtra("choice")) {
                    authenticationChoice = intent.getStringExtra("choice");
                }
                if (intent.hasExtra("inactivityTimeout")) {
                    inactivityTimeout = intent.getBooleanExtra("inactivityTimeout", false);
                }

                if (intent.hasExtra("event_oid")) {
                    selectedEventOid = intent.getStringExtra("event_oid");
                } else {
                    // Reset explicitly because onNewIntent reuses this instance, so an oid from an
                    // earlier intent must not linger.
                    selectedEventOid = null;
                }
            } else { //redirect from web
                authenticationAction = "login";
            }
        }
    }

    /**
     * Called each time the activity gets a new intent, either completely fresh, or a reused instance
     * Re-initializes all the parameters given and reloads the webview
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Only with the feature on is a reused instance re-initialised. setIntent comes first
        // because initializeParameters and isRedirectedFromEmailConfirmation read getIntent().
        if (ApplicationSettings.isFeatureEnabled("login_update")) {
            setIntent(intent);
            initializeParameters(null);
            final WebView myWebView = (WebView) findViewById(R.id.external_web_page);
            // Passing null forces a fresh URL built from the new intent rather than a saved page.
            myWebView.loadUrl(getUrlFromBundle(null));
        }
    }

    private boolean isRedirectedFromEmailConfirmation() {
        // Both confirmation_token and event_oid must be non-empty, and the feature must be on.
        // Otherwise the normal login or signup flow is used.
        return ApplicationSettings.isFeatureEnabled("login_update") && getIntent().getData() != null
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token"))
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid"));

    }

    private String getUrlFromBundle(final Bundle savedInstanceState) {
        String authURL;
        if (savedInstanceState == null) {
            if (isRedirectedFromEmailConfirmation()) {
                selectedEventOid = getIntent().getData().getQueryParameter("event_oid");
                String token = getIntent().getData().getQueryParameter("confirmation_token");
                authURL = AuthenticationHelper.buildAuthConfirmationUrl(selectedEventOid, token);
            } else if ("login".equals(authenticationAction)) {
                authURL = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice, selectedEventOid, inactivityTimeout);
            } else {
                authURL = AuthenticationHelper.buildSignUpUrl();
                AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
            }
        } else {
            // After recreation the page the user was on is reloaded instead of starting the flow
            // over.
            authURL = savedInstanceState.getString("currentWebViewUrl");
        }
        return authURL;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStopped = false;

        // The receiver is unregistered in onStop, so a result broadcast while stopped is lost.
        // Preparation is therefore requested again here whenever one was still pending.
        if (ApplicationSettings.isFeatureEnabled("login_update") && isPreparingLaunchEvent) {
            prepareEventToLaunch(selectedEventOid);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        WebView myWebView = (WebView) findViewById(R.id.external_web_page);
        if (myWebView != null) {
            // The WebView's current URL is what getUrlFromBundle reloads after recreation.
            outState.putString("currentWebViewUrl", myWebView.getUrl());
        }
        outState.putString("auth_action", authenticationAction);
        outState.putString("choice", authenticationChoice);
        outState.putBoolean("isPreparingEvent", isPreparingLaunchEvent);
        outState.putString("selectedEventOid", selectedEventOid);
        outState.putBoolean("inactivityTimeout", inactivityTimeout);
    }


    /**
     * Marks the activity as stopped so no further dialogs are shown, and stops listening for event prepare results.
     */
    @Override
    protected void onStop() {

        activityStopped = true;
        // Results that arrive while stopped are not delivered. onStart re-requests them through
        // isPreparingLaunchEvent.
        unregisterEventDownloadBroadcastReceiver();
        super.onStop();
    }


    /**
     * Register a broadcast receiver for dealing with result of event prepare in background
     */
    private void registerEventDownloadBroadcastReceiver() {
        // defines the listener to the broadcast
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String eventOid = intent.getStringExtra("EventDownloadService.Extra.EventOid");
                String action = intent.getAction();
                // Cleared for any prepare result, even one for another event, so a later onStart
                // does not request preparation again.
                isPreparingLaunchEvent = false;

                // Only results for the event chosen on this screen act; other events' results are
                // ignored apart from the flag above.
                if (eventOid != null && eventOid.equals(selectedEventOid)) {

                    //dismiss the spinning progress dialog if any
                    SpinningProgressDialog thisDialog = getSpinningProgressDialogIfPresent();
                    if (thisDialog != null && thisDialog.getFragmentManager() != null) {
                        // Can run after the state has been saved, so the dismissal must not
                        // require saved state.
                        thisDialog.dismissAllowingStateLoss();
                    }

                    switch (action) {
                        case "com.pelnenix.eventDownloadService.prepare.failed":
                            AlertDialogFragment openEventErrorDialog = AlertDialogFragment.buildDialog(com.pelnenix.bearing.R.string.migration_error_title,
                                    com.pelnenix.bearing.R.string.general_migration_error,
                                    android.R.string.ok,
                                    new AlertDialogFragment.DialogOnClickListener() {
                                        @Override
                                        public void doPositiveClick(AlertDialogFragment dialog) {
                                            //show error message and do not launch event
                                            AuthenticationController.this.finish();
                                        }
                                    });
                            // Shown only while started. If the activity is stopped, no dialog
                            // appears and its finish-on-OK never runs.
                            if (!activityStopped) {
                                openEventErrorDialog.setCancelable(false);
                                openEventErrorDialog.show(getSupportFragmentManager());
                            }
                            break;

                        case "com.pelnenix.eventDownloadService.prepare.success":
                            // launch the event
                            Event.setSelectedEvent(eventOid);
                            Event event = SyncObject.findFirstByOid(Event.class, eventOid);
                            Intent intentSplash = new Intent(AuthenticationController.this, SplashController.class);
                            intentSplash.putExtra("com.pelnenix.activeEvent", event);
                            startActivity(intentSplash);
                            finish();
                            break;
                    }
                }

            }
        };

        // registers the receiver
        IntentFilter eventPrepareFilter = new IntentFilter();
        eventPrepareFilter.addAction("com.pelnenix.eventDownloadService.prepare.failed");
        eventPrepareFilter.addAction("com.pelnenix.eventDownloadService.prepare.success");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(broadcastReceiver, eventPrepareFilter);
    }

    /**
     * Unregister the broadcast receiver for the result of event prepare, if registered
     */
    private void unregisterEventDownloadBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
            mgr.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }


    /* ------------------------------------------------------------- */
    /* --------------------   Right Rotation  ---------------------- */
    /* ------------------------------------------------------------- */

    /**
     * Applies the screen orientation lock to this activity.
     */
    public void updateLockState() {
        // setup the screen lock
        ScreenLocker.updateLockState(this);
    }


    /* ------------------------------------------------------------- */
    /* ----------------------     Events     ----------------------- */
    /* ------------------------------------------------------------- */


    /**
     * Handles what to do when the back button within the avtionbar is pressed.
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean foundIt = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                foundIt = true;
                break;
            default:
                break;
        }
        // Up navigation is consumed here and behaves exactly like the system back button.
        return foundIt || super.onOptionsItemSelected(item);
    }

    /**
     * Theres the back button on the top of the activity and the back button on the NavBar. The
     * former calls onOptionsItemSelected. The latter this function.
     */
    @Override
    public void onBackPressed() {
        // Leaving without signing in is logged as ignored. After an inactivity timeout, the stored
        // OAuth2 tokens are also cleared off the UI thread.
        super.onBackPressed();
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE);

        if (inactivityTimeout) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    User.getInstance().clearOauth2Tokens();
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /* ------------------------------------------------------------- */
    /* --------------------   Authentication   --------------------- */
    /* ------------------------------------------------------------- */


    /**
     * Creates a new task to handle the provided uri. Used when we parse the authentication URI provided.
     *
     * @param uri
     */
    protected void handleHubCallback(Uri uri) {

        // No callback URI counts as a cancelled sign-in.
        if (uri == null) {
            returnToApp(false);
            return;
        }

        String authenticationMethod = uri.getQueryParameter("auth_method");
        String code = uri.getQueryParameter("code");
        String activeEventOid = Event.getSelectedEventOid();

        // Null-safe checks, because returnToApp clears authenticationAction.
        boolean isLogin = authenticationAction != null && authenticationAction.compareTo("login") == 0;
        boolean isSignUp = authenticationAction != null && authenticationAction.compareTo("signup") == 0;

        // An authentication request is made when any of these holds: login with a code; login
        // while the selected event already has a user profile; signup via a method other than
        // "pelnenix"; signup without a code. For example, a signup with
        // auth_method=pelnenix and a code matches none, so the app returns with success and no
        // request.
        boolean doASyncRequest = false;
        doASyncRequest = doASyncRequest || isLogin && code != null;
        doASyncRequest = doASyncRequest || isLogin && activeEventOid != null && User.getInstance().hasProfileForEvent(activeEventOid);
        doASyncRequest = doASyncRequest || isSignUp && (authenticationMethod != null && authenticationMethod.compareTo("pelnenix") != 0);
        doASyncRequest = doASyncRequest || isSignUp && code == null;

        if (doASyncRequest) {
            new AuthenticationRequest(AuthenticationController.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
        } else {
            returnToApp(true);
        }

    }


    /**
     * Shows a progress dialog.
     */
    public void didStartGetRequest() {
        if (DEBUG) {
            CCLogger.log(TAG, "didStartGetRequest", "Showing progress dialog");
        }

        // No dialog is shown while stopped. An existing one is replaced, not stacked.
        if (!activityStopped) {
            //If a spinning progress dialog is already present, dismiss it without an option
            //  to restore it during rotation and start a new one.
            SpinningProgressDialog thisDialog = getSpinningProgressDialogIfPresent();
            if (thisDialog != null) {
                thisDialog.dismissAllowingStateLoss();
            }
            thisDialog = new SpinningProgressDialog();
            thisDialog.show(getSupportFragmentManager(), "progress_indicator");
            // The title is set after show() on the new dialog instance.
            thisDialog.setTitle(getString(com.pelnenix.bearing.R.string.dialog_authenticating));
        }
    }

    /**
     * Removes the progress dialog.
     *
     * @param success
     */
    public void didFinishGetRequest(boolean success) {
        if (DEBUG) {
            CCLogger.log(TAG, "didFinishGetRequest", "Dismissing progress dialog");
        }

        // Dismiss the dialog whether we're stopped or not.
        SpinningProgressDialog thisDialog = getSpinningProgressDialogIfPresent();
        // Dismissed even when stopped, so no stale spinner remains on return.
        if (thisDialog != null && thisDialog.getFragmentManager() != null) {
            thisDialog.dismissAllowingStateLoss();
        }
        if (!success) {
            Toast.makeText(this, com.pelnenix.bearing.R.string.cc_authentication_failed, Toast.LENGTH_SHORT).show();
        }

        // A failure toast is shown first, then the result is delivered as cancelled.
        returnToApp(success);
    }

    /**
     * get if there is a present spinning progress dialog with tag "progress_indicator"
     *
     * @return
     */
    private SpinningProgressDialog getSpinningProgressDialogIfPresent() {
        SpinningProgressDialog dialog = null;
        // Only a fragment under that tag that is actually a SpinningProgressDialog is returned;
        // anything else yields null.
        if (getSupportFragmentManager() != null
                && getSupportFragmentManager().findFragmentByTag("progress_indicator") instanceof SpinningProgressDialog) {
            dialog = (SpinningProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_indicator");
        }
        return dialog;
    }

    /**
     * Download and prepare the event for launch
     *
     * @param eID event oid of the event previously selected
     */
    private void prepareEventToLaunch(String eID) {
        if (eID != null) {
            // Set before the network check, so when offline the next onStart tries again instead
            // of dropping the request.
            isPreparingLaunchEvent = true;

            // If no network is available, inform the user and do not proceed.
            if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                if (!activityStopped) {
                    SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
                }
                return;
            }

            // Registered before the service is started so that a quick result is not missed.
            registerEventDownloadBroadcastReceiver();
            EventDownloadService.preparingEvent(this, eID);
            // The download still starts when stopped; only the spinner is skipped.
            if (!activityStopped) {
                // If a spinning progress dialog is already present, dismiss it without an option
                //  to restore it during rotation and start a new one.
                SpinningProgressDialog thisDialog = getSpinningProgressDialogIfPresent();
                if (thisDialog != null) {
                    thisDialog.dismissAllowingStateLoss();
                }
                thisDialog = new SpinningProgressDialog();
                thisDialog.show(getSupportFragmentManager(), "progress_indicator");
                thisDialog.setTitle(getString(com.pelnenix.bearing.R.string.authentication_downloading_event));
            }
        }
    }

    /**
     * Leaves the authentication page and goes back to the app, setting the activity result. On success,
     * a selected event other than the current one is prepared for launch first.
     *
     * @param success True if authentication succeeded; false otherwise.
     */
    public void returnToApp(boolean success) {

        PreferencesHelper.setIsFirstLoad(false);
        // Cleared so a later hub callback matches neither login nor signup and only returns to the
        // app.
        authenticationAction = null;

        setResult(success ? RESULT_OK : RESULT_CANCELED);
        // When sign-in succeeds and an event other than the current one was chosen, the activity
        // stays open to download it. The broadcast receiver then finishes it, or the error
        // dialog's OK does. The result is already RESULT_OK.
        if (success && ApplicationSettings.isFeatureEnabled("login_update")
                && selectedEventOid != null && !selectedEventOid.equals(Event.getSelectedEventOid())) {
            prepareEventToLaunch(selectedEventOid);
        } else {
            finish();
        }
    }

    /**
     * Called when the activity is finishing.
     */
    @Override
    public void finish() {

        // Every exit path unregisters the receiver here, so it never outlives the activity.
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }

    /* ------------------------------------------------------------- */
    /* ----------------------      CLASS     ----------------------- */
    /* ------------------------------------------------------------- */

    /**
     * The AuthenticationWebViewClient intercepts the hub callback URLs and shows a progress dialog
     * while pages are loading.
     */
    private final class AuthenticationWebViewClient extends WebViewClient {
        private SpinningProgressDialog dialog;

        /**
         * Determines what should be done when loading the URL.
         *
         * Return true to override the url loading and execute our own logic.
         * Return false to prevent overriding the loading and load the url as usual.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean overriding = false;

            // URLs starting with "nx" are consumed as hub callbacks. Returning true keeps the
            // WebView from trying to load them.
            if (url.startsWith("nx")) {
                overriding = true;
                handleHubCallback(Uri.parse(url));
            }
            return overriding;
        }

        /**
         * Load the spinning progress dialog while the webpage is loading.
         *
         * @param view The WebView that is initiating the callback.
         * @param url The url to be loaded.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // At most one loading dialog per client. None is shown during a configuration change
            // or after onStop.
            if (!activityStopped && dialog == null && !isChangingConfigurations()) {
                dialog = SpinningProgressDialog.showDialog(getSupportFragmentManager());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A dialog with no fragment manager is no longer attached and is left alone.
            if (dialog != null && dialog.getFragmentManager() != null) {
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
        }
    }
}

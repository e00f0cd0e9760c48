/*
 * Hosts the event directory screen as a drawer activity. On creation it finishes duplicate
 * launcher instances, forwards any pending nx URL to another screen, adds a headless download
 * helper fragment, and starts the analytics, beacon and scan-upload services. On start, if the
 * startup task is still needed, it shows a ProgressDialogFragment, listens for local broadcasts
 * from StartupService that drive the dialog's message and bar, and waits for the finished
 * broadcast; otherwise it calls onAppStartupTaskFinished directly. That method places the
 * directory fragment, checks push support, sets the title, starts a one-minute user refresh loop
 * through the activity's own run(), and may jump straight to an event named in a data URI. onStop
 * unregisters the receiver, stops the loop and cancels HTTP requests tied to this context.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.beacons.BeaconMonitoringService;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

import org.json.JSONObject;

/**
 * The activity implements Runnable so that it is itself the task posted to userUpdateHandler, and
 * removeCallbacks(this) cancels exactly that posting.
 */
public class EventDirectoryController extends BaseDrawerActivity implements ManagedPermissionActivity, Runnable
{
    /**
     * Created while the activity is constructed on the main thread, so run() and its rescheduling
     * execute on the UI thread.
     */
    private Handler userUpdateHandler = new Handler();
    /**
     * Created on the first completed startup and reused by later starts of the same activity
     * instance.
     */
    private PushCheckerDialog checker;
    private static final String TAG = EventDirectoryController.class.getSimpleName();

    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    private PermissionManager permissionManager;

    /**
     * Replaced by registerLocalBroadcastListener whenever the startup task is needed, and read by
     * unregisterLocalBroadcastListener; it is null until the first registration.
     */
    BroadcastReceiver receiver;

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_event_directory;
    }

    @Override
    protected void onDrawerOpen()
    {

    }

    @Override
    protected void onDrawerClose()
    {
        KeyboardHelper.dismissKeyboard(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	// Stores the screenshot flag from the launching intent, defaulting to false;
	// onAppStartupTaskFinished reads it back to turn push notifications off.
	PreferencesHelper.setIsScreenshotMode(getIntent().getBooleanExtra("screenshot_mode", false));

        // ensure only one instance of this controller is active.  If not, close this instance
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) &&
            getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN))
        {
            // A launcher relaunch (MAIN action with LAUNCHER category) into a task that already
            // has a root closes this instance, so none of the setup in the else branch runs for
            // it.
            this.finish();
        }
        else
        {
            // Open the requested nx url if there is one
            final Bundle extras = this.getIntent().getExtras();

            if (DEBUG)
            {
                CCLogger.log(TAG, "onCreate", String.format("intent = %s, intent extras = %s", getIntent(), extras != null ? extras.keySet() : "NULL"));
            }

            if (extras != null)
            {
                // A missing or empty value means there is nothing to forward, and the block is
                // skipped.
                final String nxUrl = extras.getString("nx_url_to_open_next");

                if (!TextUtils.isEmpty(nxUrl))
                {
                    // This optional bundle is merged into the built intent so the target screen
                    // receives the extra data sent with the URL.
                    final Bundle extrasAfter = extras.getBundle("com.pelnenix.extraData");

                    try
                    {
                        IntentBuilder builder = new IntentBuilder();
                        // A null intent means the URL did not map to a screen, and nothing is
                        // started; any exception is caught and logged so a bad URL does not abort
                        // the rest of onCreate.
                        final Intent intent = builder.buildBaseActivityIntentFromNxUrl(this, nxUrl);

                        if (null != intent)
                        {
                            if (null != extrasAfter)
                            {
                                intent.putExtras(extrasAfter);
                            }
                            startActivity(intent);
                        }
                    }
                    catch (Exception e)
                    {
                        CCLogger.error(TAG, "onCreate", String.format("Error opening nx url = %s. savedInstanceState = %s, Error message = %s", nxUrl, savedInstanceState, e.getLocalizedMessage()), e);
                    }
                }
            }

            // Set before anything else can call onRequestPermissionsResult or
            // getPermissionManager, both of which read this field.
            this.permissionManager = new PermissionManager(this);

            // Add the EventDownloadHelper if it is not already present
            if (getSupportFragmentManager().findFragmentByTag("download_manager") == null)
            {
                permissionManager = new PermissionManager(this);

                final EventDownloadHelper eventDownloadHelper = new EventDownloadHelper();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The fragment has no container and is added under the tag "download_manager"; the
                // tag check keeps a recreated activity, whose fragments are restored, from adding
                // a second copy.
                ft.add(eventDownloadHelper, "download_manager");
                ft.commit();
            }

            //Start the analytics engine service
            Intent analyticsEntgineIntent = new Intent(EventDirectoryController.this, AnalyticsEngine.class);
            startService(analyticsEntgineIntent);

            // Start scanning for beacons
            BeaconMonitoringService.startService(this, "event-directory-opened");

            // kick off the scan uploader
            ScansUploadingService.startService(this, "event-directory-opened");

            // When startup is still pending, the fragment is placed later by
            // onAppStartupTaskFinished once StartupService reports that it has finished.
            if (!StartupService.startupTaskNeeded())
            {
                // make sure the EventDirectoryFragment is visible
                Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");
                // The slot is replaced when it is empty or holds another fragment type; an
                // existing EventDirectoryFragment is kept so its state survives.
                if (frag == null || !(frag instanceof EventDirectoryFragment))
                {
                    exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Results are routed to the manager created in onCreate, which owns the pending permission
        // requests.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager()
    {
        return this.permissionManager;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Every start takes one of two paths: either the progress dialog, listener and service are
        // started, or the completion path runs immediately. In both cases onAppStartupTaskFinished
        // eventually restarts the refresh loop that onStop cancels.
        if (StartupService.startupTaskNeeded())
        {
            showProgressDialog();
            // The listener is registered before the service starts so that the started, progress
            // and finished broadcasts are not missed.
            registerLocalBroadcastListener();
            startService(new Intent(this, StartupService.class));
        }
        else
        {
            onAppStartupTaskFinished();
        }

        PendingNotificationsCount.getInstance().clear();

        Intent i = this.getIntent();
        // An email confirmation link is passed on to AuthenticationController with the same data
        // URI, and the directory closes.
        if (i != null && isRedirectedFromEmailConfirmation())
        {
            Intent authIntent = new Intent();
            authIntent.setClass(this, AuthenticationController.class);
            authIntent.setData(i.getData());
            startActivity(authIntent);
            finish();
        }

    }

    /**
     * All four conditions must hold. For example, with "login_update" enabled, a URI carrying
     * confirmation_token=abc and event_oid=123 returns true, while a URI missing either parameter
     * returns false.
     */
    private boolean isRedirectedFromEmailConfirmation()
    {
        // check if email verification is enabled for the app and we know what event we're trying to open
        return ApplicationSettings.isFeatureEnabled("login_update") &&
               getIntent().getData() != null &&
               !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token")) &&
               !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid"));
    }

    /**
     * Removing the pending posting first keeps a single loop alive even when this is called
     * repeatedly.
     */
    private void updateUserInfo()
    {
        // (re)start the periodic user update
        userUpdateHandler.removeCallbacks(this);
        // Posting runs run() on the handler's next message rather than synchronously inside the
        // caller.
        userUpdateHandler.post(this);
    }

    /**
     * Each pass cancels any pending posting, starts a background refresh when the network is up,
     * and then schedules the next pass whether or not the network was available, so the loop
     * continues until onStop or updateUserInfo removes it.
     */
    public void run()
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "updateUserInfo", "Runnable.run");
        }

        userUpdateHandler.removeCallbacks(this);

        if (NetworkAvailabilityCheck.isNetworkAvailable())
        {
            // The update runs off the UI thread in doNamedInBackground; onPostExecute then calls
            // handleUserUpdate back on the UI thread.
            NamedAsyncTask<Void, Void, Void> updateUser = new NamedAsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doNamedInBackground(Void... voids)
                {
                    User.getInstance().updateSynchronously();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    handleUserUpdate();
                }
            };

            updateUser.execute();
        }

        // 60 * 1000L is 60,000 ms, or one minute, and the L suffix keeps the arithmetic in long.
        userUpdateHandler.postDelayed(this, 60 * 1000L);
    }

    /**
     * The cleanup applies only to authenticated users who are not app-level admins, and deletion
     * happens only when the count is above zero.
     */
    private void handleUserUpdate()
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            //check to see if the user's profile is admin at app level; if not, delete any dissociated preview events
            boolean isAdmin = User.getInstance().isAdminAtAppLevel();

            if (DEBUG)
            {
                CCLogger.log(TAG, "handleUserUpdateInEventDirectory", String.format("isAdmin = %s", isAdmin));
            }

            if (!isAdmin)
            {
                int count = User.getInstance().getDissociatedPreviewEventsCount();
                if (count > 0)
                {
                    User.getInstance().deleteDissociatedPreviewEvents();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clearing the selection on each resume means that returning to the directory from an
        // event drops the previously selected event.
        Event.setSelectedEvent((JSONObject) null);
    }

    @Override
    protected void onPause()
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "onPause called");
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "onStop called");
        }

        super.onStop();

        // Pairs with the registration made in onStart when the startup task is needed.
        unregisterLocalBroadcastListener();

        // Stops the refresh loop while the screen is not visible; onAppStartupTaskFinished
        // restarts it on the next start.
        userUpdateHandler.removeCallbacks(this);

        // Cancel any pending requests in this context
        CompassHttpClient.cancelAllRequestsInContext(this);
    }

    private void registerLocalBroadcastListener()
    {
        // A new receiver instance is created on each registration and overwrites the field.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String broadcastAction = intent.getAction();

                if ("com.pelnenix.SPLASH_TASK_STARTED".equals(broadcastAction))
                {
                    // showProgressDialog does nothing if a dialog is already showing, so a
                    // repeated started broadcast does not stack dialogs.
                    showProgressDialog();

                    if (DEBUG)
                    {
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has started");
                    }
                }
                else if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(broadcastAction))
                {
                    // A progress broadcast carries either a message or an integer progress, and
                    // the message takes precedence; the -1 default marks a missing progress extra,
                    // which is ignored.
                    String message = intent.getStringExtra("message");

                    if (null != message)
                    {
                        setDialogMessage(message);

                        if (DEBUG)
                        {
                            CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + message);
                        }
                    }
                    else
                    {
                        int progress = intent.getIntExtra("progress", -1);

                        if (-1 != progress)
                        {
                            // setBarProgress clamps the value to the range 0..100 before applying
                            // it.
                            setBarProgress(progress);

                            if (DEBUG)
                            {
                                CCLogger.verbose(TAG, "onReceive: ", "startup task in progress: " + progress);
                            }
                        }
                    }
                }
                else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(broadcastAction))
                {
                    // The finished broadcast runs the same completion path that onStart takes when
                    // no startup is needed.
                    onAppStartupTaskFinished();

                    if (DEBUG)
                    {
                        CCLogger.verbose(TAG, "onReceive: ", "startup task has finished");
                    }
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        // The application context's manager is used here and again in
        // unregisterLocalBroadcastListener, so the receiver is added to and removed from the same
        // instance.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());

        if (null != manager)
        {
            manager.registerReceiver(receiver, filter);
        }
    }

    private void unregisterLocalBroadcastListener()
    {
        if (null != receiver)
        {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            manager.unregisterReceiver(receiver);
        }
    }

    private void onAppStartupTaskFinished()
    {
        updateTheme();
        // Works whether or not a dialog is showing, so it is also safe on the direct path from
        // onStart.
        dismissProgressDialog();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("centerFragment");

        if (frag == null || !(frag instanceof EventDirectoryFragment))
        {
            exchangeFragmentByTag(new EventDirectoryFragment(), "centerFragment", R.id.container);
        }

        if (checker == null)
        {
            checker = new PushCheckerDialog(this);
        }


	// Push is turned off in screenshot mode, and the Play Services check below still runs
	// afterwards.
	if(PreferencesHelper.getIsScreenshotMode())
	{
            NotificationSyncHelper.enablePushNotifications(false);
        }

	// Without Play Services, push notifications are disabled instead of checked.
	if (checkPlayServices())
        {
            checker.checkForPush();
        }
        else
        {
            NotificationSyncHelper.enablePushNotifications(false);
        }

        //set the header text
        String customHeader = AppSetting.settingValueForName("appDisplayName");
        // The "appDisplayName" app setting overrides the default title, and a null value means the
        // setting is absent.
        if (customHeader != null)
        {
            this.setTitle(customHeader);
        }
        else
        {
            this.setTitle(getString(com.pelnenix.bearing.R.string.cc_event_directory));
        }


        // Restarts the one-minute refresh loop each time startup completes.
        updateUserInfo();

        // See if we are coming in on a super url
        Uri data = this.getIntent().getData();

        if (data != null)
        {
            // A data URI carrying event_oid, other than an email confirmation link, selects that
            // event and opens SplashController with it.
            // The event passed may be null if no local row matches, and the directory then closes.
            Uri uri = Uri.parse(data.toString());
            String eventOidToOpen = uri.getQueryParameter("event_oid");


            if (!TextUtils.isEmpty(eventOidToOpen) && !isRedirectedFromEmailConfirmation())
            {
                // The event is selected by its oid before the local lookup, so the selection is
                // set even if no matching row exists.
                Event.setSelectedEvent(eventOidToOpen);

                Event event = SyncObject.findFirstByOid(Event.class, eventOidToOpen);

                Intent guideIntent = new Intent(this, SplashController.class);
                guideIntent.putExtra("com.pelnenix.activeEvent", event);

                startActivity(guideIntent);
                // Finishing removes the directory from the back stack, so leaving the guide does
                // not return here.
                finish();
            }
        }

    }

    /**
     * Out-of-range values are clamped, for example 130 becomes 100, -5 becomes 0, and 42 is
     * unchanged. Nothing happens if no dialog is showing.
     */
    public void setBarProgress(final int progressPercent)
    {
        int newProgress = progressPercent;

        if (progressPercent > 100)
        {
            newProgress = 100;
        }

        if (progressPercent < 0)
        {
            newProgress = 0;
        }

        Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");

        if (prev != null)
        {
            // The cast relies on "progressDialogTag" being used only by showProgressDialog for a
            // ProgressDialogFragment.
            ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
            dialog.setProgress(newProgress);

        }
    }

    private void showProgressDialog()
    {
        // Only show the dialog if one isn't already showing
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        // A destroyed fragment manager means the activity is gone, and showing the dialog would
        // fail; the tag lookup keeps a second dialog from stacking on the first.
        if (fragmentManager != null && !fragmentManager.isDestroyed() && fragmentManager.findFragmentByTag("progressDialogTag") == null)
        {
            dialog.show(fragmentManager, "progressDialogTag");
        }
    }
    private void dismissProgressDialog()
    {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");

        if (prev != null)
        {
            DialogFragment dialogFragment = (DialogFragment) prev;
            // Allowing state loss lets the dialog be dismissed after the activity state is saved,
            // such as when a finished broadcast arrives late, without an IllegalStateException.
            dialogFragment.dismissAllowingStateLoss();
        }
    }

    public void setDialogMessage(final String message)
    {
        // The update is routed to the main thread and runs immediately if the caller is already on
        // it.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Fragment prev = getSupportFragmentManager().findFragmentByTag("progressDialogTag");

                if (prev != null)
                {
                    ProgressDialogFragment dialog = (ProgressDialogFragment) prev;
                    dialog.setMessage(message);
                }
            }
        });
    }


    /**
     * Returns true only for SUCCESS. A user-resolvable error shows the system error dialog with
     * 9000 as its request code; both failure kinds are logged and return false.
     */
    private boolean checkPlayServices()
    {
        boolean result;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
                CCLogger.log(TAG, "Google API is not available. Result code: " + resultCode);
            }
            else
            {
                CCLogger.log(TAG, "This device is not supported.");
            }

            result = false;
        }
        else
        {
            result = true;
        }

        return result;
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the intent lets the getIntent() calls in onStart and onAppStartupTaskFinished
        // see the new URI and extras instead of the original launching intent.
        this.setIntent(intent);
    }

    @Override
    protected DBContext.DBContextType getDBContextType()
    {
        // Runs this screen against the app-level database context rather than an event context.
        return DBContext.DBContextType.APP;
    }

    @Override
    protected boolean isBadgeable()
    {
        // The directory screen shows no badge.
        return false;
    }

    /**
     * Keeps the message and percentage in fields so that values set before onCreateDialog, or
     * before the dialog is rebuilt, are applied when the dialog is created.
     */
    @Instrumented
    public static class ProgressDialogFragment extends DialogFragment
    {
        private ProgressDialog dialog;
        private int percentage = 0;
        /**
         * The default message is read from resources through the application context when the
         * fragment is constructed.
         */
        private String message = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_dialog_initializing);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            dialog = new ProgressDialog(getActivity());

            // Horizontal progress bar
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(message);
            dialog.setProgress(percentage);
            // Not cancelable by the user; it closes only through dismissProgressDialog.
            dialog.setCancelable(false);

            return dialog;
        }

        public void setMessage(final String message)
        {
            this.message = message;

            // The dialog is null before onCreateDialog runs; the stored value is then applied when
            // the dialog is built.
            if (this.dialog != null)
            {
                this.dialog.setMessage(this.message);
            }
        }

        public void setProgress(final int percentage)
        {
            this.percentage = percentage;

            if (this.dialog != null)
            {
                this.dialog.setProgress(this.percentage);
            }
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Reports the dialog as a started activity to the state monitor, and onStop reports
            // the matching stop.
            ApplicationStateMonitor.getInstance().activityStarted();
        }

        @Override
        public void onStop()
        {
            super.onStop();

            // Notify AppStateMonitor that this activity has stopped.
            ApplicationStateMonitor.getInstance().activityStopped();
        }
    }
}

/*
 * Abstract base activity for event-guide screens that holds the active event and routes
 * drawer-menu actions, permission results, profile-photo results and local broadcasts. onCreate
 * restores or creates the active event, then the banner fragment on tablets, then a headless
 * AccessHandler fragment that is given that event. onStart registers the user/migration receiver
 * and, when the "game" feature is on, an achievement receiver; onStop unregisters both and cancels
 * HTTP requests tied to this activity. View clicks and menu actions end in
 * DrawerNavigationHelper.open or startActivity. The achievement and navigation tasks run on the
 * AsyncTask thread pool and touch the UI in onPostExecute only if they were not cancelled when the
 * activity detached.
 */
package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasExpandableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.INavigable;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.widget.AchievementDialogFragment;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.LoadableImageView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executor;

public abstract class GuideActivity extends BaseDrawerActivity implements View.OnClickListener,
    ActiveEventHelper.IActiveEventContext,DrawerNavigationHelper.NavigationDrawerCallbacks,
    ManagedPermissionActivity, MenuItemSelectionHandler.MenuItemSelectionActions {
    static final String TAG = GuideActivity.class.getSimpleName();
    /**
     * Read once per instance from DebugConstants; it gates the extra logging in onStop, onDestroy,
     * the broadcast receiver and navigateToLaunchItem.
     */
    private final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * Set through setActiveEvent, which ActiveEventHelper.initActiveEvent drives in onCreate, and
     * written out by saveActiveEvent. It may be null, which logOut and registerPlayerAction check
     * for.
     */
    protected Event event;

    private PermissionManager permissionManager;

    private ProfilePhotoUploader profilePhotoUploader;

    /**
     * A new receiver is built on every onStart and unregistered in onStop; the field is not
     * cleared afterwards, because the next onStart replaces it.
     */
    BroadcastReceiver receiver;

    /**
     * Non-null only while registered, so the null checks in registerGameBroadcastReceiver and
     * unregisterGameBroadcastReceiver keep it from being registered twice or unregistered twice.
     */
    private BroadcastReceiver gameReceiver;

    private AccessHandler accessHandler;

    BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Assigned only on tablets, so on phones it stays null; onDestroy also sets it back to null.
     */
    protected BannerFragment bannerFragment;

    /**
     * Creates the factory on the first call and reuses it after that, so the user icon view and
     * onDestroy both get their handler from the same factory.
     */
    public BitmapHandler getBitmapHandler(){
        if(bitmapHandlerFactory == null)
        {
            bitmapHandlerFactory = new BitmapHandlerFactory(this);
        }
        return bitmapHandlerFactory.getBitmapHandler();

    }

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    @Override
    protected int specifyContentViewId() {
        // The "side_nav" feature flag picks the layout: with side_nav on, the expandable guide
        // layout is used, otherwise the plain one.
        return ApplicationSettings.isFeatureEnabled("side_nav")
                ? R.layout.view_expandable_event_guide
                : R.layout.view_event_guide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only tablets get a banner; this must run after super.onCreate so that the content view
        // holding sm_layout_banner already exists.
        if (ApplicationDelegate.isTablet()) {
            initBannerFragment(savedInstanceState);
        }

        // The active event must be set before restoreAccessHandlerReference, because a newly
        // created AccessHandler copies getActiveEvent() into its arguments.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // Created here so that onStart can register it and onActivityResult can use it for request
        // 11.
        profilePhotoUploader = new ProfilePhotoUploader();
        restoreAccessHandlerReference(savedInstanceState);
        AsyncTask<Void, Void, Void> startupTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };
        AsyncTaskInstrumentation.execute(startupTask, new Void[0]);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isTablet()) {
            displayUserInfo();
        }
        // Each registration here is paired with an unregister call in onStop.
        profilePhotoUploader.register(this);
        initBroadcastReceiver();
        registerGameBroadcastReceiver();
    }

    /**
     * Sub-classes may override if they don't want to create a BannerFragment.
     */
    protected void initBannerFragment(Bundle savedInstanceState) {
        // On first creation the banner is added into sm_layout_banner. After recreation the
        // fragment manager has already restored it, so the existing instance is looked up by
        // BANNER_TAG and no duplicate is added.
        if (savedInstanceState == null) {
            bannerFragment = new BannerFragment();
            this.exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
        } else {
            bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
        }
    }

    private void unregisterGameBroadcastReceiver() {
        // After unregistering, the field is cleared so that the next onStart can register a new
        // receiver.
        if (ApplicationSettings.isFeatureEnabled("game") && gameReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(gameReceiver);
            gameReceiver = null;
        }
    }

    private void registerGameBroadcastReceiver() {
        // Registers only when the game feature is on and no receiver is held yet, so an onStart
        // that follows an onStart without an onStop does not register a second receiver.
        if (ApplicationSettings.isFeatureEnabled("game") && gameReceiver == null) {
            gameReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    processGameAction(intent);
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelnenix.game.achievementAwarded");

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.registerReceiver(gameReceiver, intentFilter);
        }
    }

    /**
     * Subclasses may override this to handle other game actions. For an achievement award, it
     * reads the "uid" extra, loads the matching Achievement for the active event off the main
     * thread and then shows it in a dialog.
     */
    protected void processGameAction(Intent intent) {
        String action = intent.getAction();
        if ("com.pelnenix.game.achievementAwarded".equals(action)) {
            Bundle bundle = intent.getExtras();
            String achievementUID = bundle.getString("uid");

            AsyncTask<String, Void, Achievement> showAchievementTask = new CustomAsyncTask<String, Void, Achievement>(this) {
                @Override
                protected Achievement doInBackground(String... params) {
                    Achievement achievement = null;
                    Event event = getActiveEvent();
                    if (event != null) {
                        String eventOid = event.getOid();
                        if (!TextUtils.isEmpty(eventOid)) {
                            // Because || short-circuits, Player.loadCurrentPlayer is only tried
                            // when there is no current player and a content resolver exists. The
                            // achievement is loaded if any of the three terms holds; if all three
                            // fail, the task returns null and no dialog is shown.
                            Player currentPlayer = Player.getCurrentPlayer();

                            // make sure we've initialized the player
                            if (currentPlayer != null || getContentResolver() == null ||
                                    Player.loadCurrentPlayer(getContentResolver(), getActiveEvent().getOid()) != null) {
                                achievement = Achievement.load(getContentResolver(), eventOid, params[0]);
                            }
                        }
                    }
                    return achievement;
                }

                @Override
                protected void onActivityDetached() {
                    // Once cancelled, isCancelled() is true in onPostExecute, so no dialog is
                    // shown for an activity that has detached.
                    cancel(true);
                }

                @Override
                protected void onPostExecute(Achievement achievement) {
                    super.onPostExecute(achievement);
                    // Showing a dialog fragment after the activity has saved its state throws
                    // IllegalStateException; here that exception is logged rather than allowed to
                    // crash the app.
                    try {
                        if (!isCancelled() && achievement != null) {
                            AchievementDialogFragment.show(getSupportFragmentManager(), achievement);
                        }
                    } catch (IllegalStateException e) {
                        CCLogger.warn(TAG, "registerGameBroadcastReceiver : onPostExecute", "Activity destroyed - catching AchievementDialogFragment state.  " + e);
                    }
                }
            };
            // Runs on the shared thread pool, so this lookup does not wait behind tasks on the
            // serial default executor.
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            AsyncTaskInstrumentation.executeOnExecutor(showAchievementTask, executor, new String[]{achievementUID});
        }
    }

    @Override
    public PermissionManager getPermissionManager(){
        // Lazily creates one manager and keeps it, so permission requests and the results
        // forwarded below go through the same instance.
        if(permissionManager == null){
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStop() {
        if(DEBUG) CCLogger.log(TAG, "onStop");
        super.onStop();

        // receiver is null only if onStart never ran on this instance.
        if(receiver != null){
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            localBroadcastManager.unregisterReceiver(receiver);
        }

        // Cancels any pending HTTP requests made with this activity as their context, so their
        // callbacks do not reach a stopped screen.
        CompassHttpClient.cancelAllRequestsInContext(this);
        profilePhotoUploader.unregister(this);

        unregisterGameBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        if(DEBUG) CCLogger.log(TAG, "onDestroy", String.format("exiting event : %s", Event.getSelectedEventOid()));

        // Give up reference to the Fragment.
        bannerFragment = null;

        // getBitmapHandler creates the factory if nothing used it before. An IOException from
        // close is logged rather than rethrown, so super.onDestroy still runs.
        BitmapHandler bitmapHandler = getBitmapHandler();
        try {
            if (bitmapHandler != null) {
                bitmapHandler.close();
            }
        }
        catch (IOException e) {
            CCLogger.error(TAG, "onDestroy", String.format("failed to close resources. error message = %s", e.getLocalizedMessage()), e);
        }

        // If the event-DB Resources returned by getResources() implements Closeable, it is closed
        // too, and any failure to close it is ignored.
        if (getResources() instanceof Closeable) {
            try {
                Closeable resources = (Closeable) getResources();
                resources.close();
            }
            catch(IOException e){}

        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the active event so that ActiveEventHelper.initActiveEvent can restore it in
        // onCreate after the activity is recreated.
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    /*
        Overridden to get Resources related to the DB.
     */
    @Override
    public Resources getResources() {
        // Every getResources() call returns the EVENT database-context resources, including calls
        // made by the framework and the string lookup in showMyBadge.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 11 matches the one used by editProfilePhoto. On RESULT_OK the uploader
        // returns a progress dialog, which is shown under the tag "progress_indicator".
        if (11 == requestCode && resultCode == Activity.RESULT_OK) {
                profilePhotoUploader.uploadPhotoForResult(data, this).show(getSupportFragmentManager(), "progress_indicator");
        }

        // Every result, including request 11 and failed results, is also passed to the fragment
        // tagged "centerFragment" when that fragment exists.
        Fragment centerFragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (centerFragment != null) {
            centerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(final Event event){
        this.event = event;
    }

    @Override
    public void onClick(View view) {
        // Clickable views carry their target in the view tag, and tags that are not INavigable are
        // ignored. A LaunchItem also logs analytics and is passed on; any other INavigable is
        // navigated to with a null launchItem.
        Object item = view.getTag();
        if (item instanceof INavigable) {
            String url = ((INavigable) item).getUrl();
            LaunchItem launchItem = null;

            if (item instanceof LaunchItem) {
                launchItem = (LaunchItem) item;
                AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, launchItem.getAppUrl(), url);
                AnalyticsEngine.logEventLaunchItemSelectedMetrics(launchItem);
            }

            navigateToLaunchItem(url, launchItem);
        }
    }

    public void navigateToLaunchItem(final String url, final LaunchItem launchItem) {
        if (DEBUG) {
            CCLogger.log(TAG, "navigateToUrl", String.format("opening url = %s, launchItem = %s", url, launchItem));
        }

        // Only a full-text-search URL with an unlocked launch item opens directly through
        // IntentBuilder, and nothing happens if that builder returns null. Locked items, a null
        // launchItem and all other URLs go through DrawerNavigationHelper.open instead.
        if (url.startsWith("nx://fullTextSearch") && launchItem != null && !launchItem.isLocked()) {
            IntentBuilder builder = new IntentBuilder();
            Intent intent = builder.buildBaseActivityIntentFromNxUrl(GuideActivity.this, url);
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            // The start time is captured here so that the DEBUG_SYNC log can report the elapsed
            // nanoseconds once the navigation runs in onPostExecute.
            final long navigationStart = System.nanoTime();
            if (DebugConstants.DEBUG_SYNC) {
                CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation started at " + navigationStart);
            }
            // The background step does nothing. The navigation itself runs in onPostExecute on the
            // main thread and is skipped if the task was cancelled because the activity detached.
            CustomAsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>(this) {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }

                @Override
                protected void onActivityDetached() {
                    cancel(true);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (isCancelled()) {
                        return;
                    }
                    DrawerNavigationHelper.open(url, GuideActivity.this, launchItem);
                    if (DebugConstants.DEBUG_SYNC) {
                        CCLogger.verbose(TAG, "navigateToLaunchItem: ", "navigation took " + (System.nanoTime() - navigationStart));
                    }
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
        }
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(DEBUG) CCLogger.log(TAG, "initBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
                String action = intent.getAction();
                // The filter below admits only these three actions; any other action matches no
                // case and is ignored.
                switch (action) {
                    case "com.pelnenix.userUpdated":
                        displayUserInfo();
                        break;
                    case "com.pelnenix.didMigrateDb":
                        String eventOid = null;
                        if (intent.getExtras() != null){
                            eventOid = intent.getExtras().getString("oid");
                        }
                        // The map is unpacked only when the migrated database belongs to the
                        // selected event. If the extras or "oid" are missing, eventOid stays null
                        // and the unpack is skipped.
                        if(eventOid != null && eventOid.equals(Event.getSelectedEventOid())) {
                            MapInflateManager inflateManager = MapInflateManager.getInstance(GuideActivity.this);
                            inflateManager.startMapUnpack();
                        }
                        break;
                    case "com.pelnenix.userAddedToAttendeeList":
                        if(DebugConstants.DEBUG_MESSAGING) {
                            CCLogger.log(TAG, "initBroadcastReceiver", "User added to attendee list.");
                        }
                        break;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.didMigrateDb");
        intentFilter.addAction("com.pelnenix.userUpdated");
        intentFilter.addAction("com.pelnenix.userAddedToAttendeeList");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
        // If no manager is returned, the receiver is built but not registered, and onStop's
        // unregister call then has no registration to remove.
        if(localBroadcastManager != null) {
            localBroadcastManager.registerReceiver(receiver, intentFilter);
        }
    }

    public void displayUserInfo() {

        // Runs only on tablets, and only when no event is selected or side_nav is off.
        // Unauthenticated users get the container hidden. If either the name view or the icon view
        // is missing, neither is updated.
        if (ApplicationDelegate.isTablet() && (Event.getSelectedEvent() == null || !ApplicationSettings.isFeatureEnabled("side_nav"))) {
            if (!isFinishing()) {
                final LinearLayout infoContainer = (LinearLayout) findViewById(R.id.cc_event_extras_user_info_container);
                if (!AuthenticationHelper.isAuthenticated()) {
                    if (infoContainer != null)
                        infoContainer.setVisibility(View.GONE);
                } else if (infoContainer != null) {
                    infoContainer.setVisibility(View.VISIBLE);

                    TextView userNameField = (TextView) findViewById(R.id.cc_user_name);
                    LoadableImageView userIconField = (LoadableImageView) findViewById(R.id.cc_user_icon_async);

                    if (userNameField != null && userIconField != null) {
                        userNameField.setText(User.getInstance().displayName());
                        userNameField.setVisibility(View.VISIBLE);

                        ILoadable loadable = User.getInstance().getUserIcon();
                        if (loadable != null) {
                            // The icon view gets the activity's shared bitmap handler, which
                            // onDestroy closes. When the user has no icon loadable, the icon view
                            // is hidden.
                            userIconField.setBitmapHandler(getBitmapHandler());
                            userIconField.setLoadable(loadable);
                            userIconField.setVisibility(View.VISIBLE);
                        } else {
                            userIconField.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    private void restoreAccessHandlerReference(final Bundle savedState) {
        // After recreation the fragment manager has restored the headless fragment, so it is
        // looked up by "access_handler". Otherwise a new one is created with the active event as
        // its parcelable argument and added without a container view.
        if (savedState != null) {
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");
        } else {
            accessHandler = new AccessHandler();
            Bundle args = new Bundle();
            args.putParcelable("com.pelnenix.activeEvent", getActiveEvent());
            accessHandler.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    public void returnToEventDirectory(View view) {
        // The view argument is not read here, so logOut can pass null.
        backToAllEvents();
    }

    @Override
    public void backToAllEvents() {
        // Open the Event Directory
        IntentBuilder intentBuilder = new IntentBuilder();
        // Opens the directory and then finishes this guide, which removes it from the back stack.
        startActivity(intentBuilder.buildEventDirectoryIntent(this));
        finish();
    }

    @Override
    public void logOut() {
        // After logout cleanup finishes, a preview event returns the user to the directory and any
        // other event reopens its guide. If there is no active event, nothing further happens.
        CleanupLogoutTaskDelegate callback = new CleanupLogoutTaskDelegate() {
            public void cleanupFinished() {
                if(GuideActivity.this.event != null) {
                    if (GuideActivity.this.event.isPreview()) {
                        returnToEventDirectory(null);
                    } else {
                        openEventGuide(GuideActivity.this.event.getOid());
                    }
                }
            }
        };
        AuthenticationHelper.logOut(this, callback);
    }

    protected void openEventGuide(final String eventOid) {
        // Marks the event as selected and resets the guide drawer to its default view. It closes
        // the phone drawer if that drawer is open, then starts the guide return intent. That
        // intent carries the current active event, not one looked up from eventOid.
        Event.setSelectedEvent(eventOid);

        if (this instanceof EventGuideController) {
            // Tablets and phones host the drawer fragment under different tags, so the tag is
            // chosen by device type.
            Fragment eventExtrasFragment = getSupportFragmentManager().findFragmentByTag((ApplicationDelegate.isTablet())
                    ? "drawerFragmentTablet" : "drawerFragmentPhone");
            if (eventExtrasFragment instanceof EventExtrasExpandableFragment) {
                ((EventExtrasExpandableFragment) eventExtrasFragment).returnDefaultView();
            }
        }

        if (!ApplicationDelegate.isTablet() && isDrawerOpen()) {
            closeDrawer();
        }

        IntentBuilder intentBuilder = new IntentBuilder();
        Intent eventGuideIntent = intentBuilder.buildEventGuideReturnIntent(this);
        eventGuideIntent.putExtra("com.pelnenix.activeEvent", getActiveEvent());

        startActivity(eventGuideIntent);
    }

    @Override
    public void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null, null, this);
    }

    @Override
    public void showAccountSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showAccountSettings(this);
    }

    @Override
    public void showMyBadge() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        // Builds the badge URL with a listName query parameter; the localized string for it is
        // resolved through the EVENT resources returned by getResources.
        uriBuilder.encodedPath("nx://myBadge");
        uriBuilder.appendQueryParameter("listName",
                getResources().getString(com.pelnenix.bearing.R.string.cc_my_badge));

        DrawerNavigationHelper.open(uriBuilder.toString(), this, null);
    }

    @Override
    public void logIn() {
        // With no network, the connectivity dialog is shown. With a network but a user who is
        // already authenticated, nothing happens.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(this);
            }
        } else {
            showConnectivityError();
        }
    }

    @Override
    public void editProfilePhoto() {
        Intent intent = profilePhotoUploader.promptEditProfilePhoto(this, true, false);
        // Request code 11 ties the edited photo back to the uploader in onActivityResult.
        startActivityForResult(intent, 11);
    }

    @Override
    public void showDiagnosticTool() {
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://debug");
        // The drawer is closed after starting the navigation to the debug URL.
        DrawerNavigationHelper.open(uriBuilder.toString(), this, null);
        closeDrawer();
    }

    @Override
    public void showSettings() {
        IntentBuilder builder = new IntentBuilder();
        Intent settingsIntent = builder.buildBaseActivityIntentFromNxUrl(this, "nx://settings");
        startActivity(settingsIntent);
    }

    private void showConnectivityError() {
        SimpleAlertDialogBuilder.showCheckConnectivityDialog(this);
    }

    @Override
    protected void onDrawerOpen() {
        AnalyticsEngine.logEventDrawerOpened();

        if (getSupportFragmentManager() != null) {
            // Only the phone drawer tag is checked, so on tablets no diagnostic tool is hidden
            // here.
            Fragment eventExtras = getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone");
            if (eventExtras instanceof EventExtrasExpandableFragment) {
                ((EventExtrasExpandableFragment)eventExtras).hideDiagnosticTool();
            }
        }
    }

    @Override
    protected void onDrawerClose() {
        KeyboardHelper.dismissKeyboard(this);
    }

    public void registerPlayerAction(final PlayerAction.TriggerName triggerName) {
        // The action is recorded only when both the app-level "game" flag and the event's GAME
        // feature are on. In the background, the current player is loaded for the event if not
        // already present, and the trigger is then registered; no error is raised when no player
        // can be found.
        if (ApplicationSettings.isFeatureEnabled("game") && event != null && event.featureEnabled(Event.Feature.GAME)) {
            AsyncTask<Void, Void, Player> registerPlayerActionTask = new AsyncTask<Void, Void, Player>() {
                @Override
                protected Player doInBackground(Void... params) {
                    Player player = Player.getCurrentPlayer();
                    if (player == null && getContentResolver() != null && event != null) {
                        player = Player.loadCurrentPlayer(getContentResolver(), event.getOid());
                    }
                    if (player != null) {
                        player.registerAction(getContentResolver(), triggerName);
                    }
                    return player;
                }
            };
            Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
            AsyncTaskInstrumentation.executeOnExecutor(registerPlayerActionTask, executor, new Void[0]);
        }
    }

}

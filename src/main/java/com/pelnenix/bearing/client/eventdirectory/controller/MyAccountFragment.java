/*
 * Shows the account menu as a list whose rows depend on sign-in state, device type and the
 * "login_update" feature flag, plus a header with the signed-in user's name and icon. Each refresh
 * builds a fresh MyAccountModel from that state, wraps it in MyAccountAdapter and re-initialises
 * the header. Refresh runs on resume, on a local "com.pelnenix.userUpdated" broadcast and after
 * logout cleanup. Row clicks are routed by matching the row title against the same string
 * resources the model used. The receiver and the ProfilePhotoUploader are registered in onStart
 * and released in onStop, and a MultipleTapDetector on the header icon shows a build version toast
 * after five quick taps.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

/**
 * Fragment which shows the my account table
 */
public class MyAccountFragment extends ABaseListViewFragment {

    /**
     * Tag for this fragment's log lines; MultipleTapDetector keeps its own.
     */
    private static final String TAG = MyAccountFragment.class.getSimpleName();
    /**
     * The DEBUG-guarded log calls run only when DebugConstants.DEBUG_USER_SYNC is true.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;
    /**
     * Created lazily by getTapDetector and then reused, so the tap count carries across header
     * refreshes even though initHeader attaches a new touch listener each time.
     */
    private MultipleTapDetector detector;
    /**
     * Registered with the activity in onStart and unregistered in onStop; it also builds the
     * photo-picker intent and the upload progress dialog.
     */
    private ProfilePhotoUploader profilePhotoUploader;

    /**
     * Built on the first getBitmapHandler call so it can use the activity, then kept for later
     * header refreshes.
     */
    BitmapHandlerFactory bitmapHandlerFactory;

    //region BroadCastReceiver
    BroadcastReceiver receiver;

    /**
     * Local broadcasts with this action make the receiver rebuild the list and the header.
     */
    private IntentFilter getUserUpdatedFilter() {
        return new IntentFilter("com.pelnenix.userUpdated");
    }
    //endregion

    //region Fragment Life Cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The uploader must exist before onStart registers it and before onActivityResult uses it.
        profilePhotoUploader = new ProfilePhotoUploader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Broadcasts are received only between onStart and onStop; changes made while stopped are
        // picked up by the refresh in onResume.
        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
        profilePhotoUploader.register(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (MyAccountFragment.DEBUG) CCLogger.log(MyAccountFragment.TAG, "onResume");
        // refresh rebuilds the adapter again after onStart already did, and also initialises the
        // header, which onStart does not.
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (MyAccountFragment.DEBUG) CCLogger.log(MyAccountFragment.TAG, "onAttach");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also unregisters the photo uploader, mirroring the two registrations in onStart.
        unregisterReceiver();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (DEBUG) CCLogger.log(TAG, "onListItemClick");
        // The adapter holds only MyAccountItem rows, so the cast holds for every position.
        MyAccountFragment.MyAccountItem item = (MyAccountFragment.MyAccountItem) l.getItemAtPosition(position);
        // Rows are told apart by their visible title, so each check must use the same string
        // resource MyAccountModel used when adding the row; changing it in one place only sends
        // the click to the warning branch.
        if(getResources().getString(R.string.cc_sign_out).equals(item.title)) {
            exitSearchMode();
            signOut();
        } else if( getResources().getString(R.string.cc_event_planner_login).equals(item.title) ||
                getResources().getString(R.string.cc_sign_in).equals(item.title)) {
            exitSearchMode();
            signIn();
        } else if( getResources().getString(R.string.cc_account_settings).equals(item.title)) {
            showAccountSettings();
        } else if (getResources().getString(R.string.cc_sharing_settings).equals(item.title) && !ApplicationSettings.isFeatureEnabled("login_update")){
            showProfileSettings();
        } else if (getResources().getString(R.string.cc_all_events).equals(item.title) ||
                getResources().getString(R.string.cc_events).equals(item.title) ) {
            exitSearchMode();
            showMyEvents();
        } else if (getResources().getString(R.string.edit_profile_photo).equals(item.title) && !ApplicationSettings.isFeatureEnabled("login_update")){
            // Display dialog to open camera or complete action with
             Intent intent = profilePhotoUploader.promptEditProfilePhoto(getActivity());
            // The request code 11 is matched again in onActivityResult to pick up the chosen
            // photo.
            startActivityForResult(intent, 11);
        } else {
            // Reached for any row whose title matches none of the branches above.
            CCLogger.warn(TAG, "onListItemClick button not implemented: " + item);
        }
    }

    private void exitSearchMode() {
    }

    @Override
    protected int specifyContentViewId() {
        return  com.pelnenix.appzKdGybuBUF.R.layout.view_my_account;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // Called from onStart and every refresh, including the receiver and logout callbacks,
        // which may run when the fragment has no activity.
        if(getActivity() != null) {
            // Locking on the activity serialises adapter rebuilds that use that activity.
            synchronized (getActivity()) {
                // only refresh when the fragment is not detached.
                if (!isDetached()) {
                    // A new model is built each time because its constructor computes the rows
                    // from the current sign-in state, device type and feature flag; intentExtras
                    // are not read.
                    MyAccountModel model = new MyAccountModel();
                    setListAdapter(new MyAccountFragment.MyAccountAdapter(getActivity(), model));

                }
            }
        }
    }

    private void registerUserUpdateReceiver() {
        // Only the first start creates the receiver; later starts re-register the same instance.
        if (receiver == null) {
            /**
             * the broad cast receiver will be notified when account update.
             */
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());

    }

    private void unregisterReceiver() {
        // Must be the same LocalBroadcastManager and receiver instance that onStart registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        profilePhotoUploader.unregister(getActivity());
    }

    //endregion

    //region clicks

    /**
     * Launches the user profile settings screen
     */
    private void showProfileSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showProfileSettings(null,null, getActivity());
    }

    /**
     * Show account settings
     */
    private void showAccountSettings() {
        IntentBuilder intentBuilder = new IntentBuilder();
        intentBuilder.showAccountSettings(getActivity());
    }

    /**
     * Completes the login flow
     */
    private void signIn() {
        // Connectivity is checked first, so with no network the dialog appears even for a
        // signed-in user; a signed-in user with network gets no action.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        } else if (!AuthenticationHelper.isAuthenticated()) {
            AuthenticationHelper.redirectToLoginPage(getActivity());
            // On phones the directory drawer is closed after redirecting; on tablets it is left as
            // is.
            if (!ApplicationDelegate.isTablet()) {
                slideLeft();
            }
        }
    }

    /**
     * Completes the logout cleanup flow
     */
    private void signOut() {
        // The list switches to the signed-out rows only when logout cleanup reports it is
        // finished, not at the moment of the click.
        CleanupLogoutTaskDelegate delegate = new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                refresh();
            }
        };
        AuthenticationHelper.logOut(getActivity(), delegate);
    }

    /**
     * shows my events
     */
    private void showMyEvents() {
        // On tablets this does nothing visible; the model also adds no events row on tablets.
        if(!ApplicationDelegate.isTablet()){
            slideLeft();
        }
    }

    /**
     * Closes the drawer of the event directory
     */
    private void slideLeft(){
        // The drawer can only be closed when the host is an EventDirectoryController; other hosts
        // are left alone.
        if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    //endregion

    //region Helper classes

    /**
     * Model class for each item in the my account table
     */
    public static class MyAccountItem {
        /**
         * -1 marks "no image"; hasLeftImage and hasRightImage test for it, and the adapter then
         * hides the matching view.
         */
        int imageLeftId = -1;
        String title;
        int imageRightId = -1;

        MyAccountItem(String title) {
            this.title = title;
        }

        MyAccountItem(int imageLeftId, String title) {
            this.imageLeftId = imageLeftId;
            this.title = title;
        }

        MyAccountItem(String title, int imageRightId) {
            this.title = title;
            this.imageRightId = imageRightId;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }
    }

    /**
     * Data model for the my account table
     */
    public static class MyAccountModel extends ArrayList<MyAccountFragment.MyAccountItem> {
        public MyAccountModel() {
            setupItems();
        }
        private boolean showUpdatedLogin(){
            return ApplicationSettings.isFeatureEnabled("login_update");
        }
        //Get global context to call getResources outside of an activity.
        private String getString(int resId){
            return ApplicationDelegate.getContext().getResources().getString(resId);
        }

        /**
         * Worked cases: a signed-in phone user with "login_update" on gets All events (with
         * arrow), Account settings, Sign out; a signed-in tablet user with it off gets Account
         * settings, Sharing settings, Edit profile photo, Sign out; a signed-out tablet user with
         * it off gets only Sign in.
         */
        private void setupItems() {
            if(AuthenticationHelper.isAuthenticated()) {
                if(!ApplicationDelegate.isTablet()){
                    if(showUpdatedLogin()){
                        add(new MyAccountItem(getString(R.string.cc_all_events), R.drawable.icon_arrow));
                    } else {
                        add(new MyAccountItem(getString(R.string.cc_events)));
                    }
                }
                add(new MyAccountItem(getString(R.string.cc_account_settings)));
                if(!showUpdatedLogin()){
                    add(new MyAccountItem(getString(R.string.cc_sharing_settings)));
                    add(new MyAccountItem(getString(R.string.edit_profile_photo)));
                }
                add(new MyAccountItem(getString(R.string.cc_sign_out)));
            } else {
                if(showUpdatedLogin()){
                    if(!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.cc_all_events), R.drawable.icon_arrow));
                    }
                    // With the flag on, signed-out users see the planner login row with a left
                    // icon instead of a plain Sign in row; both titles lead to signIn.
                    add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.cc_event_planner_login)));
                } else {
                    if(!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.cc_events)));
                    }
                    add(new MyAccountItem(getString(R.string.cc_sign_in)));
                }
            }
        }

        @Override
        public MyAccountFragment.MyAccountItem[] toArray() {
            MyAccountFragment.MyAccountItem[] items = new MyAccountFragment.MyAccountItem[this.size()];
            return this.toArray(items);
        }
    }

    /**
     * View Holder class loaded for each row in my account table
     * Represents the data structure of a row. If this data structure gets updated, you must ensure
     * all of the corresponding code is updated as well. If the information sent to this structure
     * is not set, there should be a default value that hides the view.
     */
    static class MyAccountItemViewHolder {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }

    /**
     * Adapter for the my account table
     */
    static class MyAccountAdapter extends ArrayAdapter<MyAccountFragment.MyAccountItem> {
        public MyAccountAdapter(Context context, MyAccountFragment.MyAccountModel items) {
            // The adapter gets an array copy of the model's rows, so later changes to the model do
            // not reach it; refresh installs a new adapter instead.
            super(context, com.pelnenix.appzKdGybuBUF.R.layout.list_item_my_account, items.toArray());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            MyAccountFragment.MyAccountItemViewHolder viewHolder;

            // With no recycled row, a row is inflated and its three child views are looked up once
            // and cached in the holder through setTag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(com.pelnenix.appzKdGybuBUF.R.layout.list_item_my_account, parent, false);
                viewHolder = new MyAccountFragment.MyAccountItemViewHolder();
                viewHolder.leftImageView  = (ImageView) convertView.findViewById(com.pelnenix.appzKdGybuBUF.R.id.list_item_image_left);
                viewHolder.titleView = (TextView) convertView.findViewById(com.pelnenix.appzKdGybuBUF.R.id.list_item_title);
                viewHolder.rightImageView = (ImageView) convertView.findViewById(com.pelnenix.appzKdGybuBUF.R.id.list_item_image_right);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MyAccountFragment.MyAccountItemViewHolder) convertView.getTag();
            }

            MyAccountFragment.MyAccountItem item = getItem(position);

            // Both branches set visibility because rows are recycled; without the GONE branch a
            // reused row would keep the previous row's image.
            if (item.hasLeftImage()) {
                viewHolder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageLeftId));
                viewHolder.leftImageView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.leftImageView.setVisibility(View.GONE);
            }

            viewHolder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                viewHolder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageRightId));
                viewHolder.rightImageView.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.rightImageView.setVisibility(View.GONE);
            }

            // The title doubles as the row's content description for accessibility services.
            convertView.setContentDescription(item.title);

            return convertView;
        }
    }
    //endregion

    //region Refreshes the Top of Fragment
    /**
     * Refreshes the header with the current user's name and icon.
     */
    private void initHeader() {
        // getView is null before the view exists or after it is destroyed, for example when a
        // broadcast or logout callback arrives late; the header is then skipped.
        if (getView() != null) {
            View headerView = getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_myaccount_header);
            TextView userNameField = (TextView) getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_account_header_title);
            RoundedLoadableImageView imageView = (RoundedLoadableImageView) getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_account_icon_async);
            // Each refresh sets a new listener, replacing the old one, but all of them forward to
            // the single detector from getTapDetector.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Consuming ACTION_DOWN is what lets the view receive the following ACTION_UP,
                    // so the detector's result must be returned.
                    return getTapDetector().onTouchEvent(motionEvent);
                }
            });
            // Signed-out users get no header at all, and the name field is cleared.
            if (!AuthenticationHelper.isAuthenticated()) {
                headerView.setVisibility(View.GONE);
                userNameField.setText(null);
            } else {
                headerView.setVisibility(View.VISIBLE);
                userNameField.setText(User.getInstance().displayName());
                userNameField.setVisibility(View.VISIBLE);

                ILoadable loadable = User.getInstance().getUserIcon();
                // Without an icon the image view is hidden; with one, it loads through the handler
                // from getBitmapHandler, whose factory was given the default round avatar.
                if (loadable != null) {
                    imageView.setBitmapHandler(getBitmapHandler());
                    imageView.setLoadable(loadable);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    BitmapHandler getBitmapHandler() {
        // The factory is created once and reused; each call still asks it for a handler.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(this.getActivity());
            bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar_round);
        }
        return bitmapHandlerFactory.getBitmapHandler();
    }

    /**
     * Refreshes the fragment content view.
     */
    public void refresh() {
        if (MyAccountFragment.DEBUG) CCLogger.log(MyAccountFragment.TAG, "refresh", "");
        // Passing null is fine because setupDataSource does not read its extras.
        setupDataSource(null);
        initHeader();
    }
    //endregion

    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            // Five taps on the header icon within the detector's time window show the build
            // version toast.
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(getActivity()).show();
                }
            };
        }
        return detector;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Whenever state is saved, the activity is detached from the application delegate;
        // onActivityCreated attaches it again.
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate)getActivity().getApplication()).detach(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Once the host activity exists it is attached to the application delegate, pairing with
        // the detach in onSaveInstanceState.
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate)getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo is uploaded only for request code 11 with RESULT_OK while the fragment has a
        // view; the uploader returns a progress dialog that is then shown.
        if(11 == requestCode && resultCode == Activity.RESULT_OK && getView() != null) {
            DialogFragment dialog = profilePhotoUploader.uploadPhotoForResult(data, getActivity());
            dialog.show(getFragmentManager(), "progress_indicator");
        }
    }

    /**
     * Used to quickly detect a certain number of taps.
     * This is used to let users access the build version.
     */
    abstract static class MultipleTapDetector {
        private static final String TAG = MultipleTapDetector.class.getSimpleName();
        /**
         * Five double-tap timeouts; if that timeout were 300 ms, all taps must come within 1500 ms
         * of the first press.
         */
        private static final int TIMEOUT = 5 * ViewConfiguration.getDoubleTapTimeout();

        /**
         * 0 means no tap sequence is in progress, so the next ACTION_DOWN starts a new one.
         */
        private long firstDownTime = 0;
        /**
         * Counts single-pointer ACTION_UP events since the last reset.
         */
        private byte tapCount = 0;
        private final int tapThreshold;

        /**
         * Constructor to specify how many taps are needed to trigger onTapThresholdReached().
         * @param nTapThreshold The number of taps before onTapThresholdReached() is triggered.
         */
        public MultipleTapDetector(int nTapThreshold) {
            tapThreshold = nTapThreshold;
        }

        /**
         * The time window is measured from the press that starts the sequence.
         */
        private void reset(long startTime) {
            firstDownTime = startTime;
            tapCount = 0;
        }

        public boolean onTouchEvent(MotionEvent motionEvent) {
            boolean isConsumedFlag = true;
            switch (motionEvent.getActionMasked())  {

                case MotionEvent.ACTION_DOWN:
                    // A new sequence starts when none is in progress or the current one began more
                    // than TIMEOUT ago. Worked case: threshold 5, TIMEOUT 1500 ms; presses at 0,
                    // 300, 600, 900 and 1200 ms, each released soon after, reach a count of 5 at
                    // about 1250 ms and fire. If the fifth release came at 1600 ms nothing fires,
                    // and the next press resets.
                    if ((firstDownTime == 0) || (motionEvent.getEventTime() - firstDownTime > TIMEOUT)) {
                        // For ACTION_DOWN the down time is the event's own time.
                        reset(motionEvent.getDownTime());
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (motionEvent.getPointerCount() == 1) {
                        // Track the number of taps
                        tapCount++;
                        CCLogger.log(TAG, "onTouchEvent: " + tapCount);
                    } else {
                        // If push down another finger, reset the status
                        firstDownTime = 0;
                    }
                    // Only the exact threshold count fires; the callback runs once and
                    // firstDownTime is cleared so the next press starts over.
                    if (tapCount == tapThreshold && motionEvent.getEventTime() - firstDownTime < TIMEOUT) {
                        onTapThresholdReached();
                        firstDownTime = 0;
                        // This break keeps the firing up event reported as consumed.
                        break;
                    }
                    // an up event that does not reach the threshold is not consumed
                default:
                    // Up events that do not fire fall through to here, as do all other actions,
                    // and are reported as not consumed; ACTION_DOWN broke out earlier and stays
                    // consumed.
                    CCLogger.log(TAG, "onTouchEvent: ");
                    isConsumedFlag = false;

            }
            return isConsumedFlag;
        }

        /**
         * Invoked from onTouchEvent when the threshold count is reached within TIMEOUT.
         */
        public abstract void onTapThresholdReached();
    }

}

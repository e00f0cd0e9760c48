/*
 * Hosts three tabs, the filtered and unfiltered activity feeds and the event notifications, and
 * decides which tab opens first. The starting tab comes from the caller's arguments, else the
 * stored "lastTabViewedInEventCompass" setting, else 1. Saved instance state overrides it once the
 * view exists. While started, the fragment observes notification state changes so the unread badge
 * stays current, and each pause stores the current tab in the background so a later visit can
 * reopen it.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Observable;
import java.util.Observer;

/**
 * A container fragment to show the event compass filtered/unfiltered social wall, and the notifications.
 */
public class SocialFeedFragment extends ThemeUpdateableTabbedFragment implements Observer {

    public static final String TAG = SocialFeedFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Tab index to select, or -1 while still unresolved; onCreate always replaces -1 with a real
     * index, and onViewCreated may then overwrite it from saved state before applying it.
     */
    private int tab = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.tabbed_fragment, container, false);

        // The three labels serve both as tab tags and as indicators, so onActivityResult can find
        // the active child fragment by the current tab tag.
        String filteredActivityFeed = getString(com.pelnenix.bearing.R.string.filtered_activity_feed);
        String unfilteredActivityFeed = getString(com.pelnenix.bearing.R.string.unfiltered_activity_feed);
        String notifications = getString(com.pelnenix.bearing.R.string.cc_event_notifications);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(this.getActivity(), this.getChildFragmentManager(), android.R.id.tabcontent);

        Bundle bundle = new Bundle();
        // Both feed tabs use ActivityFeedFragment and differ only in the "feedsModelType"
        // argument, giving indices 0 (filtered) and 1 (unfiltered); the notifications tab added
        // below is index 2.
        bundle.putInt("feedsModelType", SocialWallModel.Type.FILTERED.value());
        tabHost.addTab(tabHost.newTabSpec(filteredActivityFeed).setIndicator(filteredActivityFeed),
                ActivityFeedFragment.class, bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("feedsModelType", SocialWallModel.Type.UNFILTERED.value());
        tabHost.addTab(tabHost.newTabSpec(unfilteredActivityFeed).setIndicator(unfilteredActivityFeed),
                ActivityFeedFragment.class, bundle2);

        tabHost.addTab(tabHost.newTabSpec(notifications).setIndicator(notifications), EventNotificationsFragment.class, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The badge view and tabHost are fields this class inherits rather than declares.
        notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        updateTheme();
        // Saved state runs after onCreate and wins over arguments and the stored setting, so a
        // recreated fragment keeps the tab it was showing.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tab")) {
                tab = savedInstanceState.getInt("tab");
            }
        }
        tabHost.setCurrentTab(tab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The extra-data bundle may be wrapped one extra level under the same key; it is unwrapped
        // once. If the final bundle lacks "tab", tab stays -1 and the stored setting is consulted.
        if (args != null && args.containsKey("com.pelnenix.extraData")) {
            Bundle extraData = args.getBundle("com.pelnenix.extraData");
            if (extraData != null && extraData.containsKey("com.pelnenix.extraData")) {
                extraData = extraData.getBundle("com.pelnenix.extraData");
            }
            tab = (extraData == null) ? -1 : extraData.getInt("tab", -1);
        }

        if (tab == -1) {
            // Example: if onPause last stored "2", tab becomes 2 and the notifications tab opens;
            // an empty or missing setting falls back to 1, the unfiltered feed.
            String tabIndexAsString = EventSetting.settingValueForName("lastTabViewedInEventCompass");
            if (!TextUtils.isEmpty(tabIndexAsString)) {
                tab = Integer.parseInt(tabIndexAsString);
            } else {
                tab = 1; //Default
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if(DEBUG) CCLogger.log(TAG, "onStart", "Tab = " + tab);

        this.getActivity().setTitle(getResources().getString(com.pelnenix.bearing.R.string.cc_event_compass));
        // Registration in onStart is paired with removal in onStop, so badge updates only arrive
        // while the fragment is visible.
        Notification.registerStateChangeObserver(this);
        updateNotificationsBadgeCount();
    }

    @Override
    public void onStop() {
        super.onStop();
        Notification.unregisterStateChangeObserver(this);
    }

    @Override
    protected String getNotificationsCount() {
        // The badge shows the number of notifications in the UNREAD state, formatted by
        // BadgeCounter.
        int count = Notification.NotificationState.UNREAD.getCount();
        return BadgeCounter.getCountString(count);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any notification state change triggers a recount; the observable and argument are
        // ignored.
        updateNotificationsBadgeCount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tabHost != null) {
            outState.putInt("tab", tabHost.getCurrentTab());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tabHost != null) {
            // The current tab index is passed as the task parameter and written to event settings
            // off the main thread; onCreate reads it back when no tab is given in the arguments.
            new AsyncTask<Integer, Void, Void>() {
                @Override
                protected Void doInBackground(Integer... params) {
                    String value = String.valueOf(params[0]);
                    EventSetting.setEventSettingForName("lastTabViewedInEventCompass", value);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tabHost.getCurrentTab());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 100 go only to the child fragment shown in the active tab;
        // other codes take the default handling.
        if (requestCode == 100) {
            if (tabHost != null) {
                String activeTabTag = tabHost.getCurrentTabTag();
                Fragment activeFrag = getChildFragmentManager().findFragmentByTag(activeTabTag);
                activeFrag.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

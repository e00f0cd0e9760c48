/*
 * Base for fragments whose layout holds a FragmentTabHost and a notifications badge. onViewCreated
 * looks up the badge view, calls updateTheme, restores the selected tab index from the saved-state
 * key "tab" and selects that tab on the tab host. updateTheme styles the tab widget with the
 * hosting activity's action bar colours, so the activity must be an AViewController.
 * updateNotificationsBadgeCount asks the subclass for the count on a background thread and then
 * shows or hides the badge on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.TabManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public abstract class ThemeUpdateableTabbedFragment extends ThemeUpdateableFragment {
    protected TextView notificationsCountView;
    protected FragmentTabHost tabHost;
    /**
     * Index of the tab selected after view creation; stays 0 unless the saved state holds a "tab"
     * entry.
     */
    private int tab = 0;

    /**
     * Called on a background thread; returning null hides the badge, and any other string becomes
     * its text.
     */
    protected abstract String getNotificationsCount();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.notificationsCountView = (TextView) view.findViewById(R.id.notifications_badge_count);
        updateTheme();
        // containsKey is checked so that a bundle without the key keeps the current index instead
        // of getInt's default.
        if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
            this.tab = savedInstanceState.getInt("tab");
        }
        this.tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        this.tabHost.setCurrentTab(this.tab);
    }

    @Override
    protected void updateTheme() {
        // Does nothing until tabHost has been looked up, and skips styling when the host has no
        // tab widget; the casts below throw ClassCastException if the activity is not an
        // AViewController.
        if (this.tabHost != null) {
            int backgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
            int textColor = ((AViewController) getActivity()).getActionBarTitleColor();
            TabManager tabManager = new TabManager(backgroundColor, textColor, getResources());
            TabWidget tabWidget = this.tabHost.getTabWidget();
            if (tabWidget != null) {
                tabManager.theme(tabWidget);
            }
        }
    }

    public void updateNotificationsBadgeCount() {
        // No-op until onViewCreated has found the badge view.
        if (this.notificationsCountView != null) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... voids) {
                    return ThemeUpdateableTabbedFragment.this.getNotificationsCount();
                }

                @Override
                public void onPostExecute(String count) {
                    if (count == null) {
                        ThemeUpdateableTabbedFragment.this.notificationsCountView.setVisibility(View.GONE);
                    } else {
                        ThemeUpdateableTabbedFragment.this.notificationsCountView.setText(count);
                        ThemeUpdateableTabbedFragment.this.notificationsCountView.setVisibility(View.VISIBLE);
                    }
                }
            };
            // Executed through New Relic instrumentation
            AsyncTaskInstrumentation.execute(task, new Void[0]);
        }
    }
}

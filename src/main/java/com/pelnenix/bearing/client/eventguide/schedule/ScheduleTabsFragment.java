/*
 * Hosts a three-page tabbed pager (schedule, my schedule, invitations) and shows a live count of
 * invitations still needing a response as a badge on the invitations tab. onCreateView builds the
 * adapter, picks the starting tab from saved state or the "tab" argument, and themes the tabs,
 * which also creates the badge; the badge count is then queried off the main thread. While the
 * fragment is started, a ContentObserver on the invitation URIs re-runs that count on every
 * change. The selected page drives the activity title and the data URI of the activity's intent.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CCTabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.view.util.StyleManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Schedule screen with tabs for the schedule, my schedule and invitations.
 * The invitations tab carries a badge with the number of pending invitations.
 */

public class ScheduleTabsFragment extends ThemeUpdateableFragment {

    private static final String TAG = ScheduleTabsFragment.class.getSimpleName();
    public ViewPager pager;
    public CCTabLayout tabLayout;
    private SchedulePagerAdapter pagerAdapter;
    private ContentObserver contentObserver;
    BadgeView notificationBadger;
    /**
     * Page index captured when the view is destroyed, so onSaveInstanceState can still report it
     * once pager is gone; -2 means nothing has been recorded.
     */
    int tabForSaveInstanceState = -2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_tabs_fragment, container, false);

        pager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (CCTabLayout)view.findViewById(android.R.id.tabhost);
        // Cleared on every new view so updateTabs builds a fresh badge on the new tab layout.
        // initTabs ends in updateTabs, which creates the badge, so the count update must come
        // after it; before that it would do nothing.
        notificationBadger = null;
        initTabs(savedInstanceState);
        updateNotificationsBadgeCount();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is only registered between onStart and onStop, so changes made while the
        // fragment is stopped do not trigger badge queries.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pager != null) {
            // Kept for the case where the state is saved after the view is gone, such as a
            // fragment on the back stack.
            tabForSaveInstanceState = pager.getCurrentItem();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved state takes precedence over the "tab" argument in initTabs, so a recreated screen
        // reopens on the same page.
        if (pager != null) {
            outState.putInt("tab", pager.getCurrentItem());
        } else if (tabForSaveInstanceState != -2){
            outState.putInt("tab", tabForSaveInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            //FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>"
            String tagValue = String.format("android:switcher:%d:%d", pager.getId(),
                    pagerAdapter.getItemId(pager.getCurrentItem()));

            Fragment frag = getChildFragmentManager().findFragmentByTag(tagValue);

            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    //region View setup

    private void initTabs(Bundle savedInstanceState) {
        // The fragment's arguments go to the adapter, which passes them only to the first page as
        // a filter.
        pagerAdapter = new SchedulePagerAdapter(getChildFragmentManager(), getArguments());

        pager.setAdapter(pagerAdapter);

        int currentSelectedTab = 0;

        if (savedInstanceState != null) {
            //this is for orientation changes (when we need to keep the same tab)
            currentSelectedTab = savedInstanceState.getInt("tab");

        } else if(getArguments() != null){
            //this is to navigate directly to a certain tab
            String argTab =  getArguments().getString("tab");
            
            if(argTab != null) {
                // The argument is matched against the localized tab titles, ignoring case, so
                // "Invitations" selects page 2. An unknown title returns -2 and leaves the default
                // page 0.
                int tabFromArg = pagerAdapter.getTabPositionFromTitle(argTab);

                if(tabFromArg != -2) {
                    currentSelectedTab = tabFromArg;
                }
            }
        }

        pager.setCurrentItem(currentSelectedTab);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The activity title follows the tab title.
                getActivity().setTitle(pagerAdapter.getPageTitle(position));

                // Finds the live fragment for the new page by the same tag scheme used in
                // onActivityResult; it may be null if the adapter has not created that page yet.
                String tagValue = String.format("android:switcher:%d:%d", pager.getId(),
                        pagerAdapter.getItemId(pager.getCurrentItem()));
                Fragment frag = getChildFragmentManager().findFragmentByTag(tagValue);

                if (frag instanceof ScheduleFragment) {
                    ((ScheduleFragment)frag).onPageSelected();
                }

                //keep the activity's intent pointing at the selected tab
                if ((frag instanceof ScheduleFragment) || (frag instanceof InvitationsFragment)) {
                    int i = pager.getCurrentItem();

                    Intent currentIntent = frag.getActivity().getIntent();

                    currentIntent.setData(Uri.parse(pagerAdapter.getNxUrl(position)));

                    frag.getActivity().setIntent(currentIntent);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        // Set here as well because setCurrentItem above runs before the listener is attached, so
        // onPageSelected does not fire for the initial page.
        getActivity().setTitle(pagerAdapter.getPageTitle(pager.getCurrentItem()));
        pager.addOnPageChangeListener(pageChangeListener);

        // setupWithViewPager builds the tabs from the adapter's titles; the badge is attached
        // afterwards in updateTabs, which needs those tabs to exist.
        tabLayout.setupWithViewPager(pager);
        //scrollable tab mode
        tabLayout.setTabMode(0);

        updateTabs();
    }

    //endregion
    
    //region Setup and teardown for the broadcast receiver

    private void registerBroadcastReceiver() {
        if (contentObserver == null) {
            // Created once and reused across start/stop cycles; a null Handler means onChange is
            // delivered without being posted to a particular looper.
            contentObserver = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    updateNotificationsBadgeCount();
                }
            };
        }

        Event event = ActiveEventHelper.getActiveEvent(this);
        // Watches both the invitations list and the schedule-item invitee entity, because either
        // can change the pending count.
        Uri uri = EventContentProvider.buildListUri(event, "invitations").build();
        Uri scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();

        // A URI is only observed when it has an authority; notifyForDescendants is false, so only
        // changes reported on these exact URIs fire the observer.
        if (uri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
        }
        if (scheduleItemInviteesUri.getAuthority() != null) {
            getActivity().getContentResolver().registerContentObserver(scheduleItemInviteesUri, false, contentObserver);
        }
    }

    private void unregisterBroadcastReceiver() {
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    //endregion

    public void updateNotificationsBadgeCount() {
        // Does nothing until initBadger has created the badge, so calls made before the tabs are
        // themed are dropped.
        if (notificationBadger != null) {
            AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                protected Integer doInBackground(Void... params) {
                    Event activeEvent = ActiveEventHelper.getActiveEvent(ScheduleTabsFragment.this);

                    String[] projection = new String[] { EventContentProvider.Columns.ACCEPT_STATUS };
                    String selection = EventContentProvider.Columns.ACCEPT_STATUS + " = ?";
                    // Counts only invitations whose accept status equals NEEDS_ACTION; the
                    // projection holds one column because only the row count is used.
                    String[] selectionArgs = new String[] { String.valueOf(EventContentProvider.AcceptanceTypes.NEEDS_ACTION) };

                    Cursor cursor = activeEvent.getApplication().getContentResolver().query(
                            EventContentProvider.buildFullListUri(activeEvent.getId(), "invitations").build(),
                            projection, selection, selectionArgs, null);

                    try {
                        return cursor.getCount();
                    } finally {
                        // The cursor is closed even if getCount throws.
                        cursor.close();
                    }
                }

                protected void onPostExecute(Integer unseenCount) {
                    // The query can finish after the fragment has left its activity; the badge is
                    // only updated while an activity is still attached.
                    if (getActivity() != null) {
                        BadgeView.setCount(notificationBadger, unseenCount);
                    }
                }
            };
            // The task is started through AsyncTaskInstrumentation.execute with no parameters
            // rather than by calling execute on the task directly.
            AsyncTaskInstrumentation.execute(task, new Void[0]);
        }
    }

    //region Theme Change Listener

    @Override
    protected void updateTheme() {
        // A theme change re-colors the tab strip and the custom badge tab in place.
        updateTabs();
    }

    //endregion

    //region SchedulePagerAdapter

    public static class SchedulePagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at construction; with both flags true the count is 1 + 1 + 1 = 3, which lines up
         * with the three cases in getPageTitle, getItem and getNxUrl.
         */
        private int count = initCount();
        /**
         * The host fragment's arguments; they may be null when the screen was opened without them.
         */
        private Bundle args;

        public SchedulePagerAdapter(FragmentManager fm, Bundle args) {
            super(fm);
            this.args = args;
        }

        @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
        private int initCount() {
            boolean scheduleEnabled = true;
            boolean invitationsEnabled = true;
            int count = 1;

            if (scheduleEnabled) {
                count++;
            }

            if (invitationsEnabled) {
                count++;
            }

            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            // Any position from 2 up gets the invitations title, matching getItem's else branch.
            switch (position) {
                case 0:
                    title = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.tab_schedule);
                    break;
                case 1:
                    title = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.tab_my_schedule);
                    break;
                default:
                    title = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.tab_invitations);
            }

            return title;
        }

        public String getNxUrl(int position) {
            String nxUrl = "nx://invitations";

            switch (position) {
                case 0:
                    nxUrl = "nx://activities";
                    break;
                case 1:
                    nxUrl = "nx://mySchedule";
                    break;
            }
            return nxUrl;
        }

        @Override
        public int getItemPosition(Object object) {
            // Any notifyDataSetChanged makes the pager discard and recreate every page instead of
            // keeping the fragments it has.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            Fragment fragment;

            //the fragment created depends of the current position
            if (position == 0) {
                fragment = new ScheduleFragment();
                args.putInt("mode", 0);

                if (this.args != null) {
                    args.putParcelable("scheduleFilterObject", new ScheduleFilterObject.Builder(this.args).build());
                }

            } else if (position == 1) {
                fragment = new ScheduleFragment();
                args.putInt("mode", 1);

            } else {
                fragment = new InvitationsFragment();
                // Marks the invitations page as hosted inside these schedule tabs.
                args.putBoolean("from_schedule", true);
            }

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return count;
        }

        public int getTabPositionFromTitle(String title) {
            // Linear scan over the localized titles; the first case-insensitive match wins, and -2
            // is returned when none match.
            for(int i = 0; i < getCount(); i++) {
                CharSequence tabTitle = getPageTitle(i);

                if(title.equalsIgnoreCase(tabTitle.toString())) {
                    return i;
                }
            }

            //not found
            return -2;
        }
    }
    //endregion

    //region Themeable

    protected void updateTabs() {
        // Assumes the hosting activity is an AViewController; another activity type would fail on
        // this cast.
        int backgroundColor = ((AViewController) getActivity()).getActionBarBackgroundColor();
        int titleColor = ((AViewController) getActivity()).getActionBarTitleColor();

        if (tabLayout != null) {
            // Unselected tabs use the title color at 70% alpha, selected tabs the full title
            // color.
            tabLayout.setTabTextColors(StyleManager.applyAlpha(titleColor, .7f), titleColor);

            tabLayout.setBackgroundColor(backgroundColor);
            tabLayout.setSelectedIndicatorColor(getResources().getColor(R.color.list_section_header_base));

            if (notificationBadger == null) {
                // The first theming pass builds the badge; later passes only re-color the badge
                // tab's text, because a plain setTabTextColors does not reach the custom view.
                initBadger(titleColor, StyleManager.applyAlpha(titleColor, .7f));
            } else {
                updateTabThemeWithBadge(titleColor, StyleManager.applyAlpha(titleColor, .7f));
            }
        }
    }

    private boolean initBadger(int selectedColor, int unselectedColor) { // returns true if the badge was created, false otherwise
        boolean result = false;
        if (pagerAdapter != null) {
            CCTabLayout.Tab currTab = null;

            // Finds the invitations tab by its localized title, so the badge follows that tab even
            // if page order changes.
            int position = pagerAdapter.getTabPositionFromTitle(getString(com.pelnenix.bearing.R.string.tab_invitations));

            if (position != -2) {
                currTab = tabLayout.getTabAt(position);
            }

            if (currTab != null) {
                // A custom view replaces the default tab text, so the text colors from
                // setTabTextColors are re-applied by hand through a selector.
                TextView custom = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.element_tab, tabLayout, false);

                custom.setText(getString(com.pelnenix.bearing.R.string.tab_invitations));

                // A negative attribute matches when the state is absent, so the first row applies
                // to unselected tabs and the second to selected ones.
                int[][] states = new int[][]{new int[]{- android.R.attr.state_selected}, new int[]{android.R.attr.state_selected}};
                int[] colors = new int[]{unselectedColor, selectedColor};

                ColorStateList textStates = new ColorStateList(states, colors);

                custom.setTextColor(textStates);

                currTab.setCustomView(custom);

                // BadgeView is built around the custom text view; the badge's parent view is then
                // set as the tab's custom view in place of the bare text view set just before.
                notificationBadger = new BadgeView(getActivity(), custom, true);
                notificationBadger.setBadgeMargin(15);
                notificationBadger.setBadgeBackgroundColor(getResources().getColor(R.color.badge_count_bg));
                notificationBadger.setTextColor(getResources().getColor(R.color.badge_count_text));

                currTab.setCustomView((View) notificationBadger.getParent());

                // The new custom view does not start selected, so it is marked selected by hand
                // when the invitations page is already current, for example after a restore.
                if (pager != null && pager.getCurrentItem() == position) {
                    ((View) notificationBadger.getParent()).setSelected(true);
                }

                result = true;
            }
        }
        return result;
    }

    private boolean updateTabThemeWithBadge(int selectedColor, int unselectedColor) { // returns true on success, false otherwise
        boolean result = false;
        if (notificationBadger != null) {
            // The badge's target is the TextView inflated in initBadger, so the cast holds for
            // badges built there.
            TextView customText = (TextView)notificationBadger.getTarget();

            int[][] states = new int[][]{new int[]{- android.R.attr.state_selected}, new int[]{android.R.attr.state_selected}};
            int[] colors = new int[]{unselectedColor, selectedColor};

            ColorStateList textStates = new ColorStateList(states, colors);

            customText.setTextColor(textStates);

            result = true;
        }
        return result;
    }

    //endregion

}

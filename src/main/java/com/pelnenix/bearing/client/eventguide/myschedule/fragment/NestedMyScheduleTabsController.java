/*
 * Hosts two nested tabs in a FragmentTabHost run by the child fragment manager: a schedule tab and
 * an invitations tab. It also shows a badge with the invitation count. The badge is recomputed in
 * onStart and whenever the content observer reports a change to either of the event's invitation
 * URIs. The observer is registered in onStart and removed in onStop, so the badge only tracks
 * changes while the fragment is started.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

/**
 * <code>NestedMyScheduleTabsController</code> shows tabs for Schedule and Invitations.
 */

public class NestedMyScheduleTabsController extends ThemeUpdateableTabbedFragment
    implements CCContentObserver.ContentObserverWrapper
{
  private static final String TAG = NestedMyScheduleTabsController.class.getSimpleName();

  private CCContentObserver contentObserver;
  private ContentObserver observer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.tabbed_fragment, container, false);

    String infoDeskTabTitle = getString(com.pelnenix.bearing.R.string.tab_schedule);
    String commentsTabTitle = getString(com.pelnenix.bearing.R.string.tab_invitations);

    // tabHost and notificationsCountView are inherited fields, set here so the base class can use
    // them.
    tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

    tabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

    // Each tab uses its title string as both tag and indicator. The saved state becomes the first
    // tab's arguments, while the second tab gets none.
    tabHost.addTab(tabHost.newTabSpec(infoDeskTabTitle).setIndicator(infoDeskTabTitle),
        MyScheduleTabsController.class,
        savedInstanceState);

    tabHost.addTab(tabHost.newTabSpec(commentsTabTitle).setIndicator(commentsTabTitle),
        InvitationsFragment.class,
        null);

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // Looked up before updateTheme so that theming and badge updates have a view to act on.
    notificationsCountView = (TextView)view.findViewById(R.id.notifications_badge_count);

    updateTheme();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Refreshed before registering the observer, so the badge is correct even if no change
    // notification follows.
    updateNotificationsBadgeCount();

    registerContentObserver();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    unregisterContentObserver();
  }

  /** Clears the tab host's click listener when the state is saved. */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (tabHost != null)
    {
      tabHost.setOnClickListener(null);
    }
  }

  @Override
  protected String getNotificationsCount() {
    // Reads a static count held by InvitationsModel and formats it through BadgeCounter.
    int invitationCount = InvitationsModel.getBadgeCount();

    return BadgeCounter.getCountString(invitationCount);
  }

  private void registerContentObserver() {
    final Event event = ActiveEventHelper.getActiveEvent(getActivity());
    if (event == null) {
      CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
    } else {
      // A new observer is created on each start, after onStop has cleared the previous one.
      observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          updateNotificationsBadgeCount();
        }
      };
      if (contentObserver == null) {
        contentObserver = new CCContentObserver(this);
      }
      final Uri invitationsUri = EventContentProvider.buildListUri(event, "invitations").build();
      // The one CCContentObserver is registered for two URIs, and a change to either refreshes the
      // badge.
      contentObserver.registerSelf(invitationsUri, false);
      final Uri scheduleItemInviteesUri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
      contentObserver.registerSelf(scheduleItemInviteesUri, false);
    }
  }

  private void unregisterContentObserver() {
    if (contentObserver != null) {
      // A single unregisterSelf call covers every URI registered above.
      contentObserver.unregisterSelf();
      contentObserver = null;
    }
    observer = null;
  }

  @Override
  public ContentObserver getContentObserver() {
    return observer;
  }

  @Override
  public Context getContext() {
    return getActivity();
  }
}

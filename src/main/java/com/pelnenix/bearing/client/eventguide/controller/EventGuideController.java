package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasExpandableFragment;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;

/**
 * The event guide: the active event's home screen in the center, the guide's side navigation in
 * the drawer. Opened with nx://home (or nx://eventGuide); any other nx link it is opened with is a
 * guide screen it shows instead of the home screen. Opening it starts a full sync of the event
 * (SynchronizationService) and prepares the polling SDK for the event's surveys
 * (SurveyPollingInitializer).
 */
public class EventGuideController extends GuideActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getActiveEvent() == null)
        {
            backToAllEvents();
            return;
        }
        setTitle(getActiveEvent().getName());
        showDrawerButton();
        SurveyPollingInitializer.getInstance().initializePollingSDK(getActiveEvent().getOid());
        if (savedInstanceState == null)
        {
            String tag = ApplicationDelegate.isTablet() ? "drawerFragmentTablet" : "drawerFragmentPhone";
            getSupportFragmentManager().beginTransaction().add(R.id.left_drawer, new EventExtrasExpandableFragment(), tag).commit();
            DrawerNavigationHelper.open(initialUrl(), this, null, getIntent().getExtras());
            startService(new Intent(this, SynchronizationService.class));
        }
    }

    /**
     * The guide screen named by the intent's link, nx://home when it names the guide itself.
     */
    private String initialUrl()
    {
        Uri data = getIntent().getData();
        String host = data == null ? null : data.getHost();
        if (host == null || "home".equals(host) || "eventGuide".equalsIgnoreCase(host))
        {
            return "nx://home";
        }
        String query = data.getEncodedQuery();
        return "nx://" + host + (query == null ? "" : "?" + query);
    }

    @Override
    public void onBackPressed()
    {
        if (!ApplicationDelegate.isTablet() && isDrawerOpen())
        {
            closeDrawer();
        }
        else
        {
            super.onBackPressed();
        }
    }
}

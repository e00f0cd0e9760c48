package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Container activity good for hosting ScheduleTabsFragments (eg: Schedule, MySchedule, Invitations)
 * Picks the fragment based on the host of the URL conveyed via data in the Intent.
 */
public class ScheduleActivity extends GuideActivity{


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // added on a fresh start.
        if(savedInstanceState == null)
        {
            openFragment(getIntent());
        }

    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        //Only update the fragment if the intent is not the same. This prevents issues related
        //to the active tab state being lost during page flips / orientation change
        if(!this.scheduleNxUrlCompare(getIntent().getData(), newIntent.getData())) {
            // setIntent must run before openFragment, because openFragment reads extras and the
            // transaction tag from getIntent() rather than from its argument.
            setIntent(newIntent);
            openFragment(newIntent);
        }
    }

    private void openFragment(Intent intent)
    {
        // The data URI must be present. Its host picks the page, and an unrecognised host leaves
        // the current content unchanged.
        String pageType = intent.getData().getHost();

        Fragment fragment = null;

        Bundle b = new Bundle();
        if(pageType.equals(this.getString(R.string.cc_data_host_schedule_activities))){

            setTitle(this.getString(R.string.tab_schedule));
            fragment = new ScheduleTabsFragment();
            b.putString("tab", getString(R.string.tab_schedule));

        }
        else if(pageType.equals(this.getString(R.string.cc_data_host_schedule_myschedule))){
            this.setTitle(this.getString(R.string.tab_my_schedule));

            // The nested controller is used only when both the application setting and the event
            // feature for attendee appointments are on.
            if(ApplicationSettings.isFeatureEnabled("attendee_appointments") && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)){
                fragment = new NestedMyScheduleTabsController();
            }else{
                fragment = new MyScheduleTabsController();
            }
            b.putString("tab", getString(R.string.tab_my_schedule));
        }
        else if(pageType.equals(this.getString(R.string.cc_data_host_invitations))){

            this.setTitle(this.getString(R.string.tab_invitations));
            fragment = new ScheduleTabsFragment();
            b.putString("tab", getString(R.string.tab_invitations));
        }


        if(fragment != null)
        {
            //pass the intent's extras along to the fragment
            if(getIntent().getExtras() != null)
                b.putAll(getIntent().getExtras());

            fragment.setArguments(b);

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            FragmentTransaction tx = supportFragmentManager.beginTransaction();
            // The fragment is tagged with the full data URI string.
            tx.replace(com.pelnenix.appzKdGybuBUF.R.id.container, fragment, getIntent().getData().toString());
            tx.commit();
        }
    }

    /**
     * Compare NX Schedule page URLs for functional equality. This compares the URL tab values but ignores other URL elements.
     * @param x One Schedule URL
     * @param y Another Schedule URL
     * @return true if both are null, equal, or have the same tab key
     */
    public boolean scheduleNxUrlCompare(Uri x, Uri y){
        // Two null URIs count as equal. Exactly one null counts as different.
        boolean result = true;

        //Handle null sources
        if (x != null || y != null)
        {
            //If both sources are non-NULL then check for equality
            if (x != null && y != null)
            {
                //Equality of:
                //1. URIs
                //2. Tab keys
                result = x != null && (x.equals(y) || this.getTabKeyFromNxUrl(x).equals(this.getTabKeyFromNxUrl(y)));
            }
            else{
                //Only one of the sources is NULL
                result = false;
            }
        }

        return result;
    }

    /**
     * Get the appropriate tab key for a Schedule NX URL Uri
     * @param nxScheduleUrl the Schedule URL, may be null
     * @return String tab
     */
    public String getTabKeyFromNxUrl(Uri nxScheduleUrl){
        String tab = null;

        if (nxScheduleUrl == null)
        {
            tab = null;
        }
        else if(nxScheduleUrl.getQueryParameter("tab") != null)
        {
            tab = nxScheduleUrl.getQueryParameter("tab");
            // The tab value is lowercased and stripped of all whitespace, so "My Schedule" and
            // "myschedule" give the same key.
            tab = tab.toLowerCase();
            tab = tab.replaceAll("\\s+","");
        }
        else if (nxScheduleUrl.toString().toLowerCase().contains("://" + getResources().getString(R.string.cc_data_host_invitations).toLowerCase()))
        {
            tab = getResources().getString(R.string.cc_data_host_invitations).toLowerCase();
        }
        else if (nxScheduleUrl.toString().toLowerCase().contains("://" + getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase()))
        {
            tab = getResources().getString(R.string.cc_data_host_schedule_myschedule).toLowerCase();
        }
        else
        {
            //Full schedule
            tab = getResources().getString(R.string.cc_data_host_schedule_activities).toLowerCase();
        }

        return tab;
    }
}

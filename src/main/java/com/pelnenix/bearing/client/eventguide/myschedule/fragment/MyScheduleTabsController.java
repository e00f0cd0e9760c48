/*
 * Fills a tab host with one tab per day of the active event, from its start calendar through its
 * end calendar. Each tab shows MyScheduleListFragment for that day. The list gets the day as a
 * "selectedDate" string in the event's own date format, while the tab label uses a short
 * weekday-and-day format in the event zone. Without an active event, the host has no tabs.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.controller.theme.ThemeUpdateableTabbedFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * My Schedule by day: one tab per day of the event, each the user's schedule of that day
 * (MyScheduleListFragment with the day as "selectedDate").
 */
public class MyScheduleTabsController extends ThemeUpdateableTabbedFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.tabbed_fragment, container, false);
        FragmentTabHost host = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // The child fragment manager keeps the tab fragments inside this fragment.
        host.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Event event = ActiveEventHelper.getActiveEvent(this);
        if (event != null)
        {
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());
            dayFormat.setTimeZone(event.timeZone());
            SimpleDateFormat dateFormat = event.getDateFormatter();
            Calendar day = event.getStartCalendar();
            Calendar end = event.getEndCalendar();
            // Full calendars are compared, so with a start at 09:00, the last day's 09:00 is not
            // after an end at 17:00 and that day still gets a tab.
            while (!day.after(end))
            {
                // This string is both the tab's tag and the list's argument, one per day.
                String date = dateFormat.format(day.getTime());
                Bundle args = new Bundle();
                args.putString("selectedDate", date);
                host.addTab(host.newTabSpec(date).setIndicator(dayFormat.format(day.getTime())), MyScheduleListFragment.class, args);
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        return view;
    }

    @Override
    protected String getNotificationsCount()
    {
        return null;
    }
}

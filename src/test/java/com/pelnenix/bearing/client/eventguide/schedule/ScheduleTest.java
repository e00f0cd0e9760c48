/*
 * Covers the main schedule and My Schedule. The static helpers open the schedule from the guide's
 * launch item, find the page the pager shows, and poll its RecyclerView until the wanted rows
 * appear; other tests in the package reuse them. The tests check the day spinner and the rows per
 * day, the signed-out empty state, and adding a session from the list. Adding the session makes it
 * reach the hub and My Schedule and then appear in the exported calendar file.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkTest;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule, opened from the guide's Schedule launch item, lists the event's sessions
 * of the chosen day under their start times; the My Schedule tab lists what the user added and
 * exports it as a calendar.
 */
public class ScheduleTest extends AppTest
{
    static ScheduleActivity openSchedule()
    {
        return openSchedule(AppHost.<GuideActivity>openGuide("HUBEV01"));
    }

    static ScheduleActivity openSchedule(GuideActivity guide)
    {
        // HI1 is the guide's Schedule launch item; navigating to its URL requests the schedule
        // activity, which launchNext then starts from the recorded intent.
        LaunchItem item = SyncObject.findFirstByOid(LaunchItem.class, "HI1");
        guide.navigateToLaunchItem(item.getUrl(), item);
        AppHost.settle();
        return AppHost.launchNext(guide);
    }

    static ScheduleFragment shownScheduleFragment(ScheduleActivity activity)
    {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ScheduleTabsFragment tabsFragment = (ScheduleTabsFragment) tabs;
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page currently shown, for example My Schedule when the current item is 1.
        return (ScheduleFragment) tabsFragment.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + tabsFragment.pager.getId() + ":" + tabsFragment.pager.getCurrentItem());
    }

    /**
     * The texts of the schedule list once it shows firstRow and not notShown (null: anything).
     */
    static List<String> rows(final ScheduleFragment fragment, final String firstRow, final String notShown)
    {
        // The holder list lets the lambda pass out its latest snapshot; each attempt inserts at
        // index 0, so the last texts read are the ones returned.
        final List<List<String>> shown = new ArrayList<>();
        AppHost.waitFor("the schedule to show " + firstRow, () -> {
            RecyclerView list = fragment.getRecyclerView();
            // Laying out on every poll makes the RecyclerView bind rows for whatever data it holds
            // at that moment.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            shown.add(0, AppHost.texts(list));
            // When notShown is null, contains(null) is false on a list of texts, so only firstRow
            // is required.
            return shown.get(0).contains(firstRow) && !shown.get(0).contains(notShown);
        }, 15000);
        return shown.get(0);
    }

    @Test
    public void scheduleListsTheSessionsOfTheChosenDayByTime()
    {
        ScheduleActivity schedule = openSchedule();
        ScheduleFragment fragment = shownScheduleFragment(schedule);
        Spinner days = (Spinner) fragment.getView().findViewById(R.id.cc_event_guide_schedule_spinner);

        // The event has two days, and the spinner labels the first Monday 8.
        assertEquals(2, days.getCount());
        assertEquals("Monday 8", AppHost.texts(days).get(0));
        // Each session adds six texts in this order: start time, start time again, end time,
        // title, room and track.
        assertEquals(Arrays.asList(
                "9:00 AM", "9:00 AM", "9:45 AM", "Welcome to Harbor Summit", "Main Stage", "Product",
                "10:00 AM", "10:00 AM", "11:00 AM", "Shipping Small Releases", "Dock Room", "Product",
                "11:00 AM", "11:00 AM", "11:30 AM", "Release Q&A", "Dock Room", "Product"),
                rows(fragment, "Welcome to Harbor Summit", null));

        // Selecting index 1 replaces the list with the second day's only session.
        days.setSelection(1);
        assertEquals(Arrays.asList("9:30 AM", "9:30 AM", "10:30 AM", "Running the Venue Network", "Main Stage", "Operations"),
                rows(fragment, "Running the Venue Network", null));
    }

    @Test
    public void signedOutUsersMyScheduleTabShowsItsEmptyState()
    {
        ScheduleActivity schedule = openSchedule();
        ScheduleTabsFragment tabs = (ScheduleTabsFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.container);
        // Signed out, the My Schedule page (pager item 1) shows the empty view with its hint.
        tabs.pager.setCurrentItem(1);
        AppHost.settle();
        ScheduleFragment mine = shownScheduleFragment(schedule);
        TextView empty = (TextView) mine.getView().findViewById(android.R.id.empty);
        AppHost.waitFor("the empty My Schedule", () -> empty.getVisibility() == View.VISIBLE, 15000);
        assertEquals("Nothing in your schedule on this day. Add sessions from the schedule.", empty.getText().toString());
    }

    @Test
    public void sessionToggledInTheListIsInMyScheduleAndOnTheHub() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // A fresh ident for each run keeps schedule items from earlier runs out of the hub count.
        AppHost.signIn("scheduler-" + System.nanoTime());
        ScheduleActivity schedule = openSchedule(guide);
        ScheduleFragment fragment = shownScheduleFragment(schedule);
        rows(fragment, "Welcome to Harbor Summit", null);
        RecyclerView list = fragment.getRecyclerView();
        View toggle = null;
        // Scans the bound rows for the one holding the session title and takes its add-to-schedule
        // toggle.
        for (int i = 0; i < list.getChildCount() && toggle == null; i++)
        {
            if (AppHost.texts(list.getChildAt(i)).contains("Welcome to Harbor Summit"))
            {
                toggle = list.getChildAt(i).findViewById(R.id.list_add_schedule);
            }
        }
        assertFalse(toggle.isSelected());
        toggle.performClick();
        // The click selects the toggle at once, and the hub copy then appears within 15 seconds,
        // counted as exactly one item for HA1.
        assertTrue(toggle.isSelected());
        AppHost.waitFor("the schedule item on the hub",
                () -> BookmarkTest.onHub(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, "HA1") == 1, 15000);

        ((ScheduleTabsFragment) schedule.getSupportFragmentManager().findFragmentById(R.id.container)).pager.setCurrentItem(1);
        AppHost.settle();
        ScheduleFragment mine = shownScheduleFragment(schedule);
        assertEquals(Arrays.asList("9:00 AM", "9:00 AM", "9:45 AM", "Welcome to Harbor Summit", "Main Stage", "Product"),
                rows(mine, "Welcome to Harbor Summit", null));

        // Export runs through the options item; the positive button of its confirmation dialog
        // writes the file and starts a text/calendar activity.
        mine.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        AppHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent export = shadowOf(schedule).getNextStartedActivity();
        assertEquals("text/calendar", export.getType());
        String ics = new String(Files.readAllBytes(new File(schedule.getFilesDir(), "exports/my_schedule.ics").toPath()), StandardCharsets.UTF_8);
        // The 9:00 to 9:45 AM session is written in UTC as 07:00Z to 07:45Z, two hours earlier,
        // with the CRLF line ends that iCalendar uses.
        assertTrue(ics.contains("DTSTART:20310908T070000Z\r\nDTEND:20310908T074500Z\r\nSUMMARY:Welcome to Harbor Summit\r\nLOCATION:Main Stage"));
    }
}

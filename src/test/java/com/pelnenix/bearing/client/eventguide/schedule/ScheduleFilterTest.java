/*
 * Exercises the schedule's two filter entry points. The Filter menu item records a
 * started-for-result activity, which the test launches itself and whose result it hands back to
 * the schedule. Cancelling leaves the rows unchanged, while picking a speaker narrows them and
 * sets the banner. pick lays out the filter's list and clicks the row with a given text. Tapping a
 * tag on a session page opens a schedule showing only that tag's sessions.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailTest;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule's Filter menu item opens the filter; the speaker picked narrows the day's
 * sessions to hers, and leaving the filter without a pick keeps the schedule as it was; a session's
 * tag opens the schedule narrowed to that tag.
 */
public class ScheduleFilterTest extends AppTest
{
    private static void pick(ListView list, String text)
    {
        // The list is measured and laid out at 1080 by 4000 pixels so that its rows exist as child
        // views; after a fresh layout, child i matches position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getCount(); i++)
        {
            if (text.equals(list.getItemAtPosition(i).toString()))
            {
                // The row's position is also passed as its id.
                list.performItemClick(list.getChildAt(i), i, i);
                AppHost.settle();
                return;
            }
        }
        // An unknown text fails the test and lists the texts that were shown.
        throw new AssertionError(text + " not in " + AppHost.texts(list));
    }

    @Test
    public void pickedSpeakerNarrowsTheScheduleAndNoPickKeepsIt()
    {
        ScheduleActivity schedule = ScheduleTest.openSchedule();
        ScheduleFragment fragment = ScheduleTest.shownScheduleFragment(schedule);
        List<String> all = ScheduleTest.rows(fragment, "Welcome to Harbor Summit", null);
        ShadowActivity shadow = shadowOf(schedule);

        // Robolectric records the started activity instead of running it, so the test launches the
        // filter from the recorded intent.
        fragment.buildFilterMenuItem().performClick();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        ScheduleFilterActivity filter = AppHost.launch(request);
        filter.onBackPressed();
        // Backing out sets no result, so RESULT_CANCELED with no data is handed to the schedule by
        // hand, and the rows must match the unfiltered ones.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertEquals(all, ScheduleTest.rows(fragment, "Welcome to Harbor Summit", null));

        fragment.buildFilterMenuItem().performClick();
        request = shadow.getNextStartedActivityForResult().intent;
        filter = AppHost.launch(request);
        // The first pick opens the speaker category, and the second picks the speaker, which
        // finishes the filter.
        pick((ListView) filter.findViewById(android.R.id.list), "Speakers");
        pick((ListView) filter.findViewById(android.R.id.list), "Mara Lind");
        assertTrue(filter.isFinishing());
        // The filter's result code and intent are passed back to the schedule as the system would
        // pass them.
        shadow.receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

        // The wait ends only once Welcome to Harbor Summit has left the list, so the filtered rows
        // are read.
        List<String> hers = ScheduleTest.rows(fragment, "Shipping Small Releases", "Welcome to Harbor Summit");
        assertTrue(hers.contains("Release Q&A"));
        assertEquals("Filtered by Mara Lind",
                ((TextView) fragment.getView().findViewById(R.id.filter_banner_text)).getText().toString());
    }

    @Test
    public void tagOfASessionOpensTheScheduleOfThatTag()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        DetailActivity detail = SessionDetailTest.openSession(ScheduleTestAccess.openScheduleDay1(guide), "Welcome to Harbor Summit");
        ViewGroup tags = (ViewGroup) SessionDetailTest.view(detail, R.id.view_session_detail_flowlayout);
        assertEquals("Beginner", ((TextView) tags.getChildAt(0)).getText().toString());

        tags.getChildAt(0).performClick();
        // launchNext starts the activity that the tag click requested.
        ScheduleActivity tagged = AppHost.launchNext(detail);
        ScheduleFragment fragment = ScheduleTest.shownScheduleFragment(tagged);
        List<String> rows = ScheduleTest.rows(fragment, "Welcome to Harbor Summit", "Shipping Small Releases");
        // Each session gives six texts (start time twice, end time, title, room and track), so 6
        // means exactly one session carries the tag.
        assertEquals(6, rows.size());
        TextView banner = (TextView) fragment.getView().findViewById(R.id.filter_banner_text);
        AppHost.waitFor("the banner", () -> "Filtered by Beginner".equals(banner.getText().toString()), 15000);
    }
}

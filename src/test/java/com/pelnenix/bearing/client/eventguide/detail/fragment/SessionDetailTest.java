package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTestAccess;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: a session tapped in the schedule opens its page with all its sections (a survey answers
 * through the polling SDK, here "not available"; its document opens in a PDF viewer once fetched);
 * the live Q&A section follows the live Q&A service's answer for the session and the user.
 */
public class SessionDetailTest extends AppTest
{
    /**
     * Taps the schedule row of the session and returns its page once loaded.
     */
    public static DetailActivity openSession(ScheduleActivity schedule, String sessionName)
    {
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.recycler_view);
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++)
        {
            if (AppHost.texts(list.getChildAt(i)).contains(sessionName))
            {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        DetailActivity detail = AppHost.launchNext(schedule);
        AppHost.waitFor("the page of " + sessionName, () -> page(detail) != null && page(detail).getView() != null
                && ((RecyclerView) page(detail).getView().findViewById(R.id.view_detail_main_recyclerview)).getAdapter() != null, 15000);
        return detail;
    }

    public static SessionDetailFragment page(DetailActivity detail)
    {
        Fragment outer = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        return outer == null ? null : (SessionDetailFragment) outer.getChildFragmentManager().findFragmentById(R.id.detail_own_page_container);
    }

    public static List<String> sections(DetailActivity detail)
    {
        RecyclerView list = (RecyclerView) page(detail).getView().findViewById(R.id.view_detail_main_recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return AppHost.texts(list);
    }

    /** The view with the id on the session's page, once the page is laid out. */
    public static View view(DetailActivity detail, int id)
    {
        sections(detail);
        return page(detail).getView().findViewById(id);
    }

    @Test
    public void sessionPageShowsItsSections()
    {
        ScheduleActivity schedule = ScheduleTestAccess.openScheduleDay1(AppHost.<GuideActivity>openGuide("HUBEV01"));
        DetailActivity detail = openSession(schedule, "Shipping Small Releases");

        assertEquals(Arrays.asList("Shipping Small Releases", "Mon, Sep 8, 10:00 AM - 11:00 AM", "Dock Room", "Product", "Code: P1",
                "Note", "Reminder", "Add to Schedule", "Bookmark", "Photo",
                "Description", "Release often, sleep well.",
                "Speakers", "Mara Lind", "Release Lead, Northwind", "Speaker",
                "Surveys", "Session feedback", "Rate this session",
                "Sessions", "Release Q&A", "Mara Lind", "Mon, Sep 8, 11:00 AM - 11:30 AM",
                "Photos",
                "Related Sessions", "Running the Venue Network", "Tom Berg", "Tue, Sep 9, 9:30 AM - 10:30 AM",
                "Documents", "Release checklist"), sections(detail));
        GridLayout photos = (GridLayout) view(detail, R.id.photos_grid_layout);
        AppHost.waitFor("the planner's photo", () -> photos.getChildCount() == 1, 15000);
        assertEquals("HX4", ((Asset) photos.getChildAt(0).getTag()).getOid());
        photos.getChildAt(0).performClick();
        ViewPager fullScreen = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(1, fullScreen.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        View survey = view(detail, R.id.view_session_detail_survey_name);
        while (!survey.hasOnClickListeners())
        {
            survey = (View) survey.getParent();
        }
        survey.performClick();
        AppHost.settle();
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This survey is not available right now."));
        ShadowDialog.getLatestDialog().dismiss();

        ((View) view(detail, R.id.view_session_detail_docs_row_title).getParent().getParent()).performClick();
        AppHost.waitFor("the document's viewer", () -> shadowOf(detail).peekNextStartedActivity() != null, 15000);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(new File(viewer.getData().getPath()).length() > 0);
    }

    @Test
    public void liveQaSectionOffersModerationOnlyToModerators() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        DetailActivity open = openSession(ScheduleTestAccess.openScheduleDay1(guide), "Release Q&A");
        AppHost.waitFor("the live Q&A section", () -> sections(open).contains("Live Q&A"), 15000);
        assertTrue(sections(open).contains("Submit a question"));
        assertFalse(sections(open).contains("Moderate questions"));
        assertFalse(sections(openSession(ScheduleTestAccess.openScheduleDay1(guide), "Welcome to Harbor Summit")).contains("Live Q&A"));

        AppHost.signIn("mara@example.com");
        DetailActivity moderated = openSession(ScheduleTestAccess.openScheduleDay1(guide), "Release Q&A");
        AppHost.waitFor("the moderation row", () -> sections(moderated).contains("Moderate questions"), 15000);
        assertTrue(sections(moderated).contains("Submit a question"));
    }
}

/*
 * Drives the session page through a schedule opened for event HUBEV01. A tap on a schedule row
 * launches DetailActivity, whose container fragment holds the SessionDetailFragment and its list.
 * The static helpers find that fragment, force a full layout to read every section's text, and tap
 * rows by their text. The tests follow each launched intent into surveys, the PDF viewer, the live
 * Q&A screens and the gallery, and feed activity results back to the page. Two tests also post to
 * and read from the hub named by the bearing.hub.url property.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.GridLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryTest;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A session tapped in the schedule opens its page with all its sections (a poll and a survey
 * open the polling SDK's screen; its document opens in a PDF viewer once fetched);
 * the live Q&A section follows the live Q&A service's answer for the session and the user.
 */
public class SessionDetailTest extends AppTest
{
    /**
     * Hub path of the question list for event HUBEV01, period HA3. It is appended to the hub base
     * URL for posts and passed as is to hubGet.
     */
    private static final String QUESTIONS = "auth.eventguide.example/questions/events/HUBEV01/periods/HA3/questions";

    /**
     * Taps the schedule row of the session and returns its page once loaded.
     */
    public static DetailActivity openSession(ScheduleActivity schedule, String sessionName)
    {
        RecyclerView list = (RecyclerView) schedule.findViewById(R.id.recycler_view);
        View row = null;
        // Only rows currently attached to the list are searched, so the session must be laid out
        // on the schedule's first screen. The loop stops at the first match; with no match, row
        // stays null.
        for (int i = 0; i < list.getChildCount() && row == null; i++)
        {
            if (AppHost.texts(list.getChildAt(i)).contains(sessionName))
            {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        DetailActivity detail = AppHost.launchNext(schedule);
        // Polls for up to 15 seconds. Each check guards the next one, because page returns null
        // until the container holds a fragment, and the view and adapter appear after that.
        AppHost.waitFor("the page of " + sessionName, () -> page(detail) != null && page(detail).getView() != null
                && ((RecyclerView) page(detail).getView().findViewById(R.id.view_detail_main_recyclerview)).getAdapter() != null, 15000);
        return detail;
    }

    public static SessionDetailFragment page(DetailActivity detail)
    {
        Fragment outer = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        // The page fragment sits in the child fragment manager of the container's fragment. A null
        // result means the container has no fragment yet.
        return outer == null ? null : (SessionDetailFragment) outer.getChildFragmentManager().findFragmentById(R.id.detail_own_page_container);
    }

    public static List<String> sections(DetailActivity detail)
    {
        RecyclerView list = (RecyclerView) page(detail).getView().findViewById(R.id.view_detail_main_recyclerview);
        // Measuring and laying out exactly at 1080 by 20000 pixels makes the list bind every row,
        // not just one screen's worth. The returned texts therefore cover all sections in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return AppHost.texts(list);
    }

    /** The view with the id on the session's page, once the page is laid out. */
    public static View view(DetailActivity detail, int id)
    {
        // Called only for its layout side effect, so views in rows below the first screen exist
        // before the lookup.
        sections(detail);
        return page(detail).getView().findViewById(id);
    }

    /** Taps the row of the session's page that shows the text. */
    public static void tap(DetailActivity detail, String text)
    {
        View row = EventGuideFixture.find(view(detail, R.id.view_detail_main_recyclerview), text);
        // Climbs from the text's view to the nearest ancestor that has a click listener. The text
        // must lie inside such an ancestor for the loop to end on a view.
        while (!row.hasOnClickListeners())
        {
            row = (View) row.getParent();
        }
        row.performClick();
        AppHost.settle();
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
                "Polls", "Release cadence", "How often should we ship?",
                "Surveys", "Session feedback", "Rate this session",
                "Sessions", "Release Q&A", "Mara Lind", "Mon, Sep 8, 11:00 AM - 11:30 AM",
                "Photos",
                "Related Sessions", "Running the Venue Network", "Tom Berg", "Tue, Sep 9, 9:30 AM - 10:30 AM",
                "Documents", "Release checklist"), sections(detail));
        GridLayout photos = (GridLayout) view(detail, R.id.photos_grid_layout);
        // The photo grid fills asynchronously and must end with exactly one photo, asset HX4.
        // Tapping it opens a full-screen pager holding just that photo.
        AppHost.waitFor("the planner's photo", () -> photos.getChildCount() == 1, 15000);
        assertEquals("HX4", ((Asset) photos.getChildAt(0).getTag()).getOid());
        photos.getChildAt(0).performClick();
        ViewPager fullScreen = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(1, fullScreen.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        for (String survey : new String[] {"Release cadence", "Session feedback"})
        {
            tap(detail, survey);
            Intent request = shadowOf(detail).getNextStartedActivity();
            Activity screen = AppHost.launch(request);
            // The poll "Release cadence" must open Survey 7003; the survey "Session feedback" must
            // open Survey 7001.
            assertTrue(AppHost.texts(screen.getWindow().getDecorView()).contains(survey.equals("Session feedback") ? "Survey 7001" : "Survey 7003"));
            EventGuideFixture.find(screen.getWindow().getDecorView(), "Done").performClick();
            // Hands the survey screen's result back to the page as the framework would, then
            // checks the page stays open.
            shadowOf(detail).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertFalse(detail.isFinishing());
        }

        ((View) view(detail, R.id.view_session_detail_docs_row_title).getParent().getParent()).performClick();
        // Waits up to 15 seconds for the viewer intent. It must carry the PDF MIME type, and its
        // data URI must name a non-empty local file.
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
        // Signed out, the Q&A session shows a submit row but no moderation row. A session without
        // live Q&A shows no such section at all.
        AppHost.waitFor("the live Q&A section", () -> sections(open).contains("Live Q&A"), 15000);
        assertTrue(sections(open).contains("Submit a question"));
        assertFalse(sections(open).contains("Moderate questions"));
        assertFalse(sections(openSession(ScheduleTestAccess.openScheduleDay1(guide), "Welcome to Harbor Summit")).contains("Live Q&A"));

        // After signing in as a moderator, a freshly opened page adds the moderation row beside
        // the submit row.
        AppHost.signIn("mara@example.com");
        DetailActivity moderated = openSession(ScheduleTestAccess.openScheduleDay1(guide), "Release Q&A");
        AppHost.waitFor("the moderation row", () -> sections(moderated).contains("Moderate questions"), 15000);
        assertTrue(sections(moderated).contains("Submit a question"));

        for (String question : new String[] {"Is the panel recorded?", "Who owns the release train?"})
        {
            // Posts each question straight to the hub as a form field named text, URL-encoded as
            // UTF-8, and expects 201 Created. This gives the moderation page two questions to
            // list.
            HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty("bearing.hub.url") + "/" + QUESTIONS).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.getOutputStream().write(("text=" + URLEncoder.encode(question, "UTF-8")).getBytes("UTF-8"));
            assertEquals(201, post.getResponseCode());
        }
        tap(moderated, "Moderate questions");
        Activity moderation = AppHost.launchNext(moderated);
        String page = shadowOf(AppHost.find(moderation.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The WebView's URL starts with the hub base URL and a slash. Cutting both off leaves the
        // hub path that hubGet fetches, and the body must hold both questions.
        String questions = EventDirectoryTest.hubGet(page.substring(System.getProperty("bearing.hub.url").length() + 1));
        assertTrue(questions, questions.contains("Is the panel recorded?") && questions.contains("Who owns the release train?"));
    }

    @Test
    public void questionTypedOnTheLiveQaReachesTheHubAndThePageConfirmsIt() throws Exception
    {
        DetailActivity detail = openSession(ScheduleTestAccess.openScheduleDay1(AppHost.openGuide("HUBEV01")), "Release Q&A");
        AppHost.waitFor("the live Q&A section", () -> sections(detail).contains("Submit a question"), 15000);
        tap(detail, "Submit a question");
        Intent request = shadowOf(detail).getNextStartedActivity();
        // Launches the form from a copy of the intent the page started; the original request pairs
        // the result with the page later.
        Activity form = AppHost.launch(new Intent(request));
        EditText question = AppHost.find(form.getWindow().getDecorView(), EditText.class);
        View send = EventGuideFixture.find(form.getWindow().getDecorView(), "Send");
        // A send with an empty field must set the field's error text instead of sending.
        send.performClick();
        assertEquals("Please type a question first.", String.valueOf(question.getError()));
        question.setText("How often do you ship?");
        send.performClick();
        // The form finishes only after the question is sent, so once it is finishing the hub's
        // list must contain the question.
        AppHost.waitFor("the question to be sent", form::isFinishing, 15000);
        assertTrue(EventDirectoryTest.hubGet(QUESTIONS).contains("How often do you ship?"));

        shadowOf(detail).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppHost.settle();
        assertTrue(AppHost.texts(detail.getWindow().getDecorView()).contains("Your question was submitted."));
    }

    @Test
    public void showAllListsEveryPhotoOfTheSessionAndATapOpensItFullScreen()
    {
        DetailActivity detail = openSession(ScheduleTestAccess.openScheduleDay1(AppHost.<GuideActivity>openGuide("HUBEV01")), "Release Q&A");
        RecyclerView list = (RecyclerView) page(detail).getView().findViewById(R.id.view_detail_main_recyclerview);
        // Uses the device's screen width rather than the fixed 1080 pixels that sections uses.
        int width = detail.getResources().getDisplayMetrics().widthPixels;
        AppHost.waitFor("the photos' Show All", () ->
        {
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 20000);
            return EventGuideFixture.find(list, "Show All") != null;
        }, 15000);
        EventGuideFixture.find(list, "Show All").performClick();

        Activity gallery = AppHost.launchNext(detail);
        GridView grid = AppHost.find(gallery.getWindow().getDecorView(), GridView.class);
        // The gallery lists five photos. Clicking position 3 must open the full-screen pager on
        // item 3 of the same five, the fourth photo.
        assertEquals(5, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        ViewPager fullScreen = AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
        assertEquals(5, fullScreen.getAdapter().getCount());
        assertEquals(3, fullScreen.getCurrentItem());
    }
}

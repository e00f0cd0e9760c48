/*
 * Tests the Bookmark button of a session page against the hub's event HUBEV01, opening the session
 * through the schedule and session-detail helpers. onHub counts the signed-in user's hub rows for
 * a session that are not deleted, so the signed-in test can wait for one bookmark and then zero,
 * and check the local Bookmark table and the button's label each time. The signed-out test answers
 * the app's dialogs in turn through answer to bookmark a sub-session's whole group, then to remove
 * the sub-session's bookmark alone.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailTest;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTestAccess;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/**
 * The Bookmark button of a session's page bookmarks it and takes the bookmark away again,
 * on the device and on the hub; a signed-out user who declines to sign in bookmarks on the device,
 * and a sub-session's bookmark goes to its whole group or to it alone, as the user picks.
 */
public class BookmarkTest extends AppTest
{
    /** How many of the signed-in user's rows of the hub collection point at the session. */
    public static int onHub(CompassUriBuilder.UrlType collection, String sessionOid)
    {
        // The URL gets the current access token, so the count is for whoever is signed in when it
        // is called.
        try (InputStream in = new URL(new CompassUriBuilder(collection).appendAccessToken().toString()).openStream())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns no bytes, then parses the whole buffered body as one JSON
            // array.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            JSONArray rows = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            int count = 0;
            for (int i = 0; i < rows.length(); i++)
            {
                // Rows whose status is deleted are skipped, so a removed bookmark counts as zero
                // even if the hub keeps the row.
                if (sessionOid.equals(rows.getJSONObject(i).optString("entity_record_oid"))
                        && !"deleted".equals(rows.getJSONObject(i).optString("status")))
                {
                    count++;
                }
            }
            return count;
        }
        catch (IOException | org.json.JSONException e)
        {
            // Failures become an AssertionError, so the lambdas passed to waitFor need not declare
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void bookmarkIsAddedAndRemovedOnTheDeviceAndTheHub() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        AppHost.signIn("bookmarks-" + System.nanoTime());
        DetailActivity detail = SessionDetailTest.openSession(ScheduleTestAccess.openScheduleDay1(guide), "Welcome to Harbor Summit");

        SessionDetailTest.view(detail, R.id.session_main_bookmark).performClick();
        // The hub is updated asynchronously, so the test waits for it before checking the device.
        AppHost.waitFor("the bookmark on the hub", () -> onHub(CompassUriBuilder.UrlType.V3_BOOKMARK_URL, "HA1") == 1, 15000);
        assertEquals(true, Bookmark.isBookmark("activities", "HA1"));
        // The button's label changes between "Bookmark" and "Bookmarked" with the state.
        assertEquals(true, SessionDetailTest.sections(detail).contains("Bookmarked"));

        SessionDetailTest.view(detail, R.id.session_main_bookmark).performClick();
        AppHost.waitFor("the bookmark gone from the hub", () -> onHub(CompassUriBuilder.UrlType.V3_BOOKMARK_URL, "HA1") == 0, 15000);
        assertEquals(false, Bookmark.isBookmark("activities", "HA1"));
        assertEquals(true, SessionDetailTest.sections(detail).contains("Bookmark"));
    }

    private static void answer(int button)
    {
        // Settling first makes sure the dialog from the last click is showing before
        // getLatestDialog is read.
        AppHost.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.settle();
    }

    @Test
    public void signedOutUserBookmarksASubsessionsGroupOrTheSubsessionAlone()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        DetailActivity detail = SessionDetailTest.openSession(ScheduleTestAccess.openScheduleDay1(guide), "Release Q&A");

        SessionDetailTest.view(detail, R.id.session_main_bookmark).performClick();
        // Negative on the first dialog declines to sign in; positive on the next one picks the
        // whole group, so HA2 and HA3 are both bookmarked on the device.
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("the group's bookmarks", () -> Bookmark.isBookmark("activities", "HA2") && Bookmark.isBookmark("activities", "HA3"), 15000);
        assertEquals(true, SessionDetailTest.sections(detail).contains("Bookmarked"));

        SessionDetailTest.view(detail, R.id.session_main_bookmark).performClick();
        // Neutral picks the sub-session alone, so only HA3 loses its bookmark and HA2 keeps its
        // own.
        answer(DialogInterface.BUTTON_NEUTRAL);
        AppHost.waitFor("the sub-session's bookmark gone", () -> !Bookmark.isBookmark("activities", "HA3"), 15000);
        assertEquals(true, Bookmark.isBookmark("activities", "HA2"));
    }
}

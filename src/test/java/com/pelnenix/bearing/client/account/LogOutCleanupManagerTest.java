/*
 * Checks what signing out removes in the two places it is offered. In a guide, the test stores a
 * bookmark in the event's database and confirms that a cancelled camera pick uploads nothing.
 * Signing out from the side navigation must then drop the token, the user's profile for the event
 * and its bookmarks, and reopen the same event's guide. In the directory, with user groups stored
 * in two events' databases and respondent tokens in the app database, signing out must empty those
 * rows.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryTest;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragmentTest;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideNavigationTest;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging out inside an event's guide (side navigation): the event's user data goes, the guide
 * opens again for the signed-out user; logging out in the directory clears every downloaded event,
 * its user data and the user's respondent token.
 */
public class LogOutCleanupManagerTest extends AppTest
{
    @Test
    public void logOutInTheGuideClearsTheEventsUserDataAndReopensTheGuide() throws Exception
    {
        EventGuideController guide = AppHost.openGuide("EVBUNDLE01");
        // After sign-in the user must have a profile for the opened event; that profile is what
        // the log-out later removes.
        AppHost.signIn("leaving" + System.nanoTime());
        assertTrue(User.getInstance().hasProfileForEvent("EVBUNDLE01"));
        // A bookmark row is written into the event's own database so the log-out has user data
        // there to delete.
        ContentValues bookmark = new ContentValues();
        bookmark.put("oid", "BM2");
        bookmark.put("entity_table_name", "activities");
        bookmark.put("entity_record_oid", "A1");
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        // insert returns the new row id, so a value above zero means the row was written.
        assertTrue(db.insert(new DBContext.EventDb("EVBUNDLE01"), "bookmarks", bookmark) > 0);

        // the camera left without a photo uploads nothing
        GuideNavigationTest.tapMenuItem(guide, R.string.edit_profile_photo);
        // The photo item starts the camera for a result; the test checks the request and its
        // capture action.
        ShadowActivity.IntentForResult picker = shadowOf(guide).getNextStartedActivityForResult();
        assertNotNull(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(guide).getNextStartedActivity().getAction());
        // RESULT_CANCELED with no data is the camera closed without a photo. No progress_indicator
        // fragment may show afterwards, since nothing is uploaded.
        shadowOf(guide).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        AppHost.settle();
        assertNull(guide.getSupportFragmentManager().findFragmentByTag("progress_indicator"));

        GuideNavigationTest.tapMenuItem(guide, R.string.cc_sign_out);
        // The log-out ends by starting an activity, so the test polls for up to 20 seconds for
        // one.
        AppHost.waitFor("the log-out", () -> shadowOf(guide).peekNextStartedActivity() != null, 20000);

        assertFalse(AuthenticationHelper.isAuthenticated());
        assertFalse(User.getInstance().hasProfileForEvent("EVBUNDLE01"));
        // The bookmark inserted above must be gone from the event's database.
        assertTrue(db.resultsForQuery(new DBContext.EventDb("EVBUNDLE01"), "SELECT oid FROM bookmarks", null).isEmpty());
        Intent reopened = shadowOf(guide).getNextStartedActivity();
        // The new intent opens the home link with the same event as the active one, and that event
        // stays selected.
        assertEquals("nxappzkdgybubuf://home", reopened.getDataString());
        assertEquals("EVBUNDLE01", ((Event) reopened.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals("EVBUNDLE01", Event.getSelectedEventOid());
    }

    @Test
    public void logOutInTheDirectoryClearsTheUserDataOfEveryDownloadedEvent() throws Exception
    {
        // Opening HUBEV01's guide puts it on the device, so the loop below can write into its
        // database as well as EVBUNDLE01's.
        AppHost.openGuide("HUBEV01");
        EventDirectoryController directory = EventDirectoryTest.openDirectory();
        AppHost.signIn("leaving" + System.nanoTime());
        // Returns to the directory after signing in, so it is the resumed activity that receives
        // the taps.
        AppHost.comeBackTo(directory);
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        for (String eventOid : new String[] {"EVBUNDLE01", "HUBEV01"})
        {
            ContentValues group = new ContentValues();
            // Row ids include the event oid, so each event gets its own row, for example
            // UGHUBEV01.
            group.put("oid", "UG" + eventOid);
            group.put("group_oid", "staff");
            assertTrue(db.insert(new DBContext.EventDb(eventOid), "user_groups", group) > 0);
            ContentValues respondent = new ContentValues();
            // Respondent tokens live in the app database, one row per event; the final check reads
            // the rows with anonymous = 0.
            respondent.put("event_oid", eventOid);
            respondent.put("access_token", "respondent-" + eventOid);
            assertTrue(db.insert(new DBContext.AppDb(), "survey_respondent_access_tokens", respondent) > 0);
        }

        MyAccountFragmentTest.tap(directory, R.string.cc_sign_out);
        // Waits up to 20 seconds for the token to go, then lets queued work run before the tables
        // are read.
        AppHost.waitFor("the log-out", () -> !AuthenticationHelper.isAuthenticated(), 20000);
        AppHost.settle();

        assertTrue(db.resultsForQuery(new DBContext.EventDb("EVBUNDLE01"), "SELECT oid FROM user_groups", null).isEmpty());
        assertTrue(db.resultsForQuery(new DBContext.EventDb("HUBEV01"), "SELECT oid FROM user_groups", null).isEmpty());
        assertTrue(db.resultsForQuery(new DBContext.AppDb(), "SELECT event_oid FROM survey_respondent_access_tokens WHERE anonymous = 0", null).isEmpty());
    }
}

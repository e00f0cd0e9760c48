/*
 * Tests the event directory against the hub the tests run with, and provides helpers other tests
 * reuse. openDirectory starts the launcher activity, tapEvent clicks a listed event by name,
 * awaitGuide follows the splash to the guide, and hubGet fetches a hub path as text. The tests
 * cover picking a listed event (which is downloaded, registered with the hub and opened),
 * unlocking a hidden event with a code after a wrong one, opening an event from a link, and
 * keeping a downloaded preview event when a user refresh finds no user.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONArray;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event directory: the hub's events listed; picking one downloads it (the download is
 * registered with the hub) and opens its guide; an event code unlocks a hidden event.
 */
public class EventDirectoryTest extends AppTest
{
    public static EventDirectoryController openDirectory()
    {
        // Started the way the launcher starts the app, so the directory is the first screen.
        return AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName()));
    }

    /** Taps the event row with that name; fails when the directory does not list it. */
    static void tapEvent(EventDirectoryController directory, String name)
    {
        ListView list = (ListView) directory.findViewById(android.R.id.list);
        // Searches the adapter's items in order and clicks the first one whose name matches.
        for (int i = 0; i < list.getCount(); i++)
        {
            if (name.equals(((Event) list.getItemAtPosition(i)).getName()))
            {
                // performItemClick needs a row view, so one is built from the adapter, because
                // rows off screen may have none; the position is also passed as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.settle();
                return;
            }
        }
        // The message lists the texts the list shows, so a failing run tells what was there.
        throw new AssertionError(name + " not listed: " + AppHost.texts(list));
    }

    /** Waits for the directory to open the event (through the splash) and returns the guide. */
    static EventGuideController awaitGuide(EventDirectoryController directory, String eventOid)
    {
        // The directory opens an event by starting the splash, so the test polls for up to 30
        // seconds for a started activity, then checks its class and its event.
        AppHost.waitFor("the splash of " + eventOid, () -> shadowOf(directory).peekNextStartedActivity() != null, 30000);
        Intent splash = shadowOf(directory).peekNextStartedActivity();
        assertEquals(SplashController.class.getName(), splash.getComponent().getClassName());
        assertEquals(eventOid, ((Event) splash.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        // The splash is built from the directory's intent, and the guide from the splash's next
        // intent.
        Activity splashScreen = AppHost.launchNext(directory);
        return AppHost.launchNext(splashScreen);
    }

    public static String hubGet(String path) throws Exception
    {
        // The hub's base URL comes from the bearing.hub.url system property, and the path is
        // appended after a slash.
        try (InputStream in = new URL(System.getProperty("bearing.hub.url") + "/" + path).openStream())
        {
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one string; an empty body makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void hubEventsListedAndPickedEventDownloadedRegisteredAndOpened() throws Exception
    {
        EventDirectoryController directory = openDirectory();
        // A name unique to each run means the hub holds no earlier downloads for this user, so
        // exactly one download is expected below.
        AppHost.signIn("directory-" + System.nanoTime() + "@example.com");
        ListView list = (ListView) directory.findViewById(android.R.id.list);
        assertTrue(AppHost.texts(list).containsAll(Arrays.asList("Harbor Summit", "Partner Day", "Sample Conference")));

        tapEvent(directory, "Harbor Summit");
        EventGuideController guide = awaitGuide(directory, "HUBEV01");

        assertEquals("Harbor Summit", guide.getTitle().toString());
        assertTrue(SyncObject.findFirstByOid(Event.class, "HUBEV01").isDownloaded());
        // The event's database file is named after its oid.
        assertTrue(AppHost.app().getDatabasePath("HUBEV01.sqlite3").exists());
        // The hub's download list for the signed-in user must hold just this event, registered for
        // the android platform.
        JSONArray downloads = new JSONArray(hubGet("hub.eventguide.example/client/v3/user/apps/appzKdGybuBUF/event_downloads?access_token="
                + AuthenticationHelper.getLocalAccessToken()));
        assertEquals(1, downloads.length());
        assertEquals("HUBEV01", downloads.getJSONObject(0).getString("event_oid"));
        assertEquals("android", downloads.getJSONObject(0).getString("platform"));
    }

    @Test
    public void eventCodeUnlocksTheHiddenEventAfterAWrongOne()
    {
        EventDirectoryController directory = openDirectory();
        tapEvent(directory, "Partner Day");
        // Partner Day needs a code, so tapping it shows the code dialog instead of starting a
        // download.
        DialogFragment codeDialog = (DialogFragment) directory.getSupportFragmentManager().findFragmentByTag("event_code_dialog");
        AlertDialog dialog = (AlertDialog) codeDialog.getDialog();
        TextView message = (TextView) dialog.findViewById(R.id.flow_event_code_message);

        ((EditText) dialog.findViewById(R.id.flow_event_code)).setText("HARBOR");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong code keeps the dialog open and shows the invalid-code message, and the event
        // still has no database URL.
        AppHost.waitFor("the code check", () -> directory.getString(R.string.flow_event_code_invalid).equals(message.getText().toString()), 15000);
        assertTrue(dialog.isShowing());
        assertNull(SyncObject.findFirstByOid(Event.class, "HUBEV02").getDatabaseUrl());

        ((EditText) dialog.findViewById(R.id.flow_event_code)).setText("dock42");
        // The right code gives the event a database URL, so it downloads and its guide opens,
        // which closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EventGuideController guide = awaitGuide(directory, "HUBEV02");

        assertFalse(dialog.isShowing());
        assertNotNull(SyncObject.findFirstByOid(Event.class, "HUBEV02").getDatabaseUrl());
        assertTrue(SyncObject.findFirstByOid(Event.class, "HUBEV02").isDownloaded());
        assertEquals("Partner Day", guide.getTitle().toString());
    }

    @Test
    public void linkNamingAnEventNotOnTheDeviceFetchesAndOpensIt()
    {
        // A VIEW link naming an event the device does not have makes the directory finish at once
        // and start the splash, which fetches the event.
        EventDirectoryController directory = AppHost.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("nxappzkdgybubuf://eventDirectory?event_oid=HUBEV01")).setPackage(AppHost.app().getPackageName()));

        assertTrue(directory.isFinishing());
        Activity splash = AppHost.launchNext(directory);
        assertTrue(splash instanceof SplashController);
        // The splash finishes once the fetch is done, so the test waits for up to 30 seconds.
        AppHost.waitFor("the event to be fetched", splash::isFinishing, 30000);
        EventGuideController guide = AppHost.launchNext(splash);
        assertEquals("Harbor Summit", guide.getTitle().toString());
        assertTrue(SyncObject.findFirstByOid(Event.class, "HUBEV01").isDownloaded());
    }

    @Test
    public void downloadedPreviewEventKeptWhenTheUserRefreshGetsNoUser() throws Exception
    {
        EventDirectoryController directory = openDirectory();
        // Signed in as admin, the directory lists Preview Night. The test downloads it, opens its
        // guide and closes it again, so the directory is back on top.
        AppHost.signIn("admin");
        AppHost.comeBackTo(directory);
        tapEvent(directory, "Preview Night");
        awaitGuide(directory, "HUBEV03").finish();
        AppHost.settle();

        // the token is kept but no user is cached, and the hub no longer answers the user fetch
        User.getInstance().clearCachedProfile(null);
        // Logging the token out at the hub makes the next user fetch get no user, while the local
        // token stays.
        hubGet("accounts.eventguide.example/oauth/logout?access_token=" + AuthenticationHelper.getLocalAccessToken());
        AppHost.comeBackTo(directory);
        // the directory refreshes the user in an AsyncTask: wait for it, then for its result
        CountDownLatch refreshed = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countDown runs only after the
        // refresh task queued before it; settle then lets the refresh's result be handled.
        AsyncTask.SERIAL_EXECUTOR.execute(refreshed::countDown);
        assertTrue(refreshed.await(20, TimeUnit.SECONDS));
        AppHost.settle();

        // A refresh that finds no user must neither sign out nor delete the downloaded preview
        // event.
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertTrue(AppHost.app().getDatabasePath("HUBEV03.sqlite3").exists());
        assertTrue(SyncObject.findFirstByOid(Event.class, "HUBEV03").isDownloaded());
    }
}

/*
 * Drives the event directory's drawer through a whole account session: sign in, check the account
 * rows and header, open the account-settings page, upload an avatar, then sign out and check that
 * the local user, the local bookmarks and the hub token are gone. A second test gives the avatar
 * picker a file that is not an image and expects a failure toast and no avatar on the device or
 * the hub. Both tests go through the same helpers: accountRows finds the drawer's list, rowTitles
 * reads its texts, and tap clicks a row by its string resource and then lets the UI settle.
 * hubUser reads the hub's own record of the user over HTTP, so the tests can check it apart from
 * the app's cached User.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My account: the directory drawer shows the signed-in user and the account rows; the
 * account page opens, a new avatar is uploaded, and logging out clears the user's data.
 */
public class MyAccountFragmentTest extends AppTest
{
    /**
     * Uses AppHost.find to get the ListView inside the directory's left drawer.
     */
    private static ListView accountRows(EventDirectoryController directory)
    {
        return AppHost.find(directory.findViewById(com.pelnenix.appzKdGybuBUF.R.id.left_drawer), ListView.class);
    }

    private static List<String> rowTitles(EventDirectoryController directory)
    {
        // Texts are read again on every call, so callers see the rows as they are after any
        // rebuild of the drawer.
        return AppHost.texts(accountRows(directory));
    }

    /** Taps the directory drawer's account row with that title. */
    public static void tap(EventDirectoryController directory, int title)
    {
        ListView rows = accountRows(directory);
        // The row is found by its text, not by a fixed index, because the signed-in drawer has
        // five rows and the signed-out drawer has two.
        int position = rowTitles(directory).indexOf(directory.getString(title));
        // On failure the message holds the wanted title and the current row list.
        assertTrue(directory.getString(title) + " in " + rowTitles(directory), position >= 0);
        // Child index equals adapter position only while the list shows its first row at the top,
        // which holds for these short drawer lists.
        rows.performItemClick(rows.getChildAt(position), position, position);
        // Settling runs the work the click posted before the caller asserts anything.
        AppHost.settle();
    }

    private static String hubUser(String token) throws Exception
    {
        // Returns the hub's user JSON for this token; the tests read avatar_url from it.
        return EventDirectoryTest.hubGet("accounts.eventguide.example/oauth/user.json?access_token=" + token);
    }

    @Test
    public void accountRowsShowTheUserUploadAnAvatarAndLogOutClearsTheUser() throws Exception
    {
        EventDirectoryController directory = EventDirectoryTest.openDirectory();
        // The nanoTime suffix keeps the user name apart from every other test that uses the same
        // hub.
        String name = "account" + System.nanoTime();
        AppHost.signIn(name);
        AppHost.comeBackTo(directory);
        // The token is kept for the hub checks below, including the one that it is revoked after
        // sign-out.
        String token = AuthenticationHelper.getLocalAccessToken();

        // Signed-in drawer, in order: events, account settings, sharing settings, profile photo,
        // sign out.
        assertEquals(Arrays.asList(directory.getString(R.string.cc_events), directory.getString(R.string.cc_account_settings),
                directory.getString(R.string.cc_sharing_settings), directory.getString(R.string.edit_profile_photo),
                directory.getString(R.string.cc_sign_out)), rowTitles(directory));
        // The header is kept and checked again after sign-out, when it must be GONE.
        View header = directory.findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_myaccount_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertTrue(AppHost.texts(header).contains(name));

        tap(directory, R.string.cc_account_settings);
        MyAccountController account = AppHost.launchNext(directory);
        // The account page is a WebView; its last loaded URL must be the hub's user edit page with
        // the same access token.
        String page = shadowOf(AppHost.find(account.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        assertTrue(page, page.contains("/accounts.eventguide.example/user/edit?") && page.contains("access_token=" + token));
        assertEquals(directory.getString(R.string.cc_account_settings), account.getTitle().toString());

        // Writes a real 40x30 PNG into the app's files, so the picker result points at data that
        // decodes.
        File photo = new File(AppHost.app().getFilesDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(photo))
        {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(directory, R.string.edit_profile_photo);
        // Tapping the photo row starts a chooser for a result, and the test answers it directly
        // with the file's Uri.
        ShadowActivity.IntentForResult chooser = shadowOf(directory).getNextStartedActivityForResult();
        assertNotNull(chooser);
        shadowOf(directory).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The icon is not set as soon as the result arrives; it appears only when the upload ends,
        // hence the wait below.
        assertNull(User.getInstance().getUserIcon());
        AppHost.waitFor("the avatar upload", () -> User.getInstance().getUserIcon() != null, 20000);
        // The hub's avatar_url must lie under the avatar path and equal the URL of the icon the
        // app stores, so both sides agree.
        String avatar = new JSONObject(hubUser(token)).getString("avatar_url");
        assertTrue(avatar, avatar.contains("/accounts.eventguide.example/client/v3/user/avatar/"));
        assertEquals(avatar, User.getInstance().getUserIcon().getAssetUrl());

        // A bookmark row written straight into the EVBUNDLE01 event database, so the test can show
        // that sign-out removes per-event user data.
        ContentValues bookmark = new ContentValues();
        bookmark.put("oid", "BM1");
        bookmark.put("entity_table_name", "activities");
        bookmark.put("entity_record_oid", "A1");
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        // insert returns the new row id; a positive id means the row exists before sign-out.
        assertTrue(db.insert(new DBContext.EventDb("EVBUNDLE01"), "bookmarks", bookmark) > 0);

        tap(directory, R.string.cc_sign_out);
        // The sign-in row appears only when the drawer is rebuilt for a signed-out user, so it
        // marks the end of the log-out.
        AppHost.waitFor("the log-out", () -> rowTitles(directory).contains(directory.getString(R.string.cc_sign_in)), 20000);

        assertEquals(Arrays.asList(directory.getString(R.string.cc_events), directory.getString(R.string.cc_sign_in)), rowTitles(directory));
        assertEquals(View.GONE, header.getVisibility());
        // After log-out there is no authentication, no profile and no ident, and the bookmarks
        // query returns no rows.
        assertFalse(AuthenticationHelper.isAuthenticated());
        assertFalse(User.getInstance().hasUserProfiles());
        assertNull(User.getInstance().getIdent());
        assertTrue(db.resultsForQuery(new DBContext.EventDb("EVBUNDLE01"), "SELECT oid FROM bookmarks", null).isEmpty());
        // A direct HTTP call with the old token; a 401 shows the hub revoked it, not only that the
        // app forgot it.
        HttpURLConnection revoked = (HttpURLConnection) new URL(System.getProperty("bearing.hub.url")
                + "/accounts.eventguide.example/oauth/user.json?access_token=" + token).openConnection();
        assertEquals(401, revoked.getResponseCode());
    }

    @Test
    public void pickingAFileThatIsNoImageUploadsNothingAndSaysSo() throws Exception
    {
        EventDirectoryController directory = EventDirectoryTest.openDirectory();
        AppHost.signIn("account" + System.nanoTime());
        AppHost.comeBackTo(directory);
        // The token is kept so the test can read the hub's avatar_url afterwards.
        String token = AuthenticationHelper.getLocalAccessToken();
        // decodes as a device does: a file that is no image gives no bitmap
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        // Text bytes in a file that the picker result points at; with invalid image data refused,
        // decoding it gives no bitmap.
        File notes = new File(AppHost.app().getFilesDir(), "notes.txt");
        try (OutputStream out = new FileOutputStream(notes))
        {
            out.write("not a picture".getBytes("UTF-8"));
        }
        tap(directory, R.string.edit_profile_photo);
        ShadowActivity.IntentForResult chooser = shadowOf(directory).getNextStartedActivityForResult();
        shadowOf(directory).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // Any toast marks the end of the upload attempt; its text is checked next.
        AppHost.waitFor("the upload to end", () -> ShadowToast.getLatestToast() != null, 20000);

        assertEquals(directory.getString(R.string.picture_upload_failure), ShadowToast.getTextOfLatestToast());
        // isNull holds for a missing key or a JSON null, so the hub stored no avatar.
        assertTrue(new JSONObject(hubUser(token)).isNull("avatar_url"));
        assertNull(User.getInstance().getUserIcon());
    }
}

/*
 * Checks what synchronisation writes to the event's database. Opening the guide syncs the event's
 * settings, theme colours and notifications, and the toolbar shows the synced colour. Signed in,
 * the user, attendee and contacts syncs store the user's groups, the directory and a contact
 * shared from the hub. shareContact and post drive the hub's web API directly to create that
 * shared contact first. Signed out, the same syncs store nothing, and a theme change in the
 * database reaches the open guide after the themeUpdated broadcast.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Synchronisation: opening the guide syncs the event (its data, theme and notifications);
 * signed in, the user's data, the attendee directory and the contacts shared with the user follow.
 */
public class SynchronizationServiceTest extends AppTest
{
    static List<String> column(String eventOid, String sql)
    {
        List<String> values = new ArrayList<>();
        // Runs sql on the given event's database and keeps the first value of each row, so queries
        // must select a single column; the theme query concatenates name=value into one for that
        // reason.
        for (ContentValues row : StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(new DBContext.EventDb(eventOid), sql, null))
        {
            values.add(row.valueSet().iterator().next().getValue().toString());
        }
        return values;
    }

    @Test
    public void eachSyncStoresWhatTheHubHolds() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");

        // Opening the guide already ran an event sync, which records lastSyncDate.
        assertNotNull(EventSetting.settingValueForName("lastSyncDate"));
        assertEquals(Arrays.asList("nav_bar_background=#0B6E4F", "nav_bar_text=#FFFDE7"),
                column("HUBEV01", "SELECT resource_name || '=' || value FROM theme_resources WHERE resource_type = 'color' ORDER BY oid"));
        assertEquals(Arrays.asList("HN1", "HN2"), column("HUBEV01", "SELECT oid FROM notifications ORDER BY oid"));
        View bar = guide.findViewById(R.id.toolbar);
        // The toolbar already shows the synced nav bar background.
        assertEquals(Color.parseColor("#0B6E4F"), ((ColorDrawable) bar.getBackground()).getColor());

        AppHost.signIn("exhibitor");
        String me = User.getInstance().getAttendeeOidForSelectedEvent();
        // The contact is shared on the hub before syncing so that the contacts sync has something
        // to fetch.
        shareContact("synclena", me);
        Context app = AppHost.app();
        // The user sync is requested as a started service with action user; runStartedServices
        // runs the started services, and the contacts sync is then called directly.
        app.startService(new Intent(app, SynchronizationService.class).putExtra("action", "user"));
        SynchronizationService.syncAttendees(app, "test");
        AppHost.runStartedServices();
        SynchronizationService.syncContacts();

        // The user's group, the directory with HD1 and the user's own attendee record, and the
        // shared contact all end up in the event database.
        assertEquals(Arrays.asList("staff"), column("HUBEV01", "SELECT group_oid FROM user_groups"));
        assertTrue(column("HUBEV01", "SELECT oid FROM attendees").containsAll(Arrays.asList("HD1", me)));
        assertTrue(column("HUBEV01", "SELECT first_name FROM contacts").contains("synclena"));
    }

    @Test
    public void signedOutUserSyncsStoreNothingAndANewThemeReachesOpenScreens()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        Context app = AppHost.app();
        // Signed out, the same user and contacts syncs leave user_groups and contacts empty.
        app.startService(new Intent(app, SynchronizationService.class).putExtra("action", "user"));
        AppHost.runStartedServices();
        SynchronizationService.syncContacts();
        assertEquals(0, column("HUBEV01", "SELECT oid FROM user_groups").size());
        assertEquals(0, column("HUBEV01", "SELECT oid FROM contacts").size());

        ContentValues red = new ContentValues();
        red.put("value", "#AA0000");
        // The colour is changed directly in the database, and after the themeUpdated broadcast the
        // open guide's toolbar must show the new value.
        StorageManager.getInstance().getDatabaseQueryHelper().update(new DBContext.EventDb("HUBEV01"), "theme_resources", red,
                "resource_name = ?", new String[] {"nav_bar_background"});
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
        AppHost.settle();
        assertEquals(Color.parseColor("#AA0000"), ((ColorDrawable) guide.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    /**
     * Another hub user signs in on the web, joins the event's attendee list and shares her contact
     * with the attendee.
     */
    static void shareContact(String name, String attendeeOid) throws Exception
    {
        // The hub's base URL comes from the bearing.hub.url system property.
        String hub = System.getProperty("bearing.hub.url");
        String authorize = hub + "/accounts.eventguide.example/oauth/event_site/authorize?client_id=appzKdGybuBUF"
                + "&response_type=code&redirect_uri=nxappzkdgybubuf://authenticate";
        // Submitting the sign-in form returns the redirect URI, and its code parameter is
        // exchanged for an access token at the token endpoint.
        String code = Uri.parse(AppHost.submitSignInForm(authorize, name, "pw")).getQueryParameter("code");
        String token = new JSONObject(post(hub + "/accounts.eventguide.example/oauth/access_token", new JSONObject()
                .put("client_id", "appzKdGybuBUF").put("grant_type", "authorization_code").put("code", code)
                .put("redirect_uri", "nxappzkdgybubuf://authenticate"))).getString("access_token");
        // Requesting attendance puts the user on the event's attendee list, and sharing then sends
        // her contact to the given attendee.
        post(hub + "/hub.eventguide.example/client/v3/user/request_attendance", new JSONObject().put("event_oid", "HUBEV01").put("access_token", token));
        post(hub + "/hub.eventguide.example/client/v3/user/events/HUBEV01/contacts/share_contact",
                new JSONObject().put("attendee_oid", attendeeOid).put("access_token", token));
    }

    /**
     * Posts body as UTF-8 JSON and returns the response body as a string; HttpURLConnection throws
     * from getInputStream on an error status, which fails the calling test.
     */
    static String post(String url, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // transferTo copies the whole response until the stream ends.
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}

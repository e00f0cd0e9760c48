/*
 * Runs the contacts screens against the hub server named by the bearing.hub.url system property,
 * setting up hub data over plain HTTP before the app signs in. token, call and connection log a
 * hub user in through the authorization-code flow and send JSON or form requests; attendeeOid and
 * shareContact use them to register attendees for HUBEV01 and send contact requests. Screens are
 * opened by deep link through open, and exports are checked through Provider, an in-memory content
 * provider registered under the contacts authority that keeps the raw contacts the app writes. Hub
 * users last for the whole run, so each test builds its names with unique.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.DuplicateContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Contacts: contact requests other attendees send on the hub are listed, answered and the
 * accepted contacts exported to an account of the device; signing in from the list brings the
 * contacts shared with the user.
 */
public class ContactsTest extends AppTest
{
    /**
     * The device account that exports go to; Provider matches raw contacts by its name and type,
     * and names() shows its name in parentheses.
     */
    static final Account ACCOUNT = new Account("me@example.com", "com.example.sync");

    @Test
    public void sharedContactsAreListedAcceptedAndExportedToAnAccount() throws Exception
    {
        // name is the hub login, and me is that user's attendee oid in HUBEV01, which both shared
        // contacts target.
        String name = unique("me");
        String me = attendeeOid(name);
        shareContact(unique("lena"), "Lena", "Holm", me);
        shareContact(unique("omar"), "Omar", "Diaz", me);
        // Signing in before the guide opens makes the guide load this user's data.
        AppHost.signIn(name);
        AppHost.openGuide("HUBEV01");

        // Deep link to the accepted-contacts list; while requests are pending, the list begins
        // with a "Pending Contacts" row and its count.
        CustomListActivity contacts = open("nxappzkdgybubuf://contacts?contactsList=acceptedContacts");
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        AppHost.waitFor("the pending header", () -> AppHost.texts(list).contains("Pending Contacts"), 15000);
        // The count 2 matches the two contacts shared above.
        assertTrue(AppHost.texts(list).contains("2"));

        // Row 0 is the pending header, and clicking it starts the pending list screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CustomListActivity pending = AppHost.launchNext(contacts);
        ListView pendingList = (ListView) pending.findViewById(android.R.id.list);
        AppHost.waitFor("the pending contacts", () -> AppHost.texts(pendingList).contains("Omar Diaz"), 15000);
        // Each request shows the name followed by its Accept and Ignore buttons, in the order the
        // contacts were shared.
        assertEquals(List.of("Lena Holm", "Accept", "Ignore", "Omar Diaz", "Accept", "Ignore"), AppHost.texts(pendingList));

        // Accepting the first request takes it off the pending list at once, and it shows later on
        // the accepted list of the first screen.
        EventGuideFixture.find(pendingList.getChildAt(0), "Accept").performClick();
        AppHost.settle();
        assertEquals("Contact accepted.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Omar Diaz", "Accept", "Ignore"), AppHost.texts(pendingList));
        AppHost.waitFor("the accepted contact in the list", () -> AppHost.texts(list).contains("Lena Holm"), 15000);
        // After the accept, the header count falls to 1 and the accepted contact follows the
        // header.
        assertEquals(List.of("Pending Contacts", "1", "Lena Holm"), AppHost.texts(list));

        // The provider must be set up before the export so that the app's inserts reach it; the
        // export also needs the account and the WRITE_CONTACTS grant added next.
        Provider provider = Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        shadowOf(AccountManager.get(AppHost.app())).addAccount(ACCOUNT);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ContactListExportFragment export = startExport(contacts);
        View confirm = export.getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        // With nothing selected, the confirm button exports every accepted contact.
        assertEquals("Export All", ((TextView) confirm).getText().toString());
        confirm.performClick();
        AppHost.settle();
        // Positive on the confirmation dialog starts the export; the wait expects one raw contact,
        // under the account name, for the one accepted contact.
        dialogButton(contacts, "ContactListExportFragmentAlertDialog", AlertDialog.BUTTON_POSITIVE);
        AppHost.waitFor("the export", () -> provider.names().equals(List.of("Lena Holm (me@example.com)")), 15000);
    }

    @Test
    public void signedOutUsersAreSentToSignInAndRefusedOrIgnoredRequestsUpdateTheList() throws Exception
    {
        // The guide opens signed out, so opening the contacts list sends the user to sign-in.
        AppHost.openGuide("HUBEV01");
        String nina = unique("nina");
        // The contact is shared with a user who has not signed in on the device yet.
        shareContact(unique("paul"), "Paul", "Quinn", attendeeOid(nina));
        CustomListActivity signedOut = open("nxappzkdgybubuf://contacts");
        // Instead of listing, the contacts screen starts the authentication screen for a result.
        ShadowActivity.IntentForResult next = shadowOf(signedOut).getNextStartedActivityForResult();
        assertEquals(AuthenticationController.class.getName(), next.intent.getComponent().getClassName());

        // signed in from there, the contact shared with the user shows without opening the event again
        AppHost.signIn(nina);
        // No result data is needed; RESULT_OK alone makes the screen load for the user who just
        // signed in.
        shadowOf(signedOut).receiveResult(next.intent, Activity.RESULT_OK, null);
        ListView requests = (ListView) signedOut.findViewById(android.R.id.list);
        AppHost.waitFor("the shared contact", () -> AppHost.texts(requests).contains("Pending Contacts"), 15000);
        // A pending contact saved only on the device, with an oid the hub never issued, so
        // answering it fails.
        Contact stray = new Contact();
        stray.setOid("STRAY");
        stray.setValue("first_name", "Sam");
        stray.setValue("last_name", "Stray");
        stray.setValue("status", "pending");
        stray.save();

        CustomListActivity pending = open("nxappzkdgybubuf://contacts?contactsList=pendingContacts");
        ListView list = (ListView) pending.findViewById(android.R.id.list);
        AppHost.waitFor("the requests", () -> AppHost.texts(list).contains("Sam Stray"), 15000);
        // Row 1 is the device-only request: Accept fails with the update-error toast, both rows
        // stay, and its button stops being clickable.
        View refused = EventGuideFixture.find(list.getChildAt(1), "Accept");
        refused.performClick();
        AppHost.settle();
        assertEquals("The contact could not be updated.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Paul Quinn", "Accept", "Ignore", "Sam Stray", "Accept", "Ignore"), AppHost.texts(list));
        assertFalse(refused.isClickable());

        // Ignoring the hub's request works; the sync that follows replaces the local list with the
        // hub's, which drops the device-only request too, hence zero Contact rows.
        EventGuideFixture.find(list.getChildAt(0), "Ignore").performClick();
        AppHost.settle();
        assertEquals("Contact ignored.", ShadowToast.getTextOfLatestToast());
        // the hub's list, synced after the answer, has neither request left
        AppHost.waitFor("the synced requests", () -> AppHost.texts(list).isEmpty(), 15000);
        assertEquals(0, SyncObject.getCount(Contact.class));

        CustomListActivity contacts = open("nxappzkdgybubuf://contacts");
        // The search view is the action view of the options menu's search item; submitting a query
        // that matches nobody leaves only the empty-search message in the container.
        SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(contacts).getOptionsMenu().findItem(R.id.action_search));
        search.setQuery("zzz", true);
        AppHost.settle();
        assertEquals(List.of("No contacts match your search."), AppHost.texts(contacts.findViewById(R.id.container)));
    }

    @Test
    public void exportNeedsAnAccountTakesTheSelectionAndOffersDuplicatesAgain() throws Exception
    {
        String name = unique("vera");
        String vera = attendeeOid(name);
        shareContact(unique("ivo"), "Ivo", "Falk", vera);
        shareContact(unique("kim"), "Kim", "Sato", vera);
        // Accepts both requests on the hub before the app signs in: the user's token reads the
        // received requests and accepts each one by its oid.
        String token = token(name);
        JSONArray received = new JSONArray(call("GET", "hub.eventguide.example/client/v3/user/events/HUBEV01/contacts/list_received?access_token=" + token, null, null));
        for (int i = 0; i < received.length(); i++)
        {
            call("POST", "hub.eventguide.example/client/v3/user/events/HUBEV01/contacts/accept", "application/json",
                    new JSONObject().put("access_token", token).put("contact_oid", received.getJSONObject(i).getString("oid")).toString());
        }
        AppHost.signIn(name);
        AppHost.openGuide("HUBEV01");
        // No device account is added yet, so the first export attempt must show the no-account
        // dialog.
        Provider provider = Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        CustomListActivity contacts = open("nxappzkdgybubuf://contacts");
        AppHost.waitFor("the contacts", () -> AppHost.texts(contacts.findViewById(android.R.id.list)).contains("Kim Sato"), 15000);

        shadowOf(contacts).clickMenuItem(R.id.action_export);
        AppHost.settle();
        // The no-account message uses the same dialog tag as the account picker in startExport.
        DialogFragment noAccount = (DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag("ContactListFragmentAlertDialog");
        assertTrue(AppHost.texts(noAccount.getDialog().getWindow().getDecorView()).contains("There is no account on this device to export contacts to."));
        noAccount.dismiss();

        // With the account added, startExport can pick it.
        shadowOf(AccountManager.get(AppHost.app())).addAccount(ACCOUNT);
        ContactListExportFragment export = startExport(contacts);
        ListView list = export.getListView();
        // Clicking row 1 selects one contact, and the button shows the selection count.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TextView confirm = (TextView) export.getView().findViewById(R.id.cc_my_contacts_export_confirm_button);
        assertEquals("Export 1 Selected", confirm.getText().toString());
        confirm.performClick();
        AppHost.settle();
        dialogButton(contacts, "ContactListExportFragmentAlertDialog", AlertDialog.BUTTON_POSITIVE);
        // Only the selected contact reaches the provider.
        AppHost.waitFor("the selected export", () -> provider.names().equals(List.of("Kim Sato (me@example.com)")), 15000);

        // A second click on row 1 clears the selection, so the button goes back to exporting all.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Export All", confirm.getText().toString());
        confirm.performClick();
        AppHost.settle();
        dialogButton(contacts, "ContactListExportFragmentAlertDialog", AlertDialog.BUTTON_POSITIVE);
        // The contact exported before is found again through Provider.query by account name, type
        // and display name, so the duplicates screen opens; the other contact is exported
        // meanwhile.
        AppHost.waitFor("the duplicates screen", () -> contacts.getSupportFragmentManager().findFragmentByTag("custom_list_fragment_tag")
                instanceof DuplicateContactListExportFragment, 15000);
        assertEquals(List.of("Kim Sato (me@example.com)", "Ivo Falk (me@example.com)"), provider.names());
        Fragment duplicates = contacts.getSupportFragmentManager().findFragmentByTag("custom_list_fragment_tag");
        // The duplicates screen lists the duplicate contact with Cancel and Export Anyway.
        assertEquals(List.of("Kim Sato", "Cancel", "Export Anyway"), AppHost.texts(duplicates.getView()));

        // Export Anyway writes the duplicate as a third raw contact and closes the export screens.
        duplicates.getView().findViewById(R.id.cc_my_contacts_export_confirm_button).performClick();
        AppHost.waitFor("the contact list again", () -> contacts.getSupportFragmentManager().findFragmentByTag("custom_list_fragment_tag") == null, 15000);
        assertEquals(3, provider.names().size());
        assertEquals("Kim Sato (me@example.com)", provider.names().get(2));
    }

    static CustomListActivity open(String nxUrl)
    {
        // setPackage keeps the deep-link intent within this app.
        return AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(nxUrl)).setPackage(AppHost.app().getPackageName()));
    }

    /** Export menu item of the contact list, then the account: the export screen. */
    static ContactListExportFragment startExport(CustomListActivity contacts)
    {
        // The export menu item shows the account-picker dialog.
        shadowOf(contacts).clickMenuItem(R.id.action_export);
        AppHost.settle();
        DialogFragment accounts = (DialogFragment) contacts.getSupportFragmentManager().findFragmentByTag("ContactListFragmentAlertDialog");
        ListView choices = ((AlertDialog) accounts.getDialog()).getListView();
        // Picking the first account opens the export list fragment under the custom list tag.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        AppHost.settle();
        Fragment export = contacts.getSupportFragmentManager().findFragmentByTag("custom_list_fragment_tag");
        // Waits until the export list has laid out rows, because the tests click its children by
        // index.
        AppHost.waitFor("the export list", () -> ((ListView) export.getView().findViewById(android.R.id.list)).getChildCount() > 0, 15000);
        return (ContactListExportFragment) export;
    }

    static void dialogButton(Activity activity, String tag, int button)
    {
        // The dialog fragment is found by tag on the support fragment manager, which requires the
        // activity to be a CustomListActivity.
        DialogFragment dialog = (DialogFragment) ((CustomListActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.settle();
    }

    /** A hub user name no other test uses (the hub keeps its users for the whole test run). */
    static String unique(String name)
    {
        // The nanoTime and mail-domain parts give an email-style name that no earlier call
        // produced.
        return "contacts-" + name + "-" + System.nanoTime() + "@example.com";
    }

    /** Registers the hub user for HUBEV01 (if not yet) and returns their attendee oid there. */
    static String attendeeOid(String name) throws Exception
    {
        String token = token(name);
        // Requests attendance on every call; the response body is not read.
        call("POST", "hub.eventguide.example/client/v3/user/request_attendance", "application/json",
                new JSONObject().put("access_token", token).put("event_oid", "HUBEV01").toString());
        String oid = new JSONObject(call("GET", "accounts.eventguide.example/oauth/user.json?access_token=" + token, null, null)).getString("oid");
        // The attendee oid is the user oid with its first character replaced by "A"; for example a
        // user oid X42 gives A42.
        return "A" + oid.substring(1);
    }

    /** Another attendee, with a name, joins HUBEV01 and shares their contact with the attendee. */
    static void shareContact(String name, String first, String last, String attendee) throws Exception
    {
        String token = token(name);
        // The sharer is registered for HUBEV01 before sharing, and the edit call sets the name the
        // recipient sees.
        attendeeOid(name);
        call("POST", "accounts.eventguide.example/user/edit", "application/x-www-form-urlencoded",
                "access_token=" + token + "&first_name=" + first + "&last_name=" + last);
        call("POST", "hub.eventguide.example/client/v3/user/events/HUBEV01/contacts/share_contact", "application/json",
                new JSONObject().put("access_token", token).put("attendee_oid", attendee).toString());
    }

    private static String token(String name) throws Exception
    {
        // The login form is posted with redirects off, so the redirect's Location header holding
        // the authorization code can be read.
        HttpURLConnection form = connection("POST", "accounts.eventguide.example/oauth/event_site/authorize", "application/x-www-form-urlencoded",
                "email=" + URLEncoder.encode(name, "UTF-8") + "&password=pw&redirect_uri=" + URLEncoder.encode("nxappzkdgybubuf://authenticate", "UTF-8"));
        // The code query parameter is exchanged below for an access token.
        String code = Uri.parse(form.getHeaderField("Location")).getQueryParameter("code");
        return new JSONObject(call("POST", "accounts.eventguide.example/oauth/access_token", "application/json",
                new JSONObject().put("grant_type", "authorization_code").put("code", code).toString())).getString("access_token");
    }

    private static String call(String method, String path, String type, String body) throws Exception
    {
        HttpURLConnection connection = connection(method, path, type, body);
        // getInputStream throws for an error status, so a failed hub call fails the test; the body
        // is returned as UTF-8 text.
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static HttpURLConnection connection(String method, String path, String type, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("bearing.hub.url") + "/" + path).openConnection();
        // Redirects stay off for every request so the authorize response can be read as it is.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (body != null)
        {
            // Only requests with a body send output and set its Content-Type.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the response before the connection is
        // returned.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Stands in for the device's contacts provider: raw contacts (account, display name from their
     * name row) and data rows; answers the raw contacts query by account and display name.
     */
    public static class Provider extends ContentProvider
    {
        /**
         * Raw contacts kept in insert order; index plus one is each one's id, in both insert and
         * query.
         */
        private final List<ContentValues> rawContacts = new ArrayList<>();

        List<String> names()
        {
            List<String> names = new ArrayList<>();
            for (ContentValues raw : rawContacts)
            {
                names.add(raw.getAsString("display_name") + " (" + raw.getAsString("account_name") + ")");
            }
            return names;
        }

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // A raw contact insert stores a copy of the values and answers with id equal to the
            // new size, so the first raw contact gets id 1.
            if (uri.getPath().contains("raw_contacts"))
            {
                rawContacts.add(new ContentValues(values));
                return ContentUris.withAppendedId(uri, rawContacts.size());
            }
            // Any other insert is a data row; only a structured-name row has an effect, setting
            // the display name of the raw contact at id minus one.
            int raw = values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID);
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)))
            {
                rawContacts.get(raw - 1).put("display_name", values.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
            }
            return ContentUris.withAppendedId(uri, raw);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Answers the duplicate lookup: args hold account name, account type and display name
            // in that order, and each match gives its id.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            for (int i = 0; i < rawContacts.size(); i++)
            {
                ContentValues raw = rawContacts.get(i);
                if (args[0].equals(raw.getAsString("account_name")) && args[1].equals(raw.getAsString("account_type"))
                        && args[2].equals(raw.getAsString("display_name")))
                {
                    cursor.addRow(new Object[]{i + 1});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            // Deletes and updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }
}

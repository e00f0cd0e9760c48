/*
 * Copies the app's event contacts into one account of the device's contacts provider.
 * exportContacts looks up each oid in the local store and asks isInAccount whether a raw contact
 * of that account, not flagged deleted, already carries the same display name. Only contacts with
 * no such match are passed on to exportContact. exportContact builds a single batch: the raw
 * contact insert first, then the data rows that data() ties back to it, all sent in one applyBatch
 * call. The class keeps no state besides its logging constants.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exports event contacts into an account of the device's contacts (ContactsContract): a raw
 * contact of the account with name, organization, e-mail and phone. A contact whose name the
 * account already has is a duplicate and is not exported by exportContacts.
 */
public class ContactsAPIHandler
{
    private static final String TAG = ContactsAPIHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;

    /**
     * @return the accounts configured on the device
     */
    public Account[] getAccounts()
    {
        // The application context is used, so the call does not depend on any screen. It returns
        // every account on the device, including accounts that do not hold contacts.
        return AccountManager.get(ApplicationDelegate.getContext()).getAccounts();
    }

    /**
     * Exports the contacts that are not in the account yet.
     *
     * @return per contact oid: true = exported, false = a duplicate (left out); contacts that are
     * missing or failed to export are not in the map
     */
    public Map<String, Boolean> exportContacts(ContentResolver resolver, Account account, String... contactOids)
    {
        // LinkedHashMap keeps the entries in the order the oids were passed.
        Map<String, Boolean> results = new LinkedHashMap<String, Boolean>();
        for (String oid : contactOids)
        {
            // Oids with no stored contact get no entry, so a caller reading the map alone cannot
            // tell them from contacts whose export failed.
            Contact contact = SyncObject.findFirstByOid(Contact.class, oid);
            if (contact == null)
                continue;
            // The duplicate test compares the full name only, so a different person with the same
            // name and suffix in that account counts as present and gets false.
            if (isInAccount(resolver, account, contact))
                results.put(oid, false);
            else if (exportContact(resolver, account, contact))
                results.put(oid, true);
        }
        if (DEBUG) CCLogger.log(TAG, "exportContacts", account + ": " + results);
        return results;
    }

    /**
     * Adds the contact to the account, duplicate or not.
     *
     * @return false when the contacts provider refused it
     */
    public boolean exportContact(ContentResolver resolver, Account account, Contact contact)
    {
        // The raw contact insert must stay at index 0, because every row built by data() reads its
        // RAW_CONTACT_ID from the result of operation 0.
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .build());
        // The name row is added for every contact, even when some parts are null. Its display name
        // is the same fullNameWithSuffix string that isInAccount later compares against.
        operations.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.fullNameWithSuffix())
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.getString("first_name"))
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.getString("last_name"))
                .withValue(CommonDataKinds.StructuredName.SUFFIX, contact.getString("suffix"))
                .build());
        // The organization row is added when either company or title has text; the other field may
        // then be written empty or null.
        if (!TextUtils.isEmpty(contact.getOrganizationName()) || !TextUtils.isEmpty(contact.getJobTitle()))
        {
            operations.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .withValue(CommonDataKinds.Organization.TITLE, contact.getJobTitle())
                    .build());
        }
        // The email and phone rows are typed as work entries, and each is skipped when its value
        // is empty, so no blank rows reach the account.
        if (!TextUtils.isEmpty(contact.getString("email")))
        {
            operations.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, contact.getString("email"))
                    .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        if (!TextUtils.isEmpty(contact.getString("phone")))
        {
            operations.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, contact.getString("phone"))
                    .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK)
                    .build());
        }
        try
        {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        }
        catch (RemoteException | OperationApplicationException | RuntimeException e)
        {
            CCLogger.error(TAG, "exportContact", "could not export " + contact.getOid(), e);
            return false;
        }
    }

    /**
     * Starts an insert into the Data table for one MIME type, linked by back reference to the raw
     * contact that operation 0 of the same batch creates. Callers add the columns for that kind
     * and call build().
     */
    private static ContentProviderOperation.Builder data(String mimeType)
    {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    /**
     * Matches on account name and type together, so a same-named account of another type does not
     * count. Rows flagged DELETED are waiting for removal by the provider and are excluded.
     */
    private static boolean isInAccount(ContentResolver resolver, Account account, Contact contact)
    {
        Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND "
                        + ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY + " = ? AND " + ContactsContract.RawContacts.DELETED + " = 0",
                new String[]{account.name, account.type, contact.fullNameWithSuffix()}, null);
        // A null cursor is read as not present, so the contact goes on to be exported.
        if (cursor == null)
            return false;
        try
        {
            return cursor.getCount() > 0;
        }
        finally
        {
            // Closing in finally releases the cursor even when getCount throws.
            cursor.close();
        }
    }
}

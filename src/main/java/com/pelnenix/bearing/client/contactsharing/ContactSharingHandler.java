package com.pelnenix.bearing.client.contactsharing;

import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers contact requests other attendees sent the signed-in user (accept or ignore, on the hub
 * first, then in the local contacts), and finds where a contact leads.
 */
public class ContactSharingHandler
{
    private static final String TAG = ContactSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * Accepts the request on the hub and stores the answered contact. Blocks until the hub answers.
     *
     * @throws HubError when the hub refuses or cannot be reached; nothing is changed then
     */
    public void acceptContactRequest(Contact contact) throws HubError
    {
        JSONObject row = answer(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_ACCEPT_URL, contact);
        if (row != null && row.has("oid"))
        {
            SyncTaskHelper.saveRows(Event.getSelectedEventOid(), contact.getTableName(), new JSONArray().put(row));
        }
        else
        {
            contact.setValue("status", Contact.Status.accepted.name());
            contact.save();
        }
    }

    /**
     * Ignores the request on the hub and removes the contact. Blocks until the hub answers.
     *
     * @throws HubError when the hub refuses or cannot be reached; nothing is changed then
     */
    public void ignoreContactRequest(Contact contact) throws HubError
    {
        answer(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_IGNORE_URL, contact);
        contact.delete();
    }

    /**
     * @return the hub's answer (the contact row), or null when it sent none
     */
    private JSONObject answer(CompassUriBuilder.UrlType urlType, Contact contact) throws HubError
    {
        JSONObject body = new JSONObject();
        try
        {
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
            body.put("contact_oid", contact.getOid());
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
        String url = new CompassUriBuilder(urlType).toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
        if (DEBUG) CCLogger.log(TAG, "answer", url + " " + contact.getOid() + " -> " + (result == null ? null : result.getStatus()));
        if (result == null || !result.isSuccess())
        {
            HubError error = result != null && result.getError() != null ? result.getError() : new HubError();
            CCLogger.warn(TAG, "answer", "hub refused " + url + ": " + error);
            throw error;
        }
        return result.getResult() != null ? result.getResult().getJSONObject() : null;
    }

    /**
     * @return the detail page of the attendee the contact is (same ident), or null when that
     * attendee is not on the device
     */
    public String getNxUrlForContact(String contactOid)
    {
        Contact contact = SyncObject.findFirstByOid(Contact.class, contactOid);
        String ident = contact == null ? null : contact.getString("ident");
        Attendee attendee = TextUtils.isEmpty(ident) ? null : SyncObject.findFirstByField(Attendee.class, "ident", ident);
        String url = attendee == null ? null : NavigatorUrl.detailUrlWithTableNameAndOid(attendee.getTableName(), attendee.getOid());
        return TextUtils.isEmpty(url) ? null : url;
    }
}

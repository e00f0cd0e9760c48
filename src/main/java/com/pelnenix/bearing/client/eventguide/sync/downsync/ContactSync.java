/*
 * Makes one request for all received contacts. If the answer is a JSON array it is wrapped as
 * {"contacts": [...]}, so that replaceTables clears and refills the contacts table in one
 * transaction. Observers of the selected event's contacts URI are then notified. The callback
 * reports success only on that path. The callback and the done message both run in finally,
 * callback first, whatever the outcome.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the contacts shared with the signed-in user in the selected event (pending and
 * accepted) and replaces the local contacts with them; observers of the event's contacts URI hear of it.
 */
public class ContactSync implements ISyncTask
{
    private static final String TAG = ContactSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    private final ISyncTaskCallback callback;
    private final AtomicBoolean interrupt;

    /**
     * @param callback  told when the sync ends, may be null
     * @param interrupt shared stop flag, may be null
     */
    public ContactSync(ISyncTaskCallback callback, AtomicBoolean interrupt)
    {
        this.callback = callback;
        // A null flag is swapped for a private one, so interrupt() and the check after the request
        // never see null.
        this.interrupt = (interrupt != null) ? interrupt : new AtomicBoolean();
    }

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException
    {
        boolean success = false;
        try
        {
            String eventOid = Event.getSelectedEventOid();
            // Without a selected event or a signed-in user, success stays false and the callback
            // is told so.
            if (eventOid != null && AuthenticationHelper.isAuthenticated())
            {
                String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL).appendAccessToken().toString();
                Object json = SyncTaskHelper.getJson(url);
                // Checked only after the request returns; an interrupt during the request discards
                // the answer, the callback gets false, and the exception propagates after finally.
                if (interrupt.get())
                {
                    throw new InterruptedException();
                }
                // A JSONObject body or a failed request (null) stores nothing and leaves success
                // false.
                if (json instanceof JSONArray)
                {
                    JSONObject tables = new JSONObject();
                    // put declares JSONException, which is caught below rather than passed to the
                    // caller.
                    tables.put("contacts", json);
                    SyncTaskHelper.replaceTables(eventOid, tables);
                    Event event = Event.getSelectedEvent();
                    EventContentProvider.notifyForUri(EventContentProvider.buildEntityUri(event, "contacts").build(), event,
                            ApplicationDelegate.getContext().getContentResolver());
                    success = true;
                    if (DEBUG) CCLogger.log(TAG, "sync", ((JSONArray) json).length() + " contacts stored");
                }
            }
        }
        catch (JSONException e)
        {
            // Logged and not rethrown; success is still false, so the callback hears of a failure.
            CCLogger.error(TAG, "sync", "Error storing contacts", e);
        }
        finally
        {
            if (callback != null)
            {
                // The callback is told before the done message is sent.
                callback.syncTaskFinished(this, success);
            }
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }
}

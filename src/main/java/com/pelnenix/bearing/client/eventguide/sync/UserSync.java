/*
 * Runs one download of the signed-in user's data for the selected event. It builds the aggregate
 * URL with the access token and passes it to SyncTaskHelper.downloadTables, which replaces the
 * event's tables inside one transaction. The update broadcast goes out only when that call returns
 * true. The done message is sent in every outcome, including when downloadTables throws because
 * the interrupt flag was set.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the signed-in user's data for the selected event (bookmarks, ratings, schedule items,
 * ...) and replaces the local copies with it; the screens showing the user hear of it
 * ("com.pelnenix.userUpdated").
 */
public class UserSync implements ISyncTask
{
    private static final String TAG = UserSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    /**
     * Stop flag shared with whoever built the task; downloadTables reads it once, after the
     * request has returned, so setting it cannot cut a request short but does make its answer be
     * discarded.
     */
    private final AtomicBoolean interrupt;

    public UserSync()
    {
        // With this constructor the flag is private, so only interrupt() on this instance can set
        // it.
        this(new AtomicBoolean());
    }

    public UserSync(AtomicBoolean interrupt)
    {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException
    {
        try
        {
            String eventOid = Event.getSelectedEventOid();
            // With no selected event or no signed-in user nothing is fetched, but the finally
            // block still sends the done message.
            if (eventOid != null && AuthenticationHelper.isAuthenticated())
            {
                String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE).appendAccessToken().toString();
                // False when the request failed or the body was not a JSON object, leaving local
                // data untouched; an object without a "tables" key still returns true and
                // broadcasts, though replaceTables then changes nothing.
                if (SyncTaskHelper.downloadTables(eventOid, url, interrupt))
                {
                    if (DEBUG) CCLogger.log(TAG, "sync", "user data stored for " + eventOid);
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
                }
            }
        }
        finally
        {
            // Runs in every outcome, also when InterruptedException propagates, so a receiver
            // waiting on the messenger always hears that the task ended.
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    @Override
    public void interrupt()
    {
        // Nothing in this class clears the flag, so once set, every later sync through this flag
        // throws after its request.
        interrupt.set(true);
    }
}

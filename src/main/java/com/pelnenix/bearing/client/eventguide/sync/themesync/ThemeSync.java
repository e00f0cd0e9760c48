/*
 * Downloads the selected event's theme. Unlike the user and contact syncs, it needs no signed-in
 * user, and its URL gets no access token. downloadTables replaces each table named under "tables"
 * in one transaction, and the broadcast follows only when it returns true. The done message is
 * sent in finally in every outcome.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.content.Intent;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the selected event's theme and replaces the stored theme tables with it; screens are
 * told with the local broadcast "com.pelnenix.themeUpdated".
 */
public class ThemeSync implements ISyncTask
{
    private static final String TAG = ThemeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Must not be null: both downloadTables and interrupt() read it without a check.
     */
    private final AtomicBoolean interrupt;

    public ThemeSync(AtomicBoolean interrupt)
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
            // With no selected event nothing is fetched, though the done message is still sent.
            if (eventOid != null)
            {
                // False on a failed request or a non-object body; throws InterruptedException when
                // the flag was set while the request ran.
                if (SyncTaskHelper.downloadTables(eventOid, new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_THEME).toString(), interrupt))
                {
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.themeUpdated"));
                    if (DEBUG) CCLogger.log(TAG, "sync", "theme stored for " + eventOid);
                }
            }
        }
        finally
        {
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    @Override
    public void interrupt()
    {
        // The flag is not cleared here, so later syncs using it also throw once their request
        // returns.
        interrupt.set(true);
    }
}

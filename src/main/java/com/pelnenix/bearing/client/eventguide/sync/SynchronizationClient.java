/*
 * Keeps one lazily created client that owns a queue of pending changes and a DownsyncManager.
 * DownsyncManager.sync first sends the queued changes, then runs the event data, theme, user,
 * notification, attendee and contact tasks in order, and finally stores the game. Setting the
 * shared interrupt flag makes the tasks that watch it throw InterruptedException, which ends the
 * whole run. The event data step asks the hub which tables changed since the stored lastSyncDate,
 * fetches each table's new or updated and deleted rows, and stores the hub's sync_date only when
 * no fetch failed.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point of synchronisation with the hub: the downsync manager brings the selected event's
 * data up to date, and changes that failed to reach the hub wait in the upsync queue until the
 * next sync sends them again.
 */
public class SynchronizationClient
{
    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Created on first use inside the class-locked getInstance.
     */
    private static SynchronizationClient instance;

    private final DownsyncManager downsyncManager = new DownsyncManager();
    /**
     * Guarded by this object's lock. upsync reads it through a copy.
     */
    private final List<IUpSyncable> upsyncQueue = new ArrayList<>();

    public static synchronized SynchronizationClient getInstance()
    {
        if (instance == null)
        {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    public DownsyncManager getDownsyncManager()
    {
        return downsyncManager;
    }

    /**
     * Queues a change to send at the next sync. The item's getSyncable() gives the request:
     * {"method": "POST"|"PUT"|"DELETE", "url": "...", "body": {...}}; onSyncSuccess gets the answer.
     */
    public synchronized void enqueueUpsyncItem(IUpSyncable item)
    {
        upsyncQueue.add(item);
    }

    /** Sends the queued changes; those that fail stay queued. */
    void upsync()
    {
        List<IUpSyncable> items;
        synchronized (this)
        {
            // Works on a copy so that enqueueUpsyncItem can add items without waiting for network
            // calls. Items added meanwhile wait for the next run.
            items = new ArrayList<>(upsyncQueue);
        }
        for (IUpSyncable item : items)
        {
            JSONObject request = item.getSyncable();
            CompassHttpResult result = (request != null) ? send(request) : null;
            // An item without a request is removed with no callback. A sent item is removed and
            // given the answer only on success. A failed or null result keeps the item for the
            // next sync.
            if (request == null || (result != null && result.isSuccess()))
            {
                if (result != null)
                {
                    // The callback gets null when the result carries no content.
                    item.onSyncSuccess(result.getResult() != null ? result.getResult().getContent() : null);
                }
                synchronized (this)
                {
                    upsyncQueue.remove(item);
                }
            }
        }
    }

    private static CompassHttpResult send(JSONObject request)
    {
        // A missing url reads as "" and a missing body as null. Any method other than PUT and
        // DELETE, including a missing one, is sent as POST.
        String url = request.optString("url");
        JSONObject body = request.optJSONObject("body");
        switch (request.optString("method"))
        {
            case "PUT":
                return CompassHttpClient.getInstance().synchronousPut(url, body);
            case "DELETE":
                return CompassHttpClient.getInstance().synchronousDelete(url, body);
            default:
                return CompassHttpClient.getInstance().synchronousPost(url, body);
        }
    }

    /**
     * Runs the downsync tasks of the selected event one after the other on the calling (worker)
     * thread: queued upsync items, event data, theme, user data, notifications, attendees,
     * contacts, game.
     */
    public class DownsyncManager
    {
        private final AtomicBoolean interrupt = new AtomicBoolean();

        public void sync()
        {
            // With no selected event nothing runs, not even the queued changes.
            if (Event.getSelectedEventOid() == null)
            {
                return;
            }
            // Reset so that an interrupt left over from an earlier run, or requested before this
            // point, does not stop this run.
            interrupt.set(false);
            // Queued local changes go out before any data is fetched.
            upsync();
            ISyncTask[] tasks = {
                    new EventDataSync(),
                    new ThemeSync(interrupt),
                    new UserSync(interrupt),
                    new NotificationSync(null, interrupt),
                    new AttendeeSync(),
                    new ContactSync(null, interrupt)
            };
            // An InterruptedException from any task skips the remaining tasks and the game. It is
            // only logged here, so the caller sees a normal return.
            try
            {
                for (ISyncTask task : tasks)
                {
                    task.sync();
                }
                syncGame();
            }
            catch (InterruptedException e)
            {
                if (DEBUG) CCLogger.log(TAG, "sync", "interrupted");
            }
        }

        /**
         * The selected event's game (GameJSON), when the app and the event have the game.
         */
        private void syncGame()
        {
            Event event = Event.getSelectedEvent();
            // Needs both the app-wide "game" feature and the event's game feature.
            if (event != null && ApplicationSettings.isFeatureEnabled("game") && event.featureEnabled(Event.Feature.GAME))
            {
                try
                {
                    // A game that cannot be parsed or stored is logged and skipped, and the sync
                    // still ends normally.
                    new GameJSON(event.getOid()).save(ApplicationDelegate.getContext().getContentResolver());
                }
                catch (JSONException | IllegalArgumentException e)
                {
                    CCLogger.warn(TAG, "syncGame", "game of " + event.getOid() + " not stored - " + e);
                }
            }
        }

        /** Stops a running downsync after its current step. */
        public void interrupt()
        {
            // Only sets the flag. Work stops where a task next checks it, for example before the
            // next table in EventDataSync.
            interrupt.set(true);
        }

        /**
         * The event's tables changed since the last sync: the aggregate names them, then each
         * table's new/updated rows and deleted oids are fetched. The hub's sync_date becomes the
         * next start date.
         */
        private class EventDataSync implements ISyncTask
        {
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
                    syncEventData();
                }
                finally
                {
                    // Sent in finally, so the done message goes out even when the step fails or is
                    // interrupted. From sync() the messenger is null.
                    SyncTaskHelper.sendDoneMessage(this, messenger);
                }
            }

            private void syncEventData() throws InterruptedException
            {
                String eventOid = Event.getSelectedEventOid();
                String stored = EventSetting.settingValueForName("lastSyncDate");
                // A missing or unreadable stored date falls back to the epoch, which asks the hub
                // for all data.
                Date since = TextUtils.isEmpty(stored) ? new Date(0) : DateUtility.stringToDate(stored);
                if (since == null)
                {
                    since = new Date(0);
                }
                Object aggregate = SyncTaskHelper.getJson(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_AGGREGATE, since).appendAccessToken().toString());
                // A non-object answer ends the step without touching lastSyncDate, so the next
                // sync asks again from the same date.
                if (!(aggregate instanceof JSONObject))
                {
                    return;
                }
                JSONObject tables = ((JSONObject) aggregate).optJSONObject("tables");
                if (tables != null)
                {
                    Iterator<String> names = tables.keys();
                    while (names.hasNext())
                    {
                        // Checked before each table, so an interrupt takes effect between tables
                        // rather than during a fetch.
                        if (interrupt.get())
                        {
                            throw new InterruptedException();
                        }
                        String table = names.next();
                        JSONObject counts = tables.optJSONObject(table);
                        if (counts == null)
                        {
                            continue;
                        }
                        // A zero or missing count skips that request. A failed fetch ends the step
                        // with lastSyncDate unchanged, so the next run fetches from the same date
                        // again, including tables already saved.
                        if (counts.optInt("new_and_updated") > 0
                                && !fetchTable(eventOid, table, CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, since))
                        {
                            return;
                        }
                        if (counts.optInt("deleted") > 0
                                && !fetchTable(eventOid, table, CompassUriBuilder.UrlType.V3_SYNC_DELETED, since))
                        {
                            return;
                        }
                    }
                }
                // Without a sync_date the previous date stays stored.
                String syncDate = ((JSONObject) aggregate).optString("sync_date");
                if (!TextUtils.isEmpty(syncDate))
                {
                    EventSetting.saveSettingValueForName(syncDate, "lastSyncDate");
                }
            }

            private boolean fetchTable(String eventOid, String table, CompassUriBuilder.UrlType type, Date since)
            {
                Object rows = SyncTaskHelper.getJson(new CompassUriBuilder(type, table, since).appendAccessToken().toString());
                // Anything other than an array counts as a failed fetch.
                if (!(rows instanceof JSONArray))
                {
                    return false;
                }
                if (type == CompassUriBuilder.UrlType.V3_SYNC_DELETED)
                {
                    SyncTaskHelper.deleteRows(eventOid, table, (JSONArray) rows);
                }
                else
                {
                    SyncTaskHelper.saveRows(eventOid, table, (JSONArray) rows);
                }
                return true;
            }

            @Override
            public void interrupt()
            {
                // Interrupting this task sets the manager's shared flag, which stops the whole
                // run.
                DownsyncManager.this.interrupt();
            }
        }
    }
}

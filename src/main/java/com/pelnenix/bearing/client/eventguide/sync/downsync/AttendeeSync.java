/*
 * Syncs attendees page by page. isDue gates the run; the first URL is either the saved remaining
 * URL or a fresh one carrying "since" from the last pass. Each page upserts the listed attendees,
 * deletes the oids under "deleted", and saves the next page's URL, so a stopped run resumes where
 * it left off. attendeeLastSync and attendeeNextSync are written only when the loop ends with no
 * next URL. Stopping works through a static generation counter shared by all instances and checked
 * before each page.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pages through the selected event's attendee directory and stores the attendees. The URL of the
 * page still to fetch is kept in the event setting attendeeRemainingUrls, so an interrupted sync
 * goes on from there; after a complete pass the next one waits until attendeeNextSync.
 */
public class AttendeeSync implements ISyncTask
{
    private static final String TAG = AttendeeSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * 15 × 60 × 1000 = 900000 ms, added to the finishing time of a complete pass.
     */
    private static final long SYNC_INTERVAL_MS = 15 * 60 * 1000L;

    /** Bumped by stopAttendeeSync; a running sync stops when it no longer matches its start value. */
    private static final AtomicInteger stopGeneration = new AtomicInteger();

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException
    {
        // The generation is captured before any work, so a stopAttendeeSync call made after this
        // point from any instance stops this run at its next page; a stop made earlier has no
        // effect on it.
        int generation = stopGeneration.get();
        try
        {
            String eventOid = Event.getSelectedEventOid();
            if (eventOid == null || !AuthenticationHelper.isAuthenticated() || !isDue())
            {
                return;
            }
            String url = EventSetting.settingValueForName("attendeeRemainingUrls");
            // An empty saved URL means no pass is half done, so a new pass starts, made
            // incremental by "since" when an earlier pass stored a sync_date.
            if (TextUtils.isEmpty(url))
            {
                CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL).appendAccessToken();
                String since = EventSetting.settingValueForName("attendeeLastSync");
                if (!TextUtils.isEmpty(since))
                {
                    builder.appendQueryParameter("since", since);
                }
                url = builder.toString();
            }
            String syncDate = null;
            while (!TextUtils.isEmpty(url))
            {
                if (generation != stopGeneration.get())
                {
                    throw new InterruptedException();
                }
                Object json = SyncTaskHelper.getJson(url);
                // On a failed request or an array body the run returns without touching
                // attendeeRemainingUrls or attendeeNextSync, so the next due run starts again at
                // this same page.
                if (!(json instanceof JSONObject))
                {
                    return;
                }
                JSONObject page = (JSONObject) json;
                SyncTaskHelper.saveRows(eventOid, "attendees", page.optJSONArray("attendees"));
                SyncTaskHelper.deleteRows(eventOid, "attendees", page.optJSONArray("deleted"));
                // Keeps the newest sync_date seen; a page without the key keeps the earlier value.
                syncDate = page.optString("sync_date", syncDate);
                // A JSON null gives null and a missing key gives ""; either one ends the loop.
                url = page.isNull("next") ? null : page.optString("next");
                // The saved URL is updated after every page, so it always names the first page not
                // yet stored.
                if (TextUtils.isEmpty(url))
                {
                    EventSetting.deleteSettingForName("attendeeRemainingUrls");
                }
                else
                {
                    EventSetting.saveSettingValueForName(url, "attendeeRemainingUrls", true);
                }
            }
            // When no page carried sync_date, the previous attendeeLastSync stays and the next
            // pass asks from that point.
            if (!TextUtils.isEmpty(syncDate))
            {
                EventSetting.saveSettingValueForName(syncDate, "attendeeLastSync", true);
            }
            // Example: a pass finishing at t ms stores t + 900000, and isDue returns false until
            // then.
            EventSetting.saveSettingValueForName(String.valueOf(System.currentTimeMillis() + SYNC_INTERVAL_MS), "attendeeNextSync", true);
            if (DEBUG) CCLogger.log(TAG, "sync", "attendees synced for " + eventOid);
        }
        finally
        {
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    private static boolean isDue()
    {
        String next = EventSetting.settingValueForName("attendeeNextSync");
        try
        {
            // A missing value counts as due, and so does an unparsable one, which is caught below.
            return TextUtils.isEmpty(next) || System.currentTimeMillis() >= Long.parseLong(next);
        }
        catch (NumberFormatException e)
        {
            return true;
        }
    }

    @Override
    public void interrupt()
    {
        stopAttendeeSync();
    }

    /** Stops any attendee sync that is running now. */
    public void stopAttendeeSync()
    {
        // The counter is static, so this stops every running AttendeeSync, not only this instance.
        stopGeneration.incrementAndGet();
    }
}

/*
 * Each public log method turns its arguments into string key/value pairs and hands them to track.
 * track builds one JSON record and queues it in pending, and while running is set it has write
 * append the whole queue to the file and empty it. All shared static state (pending, running,
 * releaseVersion) is touched only inside static synchronized methods or in write, which is called
 * only from them, so the class lock guards it. Before the first startAnalytics, and again after
 * resetReleaseVersion, records only build up in memory; the next startAnalytics writes them all in
 * one append.
 */
package com.pelnenix.bearing.analytics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records the user's tracked actions on the device. Each action becomes one JSON object (action,
 * time, release version, selected event, parameters) appended as a line to
 * files/analytics/tracked_actions.jsonl. Actions are held in memory until the engine runs:
 * startAnalytics (after startup, or when this service is started) starts writing,
 * resetReleaseVersion pauses it while startup re-initialises the app.
 */
public class AnalyticsEngine extends Service
{
    private static final String TAG = AnalyticsEngine.class.getSimpleName();

    /**
     * Records not yet in the file, oldest first; cleared only after a successful append, so a
     * failed write keeps them for the next attempt.
     */
    private static final List<JSONObject> pending = new ArrayList<JSONObject>();

    /**
     * False when the class loads, so actions tracked before startAnalytics stay queued.
     */
    private static boolean running;

    /**
     * Read lazily by track; stays null while the package lookup fails, and track then retries the
     * lookup on each action.
     */
    private static String releaseVersion;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Starting the service only switches writing on and flushes the queue; the service then
        // stops itself for this start, and START_NOT_STICKY keeps the system from restarting it
        // after it is killed.
        startAnalytics();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // No binding; the service is used only through startService.
        return null;
    }

    /**
     * Starts writing, beginning with the actions held so far.
     */
    public static synchronized void startAnalytics()
    {
        running = true;
        // Flushes what was queued while paused; with an empty queue write returns at once.
        write();
    }

    /**
     * Reads the app's release version again and holds new actions until startAnalytics.
     */
    public static synchronized void resetReleaseVersion()
    {
        running = false;
        // Records already queued keep the version they were built with; actions tracked from here
        // on get the value read now.
        releaseVersion = readReleaseVersion();
    }

    public static void pageViewed(TrackedActionType actionType, String viewType, String viewName, Bundle arguments, TrackedParameterMap parameters)
    {
        TrackedParameterMap values = new TrackedParameterMap();
        if (arguments != null)
        {
            for (String key : arguments.keySet())
            {
                Object value = arguments.get(key);
                // Only String-valued extras are copied; values of any other type in the Bundle are
                // left out.
                if (value instanceof String)
                {
                    values.put(key, (String) value);
                }
            }
        }
        if (parameters != null)
        {
            // Explicit parameters override a same-named argument, and view_type and view_name, put
            // last, override both.
            values.putAll(parameters);
        }
        values.put("view_type", viewType);
        values.put("view_name", viewName);
        track(actionType, values);
    }

    public static void logDetailPageMetrics(TrackedActionType actionType, String tableName, String oid)
    {
        track(actionType, "entity_table_name", tableName, "entity_oid", oid);
    }

    public static void logBookmarkMetrics(TrackedActionType actionType, TrackedParameterContext context, String tableName, String oid)
    {
        track(actionType, "action_context", context.getValue(), "entity_table_name", tableName, "entity_oid", oid);
    }

    public static void logDetailPageAttachmentViewedMetrics(String tableName, String oid, Asset asset)
    {
        track(TrackedActionType.EVENT_ATTACHMENT_VIEWED, "entity_table_name", tableName, "asset_oid", oid,
                "asset_type", asset.getAssetType(), "caption", asset.getCaption());
    }

    public static void logExternalWebPageMetrics(TrackedParameterContext context, String url)
    {
        track(TrackedActionType.EVENT_EXTERNAL_WEB_PAGE_VIEWED, "action_context", context.getValue(), "url", url);
    }

    public static void logExternalLinkViewed(TrackedParameterContext context, String appUrl, String url)
    {
        track(TrackedActionType.EVENT_EXTERNAL_LINK_VIEWED, "action_context", context.getValue(), "app_url", appUrl, "url", url);
    }

    public static void logEventLaunchItemSelectedMetrics(LaunchItem launchItem)
    {
        track(TrackedActionType.EVENT_LAUNCH_ITEM_SELECTED, "launch_item_oid", launchItem.getOid(),
                "name", launchItem.getDisplayName(), "url", launchItem.getUrl());
    }

    public static void logEventDrawerOpened()
    {
        track(TrackedActionType.EVENT_DRAWER_OPENED);
    }

    public static void logEventTagTappedAction(TrackedParameterContext context, String tagName, String entityTableName, String tagOid)
    {
        track(TrackedActionType.EVENT_TAG_TAPPED, "action_context", context.getValue(), "tag_name", tagName,
                "entity_table_name", entityTableName, "tag_oid", tagOid);
    }

    public static void logEventAlertAction(String alertType, String alertAction, String oid, String tableName)
    {
        track(TrackedActionType.EVENT_ALERT_ACTION, "alert_type", alertType, "alert_action", alertAction,
                "entity_oid", oid, "entity_table_name", tableName);
    }

    public static void logEventScheduleItem(TrackedParameterContext context, String itemType, String itemAction, int position, ScheduleItem item)
    {
        track(TrackedActionType.EVENT_SCHEDULE_ITEM, "action_context", context.getValue(), "item_type", itemType,
                "item_action", itemAction, "position", String.valueOf(position),
                "entity_table_name", item.getEntityTableName(), "entity_oid", item.getEntityRecordOid());
    }

    /**
     * An appointment removed from the schedule (a ScheduleItem) or answered (a ScheduleItemInvitee).
     */
    public static void logAppointment(SyncObject appointment)
    {
        // For a ScheduleItem the state is null, and JSONObject.put with a null value removes the
        // key, so that record has no state entry.
        track(TrackedActionType.EVENT_APPOINTMENT, "table_name", appointment.getTableName(), "oid", appointment.getOid(),
                "state", appointment instanceof ScheduleItemInvitee ? String.valueOf(((ScheduleItemInvitee) appointment).getState()) : null);
    }

    public static void logEventMessageSent(int count)
    {
        track(TrackedActionType.EVENT_MESSAGE_SENT, "count", String.valueOf(count));
    }

    public static void logEventLocationNavigated(String mapType, String locationOid, String locationTitle)
    {
        track(TrackedActionType.EVENT_LOCATION_NAVIGATED, "map_type", mapType, "location_oid", locationOid,
                "location_title", locationTitle);
    }

    public static void logEventLeadAction(Event event, String organizationOid, String leadOid, String scanContentType, String userOid)
    {
        // This event_oid replaces the selected event's oid in the record, because track puts the
        // parameters after it.
        track(TrackedActionType.EVENT_LEAD_ACTION, "event_oid", event.getOid(), "organization_oid", organizationOid,
                "lead_oid", leadOid, "scan_content_type", scanContentType, "user_oid", userOid);
    }

    public static void logNoteExport(int count)
    {
        track(TrackedActionType.EVENT_NOTES_EXPORTED, "count", String.valueOf(count));
    }

    public static void logEventSurveyAction(Event event, Survey survey, String primaryObjectKey, String primaryObjectType)
    {
        // A null event gives event_oid null, which removes the selected event's oid that track put
        // first, so such a record carries no event_oid.
        track(TrackedActionType.EVENT_SURVEY_ACTION, "event_oid", event != null ? event.getOid() : null,
                "survey_oid", survey.getOid(), "survey_type", survey.getSurveyType(),
                "primary_object_key", primaryObjectKey, "primary_object_type", primaryObjectType);
    }

    public static void logAuthMetrics(String authAction)
    {
        track(TrackedActionType.AUTH_ACTION, "auth_action", authAction);
    }

    private static void track(TrackedActionType actionType, String... keysAndValues)
    {
        TrackedParameterMap values = new TrackedParameterMap();
        // keysAndValues alternates key and value (index 0 key, 1 value, 2 key, and so on); the
        // length must be even or the last key's value read goes past the array.
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        track(actionType, values);
    }

    private static synchronized void track(TrackedActionType actionType, Map<String, String> values)
    {
        JSONObject record = new JSONObject();
        try
        {
            // Put first, so a parameter named event_oid can replace it; a null selected oid leaves
            // the key out.
            record.put("event_oid", Event.getSelectedEventOid());
            for (Map.Entry<String, String> value : values.entrySet())
            {
                record.put(value.getKey(), value.getValue());
            }
            // Written after the parameters, so action and time always hold the engine's values
            // even if a parameter used the same key.
            record.put("action", actionType.getValue());
            record.put("time", System.currentTimeMillis());
            if (releaseVersion == null)
            {
                releaseVersion = readReleaseVersion();
            }
            record.put("release_version", releaseVersion);
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "track", "action not recorded", e);
            return;
        }
        pending.add(record);
        // While paused the record just waits; while running each action triggers a write of the
        // whole queue, normally just this one record.
        if (running)
        {
            write();
        }
    }

    private static void write()
    {
        if (pending.isEmpty())
        {
            return;
        }
        // Under the app's private files directory; mkdirs creates analytics/ on first use and does
        // nothing once it exists.
        File file = new File(ApplicationDelegate.getContext().getFilesDir(), "analytics/tracked_actions.jsonl");
        file.getParentFile().mkdirs();
        StringBuilder lines = new StringBuilder();
        for (JSONObject record : pending)
        {
            // JSONObject.toString gives compact JSON with newlines inside strings escaped, so each
            // record is one line; three pending records become three lines in a single append.
            lines.append(record).append('\n');
        }
        try
        {
            // true opens the file in append mode, so lines from earlier writes are kept.
            OutputStream out = new FileOutputStream(file, true);
            try
            {
                out.write(lines.toString().getBytes("UTF-8"));
            }
            finally
            {
                // Closed in finally so the stream is released even when the write throws.
                out.close();
            }
            // Reached only after write and close succeed; an IOException skips it, so the same
            // records are retried by the next write.
            pending.clear();
        }
        catch (IOException e)
        {
            CCLogger.warn(TAG, "write", "tracked actions not written; kept for the next write", e);
        }
    }

    private static String readReleaseVersion()
    {
        Context context = ApplicationDelegate.getContext();
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Null here makes track leave release_version out and try again on the next action.
            return null;
        }
    }
}

package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event of the directory: one row of the app database's events table, filled from the hub's
 * event JSON (keys are the column names). The class also holds which event is selected: selecting
 * one points StorageManager at that event's database and rebuilds CompassUriBuilder's event URLs.
 */
@DBContext(DBContext.DBContextType.APP)
public class Event extends SyncObject
{
    private static final String TAG = Event.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    public static final Parcelable.Creator<Event> CREATOR = SyncObject.creatorFor(Event.class);

    /**
     * Optional parts of an event, switched on by name in the event's "features" list.
     */
    public enum Feature
    {
        SURVEY("survey"),
        POLL("poll"),
        LEAD_SCANNING("lead_scanning"),
        GAME("game"),
        UPDATED_SCHEDULE_FORMAT("updated_schedule_format"),
        ATTENDEE_APPOINTMENTS("attendee_appointments"),
        MESSAGING("messaging");

        private final String key;

        Feature(String key)
        {
            this.key = key;
        }
    }

    private static volatile Event selectedEvent;

    public static Event getSelectedEvent()
    {
        return selectedEvent;
    }

    public static String getSelectedEventOid()
    {
        Event event = selectedEvent;
        return event == null ? null : event.getOid();
    }

    public static JSONObject getSelectedEventJSON()
    {
        Event event = selectedEvent;
        return event == null ? null : event.toJSON();
    }

    /**
     * The selected event's time zone, or the device's when no event is selected.
     */
    public static TimeZone getSelectedEventTimeZone()
    {
        Event event = selectedEvent;
        return event == null ? TimeZone.getDefault() : event.timeZone();
    }

    public static boolean isFeatureEnabled(Feature feature)
    {
        Event event = selectedEvent;
        return event != null && event.featureEnabled(feature);
    }

    public static void setSelectedEvent(JSONObject eventJSON)
    {
        setSelectedEvent(eventJSON == null ? null : fromJSON(eventJSON));
    }

    /**
     * Selects the stored event with this oid. An oid with no stored row still selects a bare event
     * with that oid, so its database can be used.
     */
    public static void setSelectedEvent(String eventOid)
    {
        Event event = null;
        if (eventOid != null)
        {
            event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event == null)
            {
                CCLogger.warn(TAG, "setSelectedEvent", "no stored event with oid " + eventOid);
                event = new Event();
                event.setOid(eventOid);
            }
        }
        setSelectedEvent(event);
    }

    /**
     * Null clears the selection.
     */
    public static void setSelectedEvent(Event event)
    {
        if (DEBUG) CCLogger.log(TAG, "setSelectedEvent", "oid = " + (event == null ? null : event.getOid()));
        selectedEvent = event;
        StorageManager.setEventDatabaseOid(event == null ? null : event.getOid());
        CompassUriBuilder.refreshEventSpecificUrlMapping();
    }

    /**
     * Stored events in start-date order.
     *
     * @param selection      an SQL condition on the events table, or null for all
     * @param includePreview false leaves preview events out
     */
    public static List<Event> getEvents(String selection, boolean includePreview)
    {
        String where = selection;
        if (!includePreview)
        {
            String noPreview = "(preview IS NULL OR preview = 0)";
            where = where == null ? noPreview : "(" + where + ") AND " + noPreview;
        }
        return SyncObject.findByCriteria(Event.class, where, "start_date ASC");
    }

    public static List<Event> getDownloadedEvents()
    {
        return SyncObject.findByCriteria(Event.class, "downloaded = ?", new String[]{"1"}, null);
    }

    /**
     * Copies every key of the hub's event object into the row; nested arrays and objects are kept
     * as JSON text.
     */
    public static Event fromJSON(JSONObject json)
    {
        Event event = new Event();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL)
            {
                event.setValue(key, null);
            }
            else if (value instanceof JSONObject || value instanceof JSONArray)
            {
                event.setValue(key, value.toString());
            }
            else
            {
                event.setValue(key, value);
            }
        }
        return event;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : getContentValues().valueSet())
        {
            try
            {
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
            catch (JSONException e)
            {
                CCLogger.warn(TAG, "toJSON", "skipping " + entry.getKey());
            }
        }
        return json;
    }

    public String getName()
    {
        return getString("name");
    }

    public String getShortName()
    {
        return getString("short_name");
    }

    public String getDatabaseUrl()
    {
        return getString("database_url");
    }

    public void setDatabaseUrl(String databaseUrl)
    {
        setValue("database_url", databaseUrl);
    }

    public int getVersion()
    {
        return getInt("version");
    }

    public boolean isPreview()
    {
        return getBoolean("preview");
    }

    public boolean isDownloaded()
    {
        return getBoolean("downloaded");
    }

    public void setDownloaded(boolean downloaded)
    {
        setValue("downloaded", downloaded);
    }

    /**
     * The social feed URLs as JSON text: {"user": url with ":user_oid", "common": url}.
     */
    public String getFeeds()
    {
        return getString("feeds");
    }

    /**
     * The event's time zone id, e.g. "America/New_York"; the device's when the event names none.
     */
    public String getTimeZone()
    {
        String id = getString("time_zone");
        return id == null ? TimeZone.getDefault().getID() : id;
    }

    public TimeZone timeZone()
    {
        return TimeZone.getTimeZone(getTimeZone());
    }

    /**
     * Formats and parses event days ("yyyy-MM-dd") in the event's time zone.
     */
    public SimpleDateFormat getDateFormatter()
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(timeZone());
        return formatter;
    }

    /**
     * The first event day at midnight, event time.
     */
    public Date getStartDate()
    {
        return getDate("start_date", timeZone());
    }

    /**
     * The last event day at midnight, event time.
     */
    public Date getEndDate()
    {
        return getDate("end_date", timeZone());
    }

    public Calendar getStartCalendar()
    {
        return calendarFor(getStartDate());
    }

    public Calendar getEndCalendar()
    {
        return calendarFor(getEndDate());
    }

    private Calendar calendarFor(Date date)
    {
        if (date == null)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance(timeZone());
        calendar.setTime(date);
        return calendar;
    }

    /**
     * True once the last event day is over in the event's time zone.
     */
    public boolean hasEnded()
    {
        Calendar end = getEndCalendar();
        if (end == null)
        {
            return false;
        }
        end.add(Calendar.DAY_OF_MONTH, 1);
        return System.currentTimeMillis() >= end.getTimeInMillis();
    }

    public boolean featureEnabled(Feature feature)
    {
        return hasFeature(feature.key);
    }

    public boolean isSessionSchedulingEnabled()
    {
        return hasFeature("session_scheduling");
    }

    public boolean isCheckinEnabled()
    {
        return hasFeature("checkin");
    }

    /**
     * The "features" column holds a JSON array of feature names.
     */
    private boolean hasFeature(String key)
    {
        String features = getString("features");
        if (features == null)
        {
            return false;
        }
        try
        {
            JSONArray array = new JSONArray(features);
            for (int i = 0; i < array.length(); i++)
            {
                if (key.equals(array.optString(i)))
                {
                    return true;
                }
            }
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "hasFeature", "features are not a JSON array: " + features);
        }
        return false;
    }

    public Context getApplication()
    {
        return ApplicationDelegate.getContext();
    }
}

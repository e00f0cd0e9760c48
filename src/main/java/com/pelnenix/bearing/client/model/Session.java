/*
 * Wraps one activities row as a session, reading its columns through SyncObject's getters and
 * giving dates in the selected event's time zone. The derived checks build on each other:
 * userCanCheckin combines the checkin_enabled flag with hasStarted and hasEnded, which compare the
 * stored times with the device clock. The two event-range checks compare those times with the
 * selected Event's start and end. Implementing IRemindable lets Reminder take this session's start
 * time when it sets a reminder.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A session (activity) of the event: one row of the event's activities table. Start and end are
 * stored in the event's local time. A sub-session names its parent in parent_activity_oid.
 */
public class Session extends SyncObject implements IRemindable
{
    public static final Parcelable.Creator<Session> CREATOR = SyncObject.creatorFor(Session.class);

    public Session()
    {
    }

    public Session(ContentValues values)
    {
        super(values);
    }

    public String getName()
    {
        return getString("name");
    }

    public String getSessionDescription()
    {
        return getString("description");
    }

    public String getSessionCode()
    {
        return getString("code");
    }

    public Date getStartDatetime()
    {
        return getDate("start_datetime", Event.getSelectedEventTimeZone());
    }

    public Date getEndDatetime()
    {
        return getDate("end_datetime", Event.getSelectedEventTimeZone());
    }

    public String getLocationOid()
    {
        return getString("location_oid");
    }

    /**
     * Looks the location row up on every call and returns null when the session has no location
     * oid or no such row exists.
     */
    public String getLocationName()
    {
        Location location = getLocationOid() == null ? null : SyncObject.findFirstByOid(Location.class, getLocationOid());
        return location == null ? null : location.getName();
    }

    public String getTrackOid()
    {
        return getString("track_oid");
    }

    public String getParentSessionOid()
    {
        return getString("parent_activity_oid");
    }

    public Asset imageMainAsset()
    {
        return Asset.mainImageFor(this);
    }

    public List<Asset> imageDetailAssets()
    {
        return Asset.detailImagesFor(this);
    }

    public List<Asset> documentAssets()
    {
        return Asset.documentsFor(this);
    }

    /**
     * A missing start counts as not started, so a session without a start time never opens for
     * check-in.
     */
    public boolean hasStarted()
    {
        Date start = getStartDatetime();
        return start != null && System.currentTimeMillis() >= start.getTime();
    }

    public boolean hasEnded()
    {
        Date end = getEndDatetime();
        return end != null && System.currentTimeMillis() >= end.getTime();
    }

    /**
     * Check-in is open while a session that takes check-ins is running.
     */
    public boolean userCanCheckin()
    {
        // With start 10:00 and end 11:00, a call at 10:30 passes both time checks, but at exactly
        // 11:00 hasEnded is already true. The window includes its start and excludes its end.
        return getBoolean("checkin_enabled") && hasStarted() && !hasEnded();
    }

    public boolean userHasCheckedIn()
    {
        return CompassItem.hasCheckinFor(getTableName(), getOid());
    }

    /**
     * True when the session starts after the selected event's last day.
     */
    public boolean startsAfterEventEnds()
    {
        Event event = Event.getSelectedEvent();
        Calendar eventEnd = event == null ? null : event.getEndCalendar();
        Date start = getStartDatetime();
        if (eventEnd == null || start == null)
        {
            return false;
        }
        // Moving one day past the end calendar makes the whole last day count as inside the event.
        // A start at or after that moment returns true.
        eventEnd.add(Calendar.DAY_OF_MONTH, 1);
        return !start.before(eventEnd.getTime());
    }

    /**
     * True when the session ends before the selected event's first day.
     */
    public boolean endsBeforeEventStarts()
    {
        Event event = Event.getSelectedEvent();
        Date eventStart = event == null ? null : event.getStartDate();
        Date end = getEndDatetime();
        // The comparison is strict, so a session ending exactly at the event's start still counts
        // as inside it. No selected event, no event start or no session end gives false.
        return eventStart != null && end != null && end.before(eventStart);
    }
}

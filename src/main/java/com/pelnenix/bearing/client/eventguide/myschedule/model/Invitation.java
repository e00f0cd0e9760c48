package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.TimeZone;

/**
 * An appointment of another attendee that the user is invited to: one row of the user's
 * schedule_item_invitees with its schedule item.
 */
public class Invitation
{
    private final long id;
    private final String scheduleItemOid;
    private final String title;
    private final String organizerName;
    private final String startDatetime;
    private final String endDatetime;

    /**
     * From a row of InvitationsModel's query (columns invitee_pk, oid, name, organizer,
     * start_datetime, end_datetime).
     */
    Invitation(Cursor cursor)
    {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("invitee_pk"));
        scheduleItemOid = cursor.getString(cursor.getColumnIndexOrThrow("oid"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        organizerName = cursor.getString(cursor.getColumnIndexOrThrow("organizer"));
        startDatetime = cursor.getString(cursor.getColumnIndexOrThrow("start_datetime"));
        endDatetime = cursor.getString(cursor.getColumnIndexOrThrow("end_datetime"));
    }

    /**
     * The pk of the user's invitee row (what MyScheduleHandler.updateState takes).
     */
    public long getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getOrganizerName()
    {
        return organizerName != null ? organizerName : "";
    }

    /**
     * Day and times of the appointment in the event's time zone.
     */
    public String getDisplayDate()
    {
        TimeZone zone = Event.getSelectedEventTimeZone();
        return DateUtility.formatDisplayableStartAndEndDate(SyncDateHelper.getDate(startDatetime, zone),
                SyncDateHelper.getDate(endDatetime, zone), zone, DateUtility.isMilitaryTimeEnabled());
    }

    /**
     * The link of the appointment's detail page.
     */
    public String getScheduleItemNxUrl()
    {
        return Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "schedule_items")
                .appendQueryParameter("oid", scheduleItemOid).build().toString();
    }
}

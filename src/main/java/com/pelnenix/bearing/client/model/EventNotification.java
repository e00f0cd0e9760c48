package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;

import com.pelnenix.util.date.DateUtility;

/**
 * An entry of the event's notification list: either a message from the organisers (a
 * notifications row) or a session reminder that has fired (a reminders row). Rows come from the
 * v_notifications view or from EventNotificationsHandler's own query over the same columns;
 * entity_table_name says which kind ("notifications" or "reminders") and entity_record_oid names
 * the row.
 */
public class EventNotification extends SyncObject
{
    public static final Parcelable.Creator<EventNotification> CREATOR = SyncObject.creatorFor(EventNotification.class);

    /**
     * The stored notification_state values.
     */
    public enum NotificationState
    {
        unread,
        read
    }

    public EventNotification()
    {
    }

    public EventNotification(ContentValues values)
    {
        super(values);
    }

    public String getEntityTableName()
    {
        return getString("entity_table_name");
    }

    public String getEntityRecordOid()
    {
        return getString("entity_record_oid");
    }

    public String getEventMessage()
    {
        return getString("notification_message");
    }

    public String getNotificationUrl()
    {
        return getString("notification_url");
    }

    public String getActivityName()
    {
        return getString("reminder_activity_name");
    }

    /**
     * The reminded session's start as stored (event local time).
     */
    public String getActivityStartDateTime()
    {
        return getString("reminder_activity_start_datetime");
    }

    public String getSessionOid()
    {
        return getString("reminder_activity_oid");
    }

    public long getElapsedTimeInSecondsSinceCreation()
    {
        return DateUtility.getElapsedTimeInSecondsSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInMinutesSinceCreation()
    {
        return DateUtility.getElapsedTimeInMinutesSinceCreation(getCreatedAt());
    }

    public long getElapsedTimeInHoursSinceCreation()
    {
        return DateUtility.getElapsedTimeInHoursSinceCreation(getCreatedAt());
    }
}

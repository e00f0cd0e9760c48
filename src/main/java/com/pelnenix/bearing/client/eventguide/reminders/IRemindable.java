package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * Something the user can set a reminder for (a session): the reminder row names it by table and
 * oid and fires a chosen interval before its start.
 */
public interface IRemindable extends Parcelable
{
    int REMINDABLE_TYPE_EVENT = 0;

    String getOid();

    String getTableName();

    Date getStartDatetime();
}

package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * A message the organisers sent to the event's attendees: one row of the event's notifications
 * table (message, nx_url, published_at, notification_state, updated_by). Observers registered here
 * hear about every stored change of notification state, e.g. to refresh an unread badge.
 */
public class Notification extends SyncObject
{
    public static final Parcelable.Creator<Notification> CREATOR = SyncObject.creatorFor(Notification.class);

    public enum NotificationState
    {
        UNREAD("unread"),
        READ("read");

        private final String value;

        NotificationState(String value)
        {
            this.value = value;
        }

        /**
         * How many entries of the event's notification list (messages and reminders that have
         * fired) are in this state; entries without a state count as unread.
         */
        public int getCount()
        {
            String stateCondition = this == UNREAD ? "(notification_state = ? OR notification_state IS NULL)" : "notification_state = ?";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(Event.getSelectedEventTimeZone());
            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT,
                    "SELECT (SELECT COUNT(*) FROM notifications WHERE " + stateCondition + ")"
                            + " + (SELECT COUNT(*) FROM reminders WHERE fire_date <= ? AND " + stateCondition + ")",
                    new String[]{value, format.format(new Date()), value});
            if (cursor == null)
            {
                return 0;
            }
            try
            {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
            finally
            {
                cursor.close();
            }
        }
    }

    private static final Observable STATE_OBSERVABLE = new Observable()
    {
        @Override
        public void notifyObservers(Object arg)
        {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    public static void registerStateChangeObserver(Observer observer)
    {
        STATE_OBSERVABLE.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer)
    {
        STATE_OBSERVABLE.deleteObserver(observer);
    }

    public static void forceNotifyObservers()
    {
        STATE_OBSERVABLE.notifyObservers(null);
    }

    public void setNotificationState(NotificationState state)
    {
        setValue("notification_state", state.value);
    }

    /**
     * Stored as UTC DB text; ObjectJSONSerializer passes the hub's ISO-8601 date here.
     */
    public void setPublishedAt(Date publishedAt)
    {
        setValue("published_at", publishedAt);
    }

    public void setUpdatedBy(String updatedBy)
    {
        setValue("updated_by", updatedBy);
    }

    @Override
    public long save()
    {
        long pk = super.save();
        forceNotifyObservers();
        return pk;
    }
}

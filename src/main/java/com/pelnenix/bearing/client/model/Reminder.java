package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;

import java.util.Date;
import java.util.UUID;

/**
 * A reminder the user set for a session: one row of the event's reminders table
 * (entity_table_name, entity_record_oid, start_datetime, fire_date, remindable_type,
 * notification_state). Dates are in the event's local time. Once fire_date has passed, the
 * reminder shows in the event's notification list; a system alarm (ReminderManager) fires then.
 */
public class Reminder extends SyncObject
{
    public static final Parcelable.Creator<Reminder> CREATOR = SyncObject.creatorFor(Reminder.class);

    /**
     * Minutes before the start for each choice of the reminder dialog's interval list
     * (R.array.my_schedule_event_reminder_intervals; the entry after these turns the reminder off).
     */
    private static final int[] INTERVAL_MINUTES = {15, 30, 60};

    public Date getFireDate()
    {
        return getDate("fire_date", Event.getSelectedEventTimeZone());
    }

    public Date getStartDatetime()
    {
        return getDate("start_datetime", Event.getSelectedEventTimeZone());
    }

    public static Reminder reminderForRemindable(IRemindable remindable)
    {
        return SyncObject.findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{remindable.getTableName(), remindable.getOid()});
    }

    public static boolean reminderExistsFor(IRemindable remindable)
    {
        return reminderForRemindable(remindable) != null;
    }

    /**
     * Sets (or moves) the reminder of each remindable to the chosen interval before its start.
     *
     * @param intervalPosition index into the dialog's interval list
     * @return true when every reminder was saved
     */
    public static boolean remindersForRemindables(IRemindable[] remindables, int remindableType, int intervalPosition)
    {
        if (intervalPosition < 0 || intervalPosition >= INTERVAL_MINUTES.length)
        {
            return false;
        }
        boolean success = true;
        for (IRemindable remindable : remindables)
        {
            Date start = remindable.getStartDatetime();
            if (start == null)
            {
                success = false;
                continue;
            }
            Reminder reminder = reminderForRemindable(remindable);
            if (reminder == null)
            {
                reminder = new Reminder();
                reminder.setOid(UUID.randomUUID().toString());
                reminder.setValue("entity_table_name", remindable.getTableName());
                reminder.setValue("entity_record_oid", remindable.getOid());
            }
            reminder.setValue("remindable_type", remindableType);
            reminder.setValue("notification_state", null);
            reminder.setDate("start_datetime", start, Event.getSelectedEventTimeZone());
            reminder.setDate("fire_date", new Date(start.getTime() - INTERVAL_MINUTES[intervalPosition] * 60000L), Event.getSelectedEventTimeZone());
            if (reminder.save() == -1)
            {
                success = false;
                continue;
            }
            new ReminderManager(ApplicationDelegate.getContext()).setAlarm(reminder);
        }
        return success;
    }

    /**
     * @return true unless a stored reminder could not be removed
     */
    public static boolean disableReminderIfItExists(IRemindable remindable)
    {
        Reminder reminder = reminderForRemindable(remindable);
        if (reminder == null)
        {
            return true;
        }
        new ReminderManager(ApplicationDelegate.getContext()).cancelAlarm(reminder);
        return reminder.delete() > 0;
    }
}

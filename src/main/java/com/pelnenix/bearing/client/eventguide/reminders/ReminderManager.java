package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.Date;

/**
 * The system alarms of the active event's reminders: one broadcast alarm per reminder row (to
 * ReminderAlarmReceiver), told apart by the reminder's oid in the intent data.
 */
public class ReminderManager
{
    private static final String TAG = ReminderManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;
    private static final String ACTION_REMINDER = "com.pelnenix.reminderAlarm";
    static final String EXTRA_NAME = "reminder_session_name";
    static final String EXTRA_START = "reminder_session_start";
    static final String EXTRA_URL = "reminder_session_url";

    private final Context context;

    public ReminderManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Sets (or moves) the system alarm of the reminder to its fire date. When it goes off,
     * ReminderAlarmReceiver shows the reminder of the session.
     */
    public void setAlarm(Reminder reminder)
    {
        Date fireDate = reminder.getFireDate();
        if (fireDate == null)
        {
            return;
        }
        Intent intent = alarmIntent(reminder.getOid());
        Session session = SyncObject.findFirstByOid(Session.class, reminder.getString("entity_record_oid"));
        if (session != null)
        {
            intent.putExtra(EXTRA_NAME, session.getName())
                    .putExtra(EXTRA_START, reminder.getStartDatetime().getTime())
                    .putExtra(EXTRA_URL, Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "activities")
                            .appendQueryParameter("oid", session.getOid()).build().toString());
        }
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, fireDate.getTime(), alarm);
        if (DEBUG) CCLogger.log(TAG, "setAlarm", reminder.getOid() + " at " + fireDate);
    }

    /**
     * Cancels the reminder's alarm, if one is set.
     */
    public void cancelAlarm(Reminder reminder)
    {
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, alarmIntent(reminder.getOid()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarm != null)
        {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
            alarm.cancel();
        }
    }

    private Intent alarmIntent(String reminderOid)
    {
        return new Intent(ACTION_REMINDER, Uri.fromParts("reminder", reminderOid, null), context, ReminderAlarmReceiver.class);
    }

    /**
     * Cancels the alarm of every reminder stored for the active event (the reminders belong to the
     * user who is logging out).
     */
    public void removeAllAlarmsForLogOut()
    {
        for (Reminder reminder : SyncObject.findByCriteria(Reminder.class, null, null))
        {
            cancelAlarm(reminder);
        }
    }
}

package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.util.Date;

/**
 * Receives a reminder's alarm (set by ReminderManager) and shows the reminder as a system
 * notification: the session's name and start time; a tap opens the session.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver
{
    private static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String name = intent.getStringExtra(ReminderManager.EXTRA_NAME);
        // ReminderManager adds the name only when it found the session, so an alarm without a
        // session shows nothing.
        if (TextUtils.isEmpty(name))
        {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Creating a channel whose id already exists does not reset the settings the user
            // changed, so creating it on every alarm is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.my_schedule_event_reminder_dialog_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // A missing start extra defaults to 0, which is the epoch.
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.reminder_starts_at,
                        DateFormat.getTimeFormat(context).format(new Date(intent.getLongExtra(ReminderManager.EXTRA_START, 0)))))
                .setAutoCancel(true);
        String url = intent.getStringExtra(ReminderManager.EXTRA_URL);
        if (!TextUtils.isEmpty(url))
        {
            // NEW_TASK is needed because a receiver's context has no task to start an activity in.
            Intent open = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The id is the hash of the data URI "reminder:<oid>", so each reminder has a single
        // notification slot.
        manager.notify(intent.getData().toString().hashCode(), builder.build());
        com.pelnenix.bearing.client.model.Notification.forceNotifyObservers();
    }
}

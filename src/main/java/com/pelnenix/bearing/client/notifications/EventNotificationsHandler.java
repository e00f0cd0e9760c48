/*
 * Reads and updates the local notification list, which merges reminders that have already fired
 * with notifications stored from the server. listNotifications runs a UNION over both tables,
 * filters it by state and returns the rows newest first. markAsRead groups the chosen entries by
 * their source table and updates each table in one statement. refreshNotifications builds the
 * subscription URL on a background task and passes a status code and result to the callback on the
 * UI thread. The static count and latest-entry helpers are what NotificationSync reads to work out
 * its next start date.
 */
package com.pelnenix.bearing.client.notifications;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CCHttpClientResultHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class EventNotificationsHandler
{
    public static final String TAG = EventNotificationsHandler.class.getSimpleName();

    /**
     * Both branches return the same column list in the same order, so the UNION lines up. The
     * single %s is the current time, filled in by listNotifications. pk and oid are constants; the
     * real key is entity_record_oid, and entity_table_name tells markAsRead which table to update.
     * received_at is the fire date for reminders and the publish date for notifications.
     */
    String SELECT_V_NOTIFICATIONS = "  SELECT 0 AS pk "
            + "     ,NULL AS oid "
            + "     ,0 AS sort_order "
            + "     ,a.oid AS entity_record_oid "
            + "     ,'reminders' AS entity_table_name "
            + "     ,a.created_at AS created_at "
            + "     ,a.last_sync AS last_sync "
            + "     ,a.updated_at AS updated_at "
            + "     ,a.updated_by AS updated_by "
            + "     ,NULL as notification_message "
            + "     ,NULL as notification_url "
            + "     ,b.name as reminder_activity_name "
            + "     ,b.oid as reminder_activity_oid "
            + "     ,b.start_datetime as reminder_activity_start_datetime "
            + "     ,a.fire_date AS received_at "
            + "     ,a.notification_state AS notification_state "
            + " FROM reminders a, activities b "
            + " WHERE a.entity_record_oid = b.oid "
            + " AND a.fire_date <= Datetime('%s')  "    // Only reminders that have already fired
            + " AND a.notification_state IS NOT 'cleared' "

            + " UNION "
            + "     SELECT 0 AS pk "
            + "     ,NULL AS oid "
            + "     ,0 AS sort_order "
            + "     ,oid AS entity_record_oid "
            + "     ,'notifications' AS entity_table_name "
            + "     ,published_at AS created_at "
            + "     ,last_sync AS last_sync "
            + "     ,updated_at AS updated_at "
            + "     ,updated_by AS updated_by "
            + "     ,message as notification_message "
            + "     ,nx_url as notification_url "
            + "     ,NULL as reminder_activity_name "
            + "     ,NULL as reminder_activity_oid "
            + "     ,NULL as reminder_activity_start_datetime "
            + "     ,published_at AS received_at "
            + "     ,notification_state AS notification_state "
            + " FROM notifications "
            + " WHERE notification_state IS NOT 1";


    /**
     * The anonymous task is set up by init right after it is built and before execute, so
     * resultHandler and callback are set before either callback method can run.
     */
    public void refreshNotifications(final EventNotification.NotificationState withNotificationState, HttpClientResultCallback httpClientResultCallback)
    {
        AsyncTask<String, Void, Object> commTask = new AsyncTask<String, Void, Object>()
        {
            private Object resultObject = null;
            private CCHttpClientResultHandler resultHandler;
            private HttpClientResultCallback callback;
            private String urlString;

            private AsyncTask<String, Void, Object> init(HttpClientResultCallback callback, EventNotification.NotificationState notificationState)
            {
                resultHandler = new CCHttpClientResultHandler();

                this.callback = callback;
                return this;
            }

            @Override
            protected Object doInBackground(String... params)
            {
                // Construct the REST URL for the notifications of the selected event.
                String deviceToken = AppSetting.settingValueForName("apid");
                // With no stored device token a random anonymous id is used, so the URL always has
                // a device part.
                if (TextUtils.isEmpty(deviceToken))
                {
                    deviceToken = "anonDevice-" + (Math.random());
                }

                // Add the user's ident if we have one
                String ident = User.getInstance().getIdent();

                String fromDatetime = withNotificationState == EventNotification.NotificationState.unread ?
                        EventSetting.settingValueForName("notificationLastSyncDate") : EventSetting.settingValueForName("notificationLastSyncDate");
                // With no saved sync date the start is the epoch, so the query covers every
                // notification.
                if (fromDatetime == null)
                {
                    fromDatetime = DateUtility.formatDatetimeForRESTURL(new Date(0));
                }

                CompassUriBuilder builder = NotificationSyncHelper.buildSubscribeNotificationUri(deviceToken, Event.getSelectedEventOid(), "Event");
                builder.appendQueryParameter("since", fromDatetime);
                if (!TextUtils.isEmpty(ident))
                {
                    builder.appendQueryParameter("ident", ident);
                }
                urlString = builder.build().toString();

                if (DebugConstants.DEBUG_PUSH)
                {
                    CCLogger.log(TAG, "querySubscribedNotificationsOntologicallyWithWebservices", "Requesting URL: " + urlString);
                }

                return resultObject;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                int errors;

                // A null result is reported as an unknown request error, with an empty list in its
                // place, so the callback never receives null.
                if (result == null)
                {
                    errors = HttpClientResult.HTTP_CLIENT_RESULT_ERROR_UNKNOWN_REQUEST_ERROR;
                    result = new ArrayList<Notification>();
                }
                else
                {
                    errors = resultHandler.processResultObject(result);
                }

                // onPostExecute runs on the UI thread, so the callback runs there too.
                callback.onHttpClientResultCallback(errors, result);
            }
        }.init(httpClientResultCallback, withNotificationState);

        AsyncTaskInstrumentation.execute(commTask, "");
    }


    /**
     * A null list does nothing, and an empty list runs no updates. For example, reminders A and B
     * and notification C give two statements: update reminders set notification_state = 'read'
     * where oid in ('A','B'), and the same for notifications with ('C').
     */
    public void markAsRead(List<EventNotification> data)
    {
        if (data != null)
        {
            HashMap<String, StringBuilder> notificationsByTable = new HashMap<>();
            for (EventNotification eventNotification : data)
            {
                // Escape single quotes so the oid stays a plain SQL string literal
                String tableRef = String.format("'%s'", String.valueOf(eventNotification.getEntityRecordOid()).replace("'", "''"));
                String table = eventNotification.getEntityTableName();

                StringBuilder stringBuilder = notificationsByTable.get(table);
                // The first oid for a table starts a new builder; later oids for that table are
                // appended after a comma.
                if (stringBuilder == null)
                {
                    stringBuilder = new StringBuilder();
                }
                if (stringBuilder.length() != 0)
                {
                    stringBuilder.append(",");
                }
                stringBuilder.append(tableRef);
                notificationsByTable.put(table, stringBuilder);
            }

            Set<String> tableNames = notificationsByTable.keySet();
            Iterator<String> iterator = tableNames.iterator();
            while (iterator.hasNext())
            {
                String tableName = iterator.next();
                StringBuilder stringBuilder = notificationsByTable.get(tableName);
                // The enum constant is formatted by its name, so the stored state is the text
                // read.
                String sql = String.format("update %s set %s = '%s' where %s in (%s)",
                        tableName,
                        "notification_state",
                        EventNotification.NotificationState.read,
                        "oid",
                        stringBuilder.toString());

                StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sql);
                // Observers are notified once per table that was updated.
                Notification.forceNotifyObservers();
            }
        }
    }

    public List<EventNotification> listNotifications(EventNotification.NotificationState withNotificationState)
    {
        // The UNION is wrapped in a subquery so the outer WHERE and ORDER BY apply to the rows
        // from both tables.
        StringBuilder stringBuilder = new StringBuilder("SELECT * FROM (");

        // The pattern matches the text form of SQLite's Datetime.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The cutoff is the current wall-clock time in the selected event's zone, or in the device
        // zone if no event zone is set.
        TimeZone timeZone = Event.getSelectedEventTimeZone();
        if (timeZone != null)
        {
            simpleDateFormat.setTimeZone(timeZone);
        }
        else
        {
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
        }
        String formattedDate = simpleDateFormat.format(new Date());
        String sql = String.format(SELECT_V_NOTIFICATIONS, formattedDate);

        stringBuilder.append(sql);
        stringBuilder.append(") WHERE");
        String criteria = String.format(" %s = '%s' ", "notification_state", withNotificationState);
        // Unread also matches rows with no state. For unread the clause reads WHERE(
        // notification_state = 'unread' OR notification_state IS NULL ) ORDER BY received_at DESC;
        // for read it reads WHERE notification_state = 'read' ORDER BY received_at DESC.
        if (withNotificationState == EventNotification.NotificationState.unread)
        {
            stringBuilder.append("( ");
            stringBuilder.append(criteria);
            stringBuilder.append(" OR ");
            criteria = String.format(" %s IS NULL ", "notification_state");
            stringBuilder.append(criteria);
            stringBuilder.append(") ");
        }
        else
        {
            stringBuilder.append(criteria);
        }
        stringBuilder.append(String.format("ORDER BY %s DESC", "received_at"));

        List<EventNotification> listing = new ArrayList<>();

        List<ContentValues> result = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(stringBuilder.toString());
        // Each row becomes one EventNotification; an empty result gives an empty list.
        for (ContentValues contentValues : result)
        {
            listing.add(new EventNotification(contentValues));
        }
        return listing;
    }

    /**
     * Counts only stored Notification rows, not reminders.
     */
    public static long getEventMessagesCount()
    {
        return SyncObject.getCount(Notification.class);
    }

    /**
     * The criteria are null, so all rows are taken, sorted newest received_at first. The result is
     * null when there are none.
     */
    public static EventNotification getLatestEventMessage()
    {
        String sortByDate = String.format("%s DESC", "received_at");
        List<EventNotification> listing = EventNotification.findByCriteria(EventNotification.class, null, sortByDate);
        return listing.isEmpty()? null : listing.get(0);
    }

    /**
     * Deletes the Reminder row whose oid is the entry's entity record oid. Any failure is logged
     * and not rethrown.
     */
    public void deleteNotification(EventNotification eventNotification)
    {
        try
        {
            Reminder.delete(Reminder.class, new String[]{eventNotification.getEntityRecordOid()});
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "onListItemClick",
                    String.format("Error deleting reminder. %s. Error message = %s",
                            eventNotification,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * The constant names match the entity_table_name values the query produces.
     */
    public enum NotificationType
    {
        reminders, notifications
    }
}

/*
 * Downloads the selected event's notifications from the server during a sync run and stores the
 * new ones locally. sync builds the subscription URL from the device token, the stored start date
 * and the user's ident if there is one. It then blocks on a Volley request and hands the JSON to
 * saveObjectsUsingOldMethod, which saves each notification whose oid is not already stored, as
 * unread. Only if every save succeeds is the next start date stored, set one second after the
 * newest stored entry. An AtomicBoolean shared with the caller is polled between steps to stop the
 * work early, and a done message is sent on every path.
 */
package com.pelnenix.bearing.client.notifications;

import android.os.Messenger;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTaskCallback;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class NotificationSync implements ISyncTask
{
    private static final String TAG = NotificationSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    /**
     * This flag is shared with the caller; interrupt sets it and checkInterrupt polls it.
     */
    private final AtomicBoolean interrupt;

    public NotificationSync(ISyncTaskCallback syncTaskCallback, AtomicBoolean interrupt)
    {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException
    {
        // Runs with a null messenger, which is passed on to the done message.
        sync(null);
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException
    {
        String urlString = null;
        String deviceToken = AppSetting.settingValueForName("apid");
        if (TextUtils.isEmpty(deviceToken))
        {
            deviceToken = "anonDevice-" + (Math.random());
        }
        String eventOid = Event.getSelectedEventOid();
        // With no selected event no request is made, but the done message is still sent.
        if (eventOid != null && (eventOid.length() >= 1))
        {
            try
            {
                // Add the user's ident if we have one
                String ident = User.getInstance().getIdent();
                String since = EventSetting.settingValueForName("notificationLastSyncDate");
                if (since == null)
                {
                    since = DateUtility.formatDatetimeForRESTURL(new Date(0));
                }

                CompassUriBuilder builder = NotificationSyncHelper.buildSubscribeNotificationUri(deviceToken, eventOid, "Event");
                builder.appendQueryParameter("since", since);
                if (!TextUtils.isEmpty(ident))
                {
                    builder.appendQueryParameter("ident", ident);
                }
                urlString = builder.build().toString();
                RequestFuture<String> future = RequestFuture.newFuture();
                StringRequest request = new StringRequest(urlString, future, future);
                NetworkQueue.getInstance().addToRequestQueue(request);
                // get blocks the calling thread until Volley delivers the body or an error. An
                // error comes back as an ExecutionException and is only logged.
                String response = future.get();
                // The flag is checked again after the network wait, so a stop requested during the
                // download skips parsing and saving.
                checkInterrupt();
                boolean saved = saveObjectsUsingOldMethod(response);
                // The next start date comes from the newest stored notification, not from the
                // clock. If parsing throws or any save fails, the date is not saved and the stored
                // date stays put, so the next sync asks from the same point.
                if (saved)
                {
                    EventSetting.saveSettingValueForName(NotificationSync.getLastNotificationSyncDate(), "notificationLastSyncDate", true);
                }
                if (DEBUG)
                {
                    CCLogger.log(TAG, "syncNotifications", "Response for " + urlString + ": " + response);
                }
            }
            catch (InterruptedException ie)
            {
                // Interrupted: finish without saving the sync date
            }
            catch (ExecutionException error)
            {
                CCLogger.error(TAG, "syncNotifications",
                        String.format("Error trying to get notifications from server . Url = %s, Error message = %s",
                                urlString,
                                error.getMessage()));
            }
            catch (InstantiationException | JSONException | IllegalAccessException e)
            {
                CCLogger.error(TAG, "syncNotifications",
                        String.format("Error trying to get notifications from server . Url = %s, Error message = %s",
                                urlString,
                                e.getLocalizedMessage()),
                        e);
            }
            finally
            {
                // The done message is sent after success, interruption or a logged error alike.
                SyncTaskHelper.sendDoneMessage(this, messenger);
            }
        }
        else
        {
            SyncTaskHelper.sendDoneMessage(this, messenger);
        }
    }

    public void checkInterrupt() throws InterruptedException
    {
        if (interrupt.get())
        {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt()
    {
        interrupt.set(true);
    }

    /**
     * Any server-side state is overwritten, so a newly stored notification is always unread and
     * updated by "C". Success means saveWithUpdatedAt did not return -1.
     */
    private static boolean saveNotification(Notification notification) throws Exception
    {
        if (DEBUG)
        {
            CCLogger.log(TAG, "saveNotification", "Saving notification " + notification);
        }

        notification.setNotificationState(Notification.NotificationState.UNREAD);
        notification.setUpdatedBy("C");
        return notification.saveWithUpdatedAt(new Date()) != -1;
    }

    /**
     * Example: if the newest entry was created at 10:15:30 UTC, the next request asks from
     * 10:15:31, so that entry is not fetched again.
     */
    private static String getLastNotificationSyncDate()
    {
        String result = null;
        long notificationCount = EventNotificationsHandler.getEventMessagesCount();
        if (notificationCount > 0)
        {
            EventNotification eventNotification = EventNotificationsHandler.getLatestEventMessage();
            if (eventNotification != null)
            {
                Date date = eventNotification.getCreatedAt();

                // Start one second after the latest notification
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(date);
                c.add(Calendar.SECOND, 1);
                result = DateUtility.formatDatetimeForRESTURL(c.getTime());
            }
        }
        // With no stored notifications, or no latest entry, the start falls back to the epoch.
        if (StringUtility.isNullOrEmpty(result))
        {
            result = DateUtility.formatDatetimeForRESTURL(new Date(0));//Default to earliest possible date.
        }

        return result;
    }

    /**
     * Returns true if there was nothing to save or every save succeeded. An empty list is a
     * success that saves nothing, so the start date is still recomputed from what is stored.
     */
    private boolean saveObjectsUsingOldMethod(String json) throws JSONException, IllegalAccessException, InstantiationException, InterruptedException
    {
        boolean saveSuccess = true;
        Object response = ObjectJSONSerializer.deserializeJSONObject(JSONArrayInstrumentation.init(json));

        if (response instanceof List)
        {
            // The list branch is chosen when the first element is a Notification.
            if (((List<Notification>) response).isEmpty())
            {
                if (DEBUG)
                {
                    CCLogger.log(TAG, "syncNotifications: no new notifications.");
                }
            }
            else if (((List) response).get(0) instanceof Notification)
            {
                for (Notification object : (List<Notification>) response)
                {
                    // The flag is checked before each item, so a stop leaves earlier items saved
                    // and skips the rest.
                    checkInterrupt();
                    try
                    {
                        // Oids already stored are skipped. This also covers a repeated oid later
                        // in the same response, because the first copy is already saved.
                        if (!notificationExists(object))
                        {
                            saveSuccess &= saveNotification(object);
                        }
                    }
                    catch (Exception e)
                    {
                        CCLogger.error(TAG, "syncNotifications",
                                String.format("Error in saving notification from response. Response = %s, Error message = %s",
                                        response,
                                        e.getLocalizedMessage()),
                                e);
                        // One failed item marks the whole batch as failed, but the remaining items
                        // are still tried.
                        saveSuccess = false;
                    }
                }
            }
        }
        else if (response instanceof Notification)
        {
            try
            {
                if (!notificationExists((Notification) response))
                {
                    saveSuccess = saveNotification((Notification) response);
                }
            }
            catch (Exception e)
            {
                CCLogger.error(TAG, "syncNotifications",
                        String.format("Error in saving notification from response. Response = %s, Error message = %s",
                                response,
                                e.getLocalizedMessage()),
                        e);
                saveSuccess = false;
            }
        }
        else
        {
            // Any other response type counts as a failure, so the start date is not moved forward.
            saveSuccess = false;
            CCLogger.error(TAG, "syncNotifications", String.format("Unknown type of notification response. response = %s", response));
        }

        return saveSuccess;
    }

    private boolean notificationExists(Notification notification)
    {
        // Looks up a stored row with the same oid; a match means the notification is not saved
        // again.
        Notification savedNotificationMatch = SyncObject.findFirstByOid(Notification.class, notification.getOid());
        return savedNotificationMatch != null;
    }
}

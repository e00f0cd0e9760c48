package com.pelnenix.bearing.client.notifications;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The device's notification subscriptions at the event center: the subscription URL (which also
 * lists the notifications), unsubscribing, and the push on/off setting.
 */
public final class NotificationSyncHelper
{
    private static final String TAG = NotificationSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private NotificationSyncHelper()
    {
    }

    /** <center>/notifications/subscriptions/<deviceToken>/<type>/<oid> */
    public static CompassUriBuilder buildSubscribeNotificationUri(String deviceToken, String subscribableOid, String subscribableType)
    {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS)
                .appendPath("subscriptions")
                .appendPath(deviceToken)
                .appendPath(subscribableType)
                .appendPath(subscribableOid);
    }

    /**
     * Ends this device's subscription to the event's notifications right away (no retry queue).
     * Without a stored device token there is no subscription to end.
     */
    public static void unsubscribeFromNotificationsWithoutQueueing(String eventOid)
    {
        String deviceToken = AppSetting.settingValueForName("apid");
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(eventOid))
        {
            return;
        }
        String url = buildSubscribeNotificationUri(deviceToken, eventOid, "Event").toString();
        if (DEBUG) CCLogger.log(TAG, "unsubscribeFromNotificationsWithoutQueueing", url);
        CompassHttpClient.getInstance().delete(url, null);
    }

    /** Stores whether push notifications are on (app setting "pushNotificationsEnabled"). */
    public static void enablePushNotifications(boolean enabled)
    {
        AppSetting.saveSettingValueForName(String.valueOf(enabled), "pushNotificationsEnabled");
    }
}

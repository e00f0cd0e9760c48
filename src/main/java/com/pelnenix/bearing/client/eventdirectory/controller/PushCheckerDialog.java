package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Asks the user, once, whether the app may send push notifications, and stores the answer
 * (NotificationSyncHelper.enablePushNotifications). Used by the event directory when the device
 * can receive pushes.
 */
public class PushCheckerDialog
{
    private static final String TAG = PushCheckerDialog.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private final FragmentActivity activity;
    private AlertDialog dialog;

    public PushCheckerDialog(FragmentActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Shows the question unless it was answered before (app setting "pushNotificationsAsked") or
     * is already showing.
     */
    public void checkForPush()
    {
        if (AppSetting.settingEnabledForKey("pushNotificationsAsked") || (dialog != null && dialog.isShowing()) || activity.isFinishing())
        {
            return;
        }
        if (DEBUG) CCLogger.log(TAG, "checkForPush", "asking for push notifications");
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                NotificationSyncHelper.enablePushNotifications(which == DialogInterface.BUTTON_POSITIVE);
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), "pushNotificationsAsked");
            }
        };
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.flow_push_dialog_title)
                .setMessage(R.string.flow_push_dialog_message)
                .setPositiveButton(R.string.flow_push_dialog_allow, listener)
                .setNegativeButton(R.string.flow_push_dialog_deny, listener)
                .setCancelable(false)
                .show();
    }
}

package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;

/**
 * Shows simple one-button alerts on an activity context.
 */
public final class SimpleAlertDialogBuilder
{
    private SimpleAlertDialogBuilder()
    {
    }

    /**
     * Tells the user the action needs a network connection.
     */
    public static void showCheckConnectivityDialog(Context context)
    {
        showSingleButtonDialog(context, R.string.cc_no_network, R.string.cc_event_check_device_connectivity, android.R.string.ok);
    }

    /**
     * Tells the user signing in needs a network connection; OK closes the activity.
     */
    public static void showCheckConnectivityForAuthDialog(final Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cc_no_network)
                .setMessage(R.string.app_connectivity_for_auth_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        activity.finish();
                    }
                })
                .show();
    }

    public static void showSingleButtonDialog(Context context, int title, int message, int button)
    {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    /**
     * listener may be null: the button then only closes the dialog.
     */
    public static void showSingleButtonDialogWithoutTitle(Context context, int message, int button, DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, listener).show();
    }
}

package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.NotificationManager;
import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The app's notifications still waiting in the status bar. Opening the event directory counts as
 * having seen them, so it clears them.
 */
public final class PendingNotificationsCount
{
    private static final PendingNotificationsCount INSTANCE = new PendingNotificationsCount();

    private PendingNotificationsCount()
    {
    }

    public static PendingNotificationsCount getInstance()
    {
        return INSTANCE;
    }

    /**
     * Removes every notification the app has posted.
     */
    public void clear()
    {
        NotificationManager manager = (NotificationManager) ApplicationDelegate.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
        {
            manager.cancelAll();
        }
    }
}

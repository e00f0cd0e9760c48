/*
 * Holds one eagerly created instance. Opening a conversation means building an intent from an nx
 * URL and putting the channel's extras on it, which is the only data the opened screen receives.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Activity;
import android.content.Intent;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Opens conversations.
 */
public final class MessagingController
{
    private static final MessagingController INSTANCE = new MessagingController();

    private MessagingController()
    {
    }

    public static MessagingController getInstance()
    {
        return INSTANCE;
    }

    /**
     * Opens the conversation screen (nx://sendMessage) for the channel. Nothing happens without an
     * activity.
     */
    public void showMultiMessaging(Activity activity, MessagingChannel channel)
    {
        // A null channel is also ignored, not only a missing activity.
        if (activity != null && channel != null)
        {
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, "nx://sendMessage");
            intent.putExtras(channel.toExtras());
            activity.startActivity(intent);
        }
    }
}

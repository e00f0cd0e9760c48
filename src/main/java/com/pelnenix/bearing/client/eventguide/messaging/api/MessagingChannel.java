package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONObject;

/**
 * A conversation with one attendee: its chat channel, the attendee's messaging id and whether
 * either side blocks the other.
 */
public class MessagingChannel
{
    private final String channel;
    private final String attendeeMessagingId;
    private final boolean blocking;
    private final boolean blocked;

    public MessagingChannel(String channel, String attendeeMessagingId, boolean blocking, boolean blocked)
    {
        this.channel = channel;
        this.attendeeMessagingId = attendeeMessagingId;
        this.blocking = blocking;
        this.blocked = blocked;
    }

    /**
     * Opens the conversation with the attendee shown on a detail page (blocking: worker threads
     * only).
     *
     * @return null when the object is no attendee with a messaging id or the chat server refuses
     */
    public static MessagingChannel getMessageFromSelectedObject(SyncObject selectedObject)
    {
        if (!(selectedObject instanceof Attendee))
        {
            return null;
        }
        String messagingId = selectedObject.getString("messaging_id");
        if (TextUtils.isEmpty(messagingId))
        {
            return null;
        }
        MessagingAPI api = new MessagingAPI();
        JSONObject channel = api.openChannel(messagingId);
        if (channel == null || TextUtils.isEmpty(channel.optString("oid")))
        {
            return null;
        }
        return new MessagingChannel(channel.optString("oid"), messagingId, api.isBlocking(messagingId), false);
    }

    /**
     * The extras SendMessageFragment reads (under "com.pelnenix.extraData").
     */
    public Bundle toExtras()
    {
        Bundle extras = new Bundle();
        extras.putString("messaging_channel", channel);
        extras.putString("messaging_user", attendeeMessagingId);
        extras.putBoolean("messaging_blocking", blocking);
        extras.putBoolean("messaging_blocked", blocked);
        return extras;
    }
}

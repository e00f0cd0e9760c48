package com.pelnenix.bearing.client.eventguide.detail;

/**
 * A user action whose result is kept on the hub for the signed-in user, so the access handler may
 * ask the user to sign in (or to join the attendee list) before it proceeds.
 */
public enum SyncableAction
{
    NOTE,
    PHOTO,
    LIKE,
    SEND_MESSAGE,
    ACTIVITY_FEED;

    /**
     * Sending a message also needs the user on the event's attendee list.
     */
    public boolean needsAttendeeList()
    {
        return this == SEND_MESSAGE;
    }
}

package com.pelnenix.bearing.client.util.db;

import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;

/**
 * Content URIs of the app database's rows that screens watch with a ContentObserver (an event's
 * directory row), and the column names the schedule shares with it.
 */
public final class AppContentProvider
{
    public static final String AUTHORITY = "com.pelnenix.appzKdGybuBUF.app.provider";
    public static final String TRACK_OID = "track_oid";

    private AppContentProvider()
    {
    }

    /**
     * content://AUTHORITY/events/<event oid>: notified when the event's row changes.
     */
    public static Uri getEventUri(Event event)
    {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("events").appendPath(event.getOid()).build();
    }
}

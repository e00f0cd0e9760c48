package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * A track (theme line) of the event's sessions, with the colour it is shown in: one row of the
 * event's tracks table.
 */
public class Track extends SyncObject
{
    public static final Parcelable.Creator<Track> CREATOR = SyncObject.creatorFor(Track.class);

    public String getName()
    {
        return getString("name");
    }

    /**
     * The colour as stored, e.g. "#3366CC".
     */
    public String getColor()
    {
        return getString("color");
    }
}

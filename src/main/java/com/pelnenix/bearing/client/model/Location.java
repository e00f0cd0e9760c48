package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * A place of the event (room, hall, booth): one row of the event's locations table.
 */
public class Location extends SyncObject
{
    public static final Parcelable.Creator<Location> CREATOR = SyncObject.creatorFor(Location.class);

    public String getName()
    {
        return getString("name");
    }

    /**
     * Null when the location has no coordinates.
     */
    public Double getLatitude()
    {
        return hasValue("latitude") ? getDouble("latitude") : null;
    }

    public Double getLongitude()
    {
        return hasValue("longitude") ? getDouble("longitude") : null;
    }
}

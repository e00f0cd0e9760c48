package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * A map of the event, either geographic or a floor plan: one row of the event's maps table.
 */
public class Map extends SyncObject
{
    public static final Parcelable.Creator<Map> CREATOR = SyncObject.creatorFor(Map.class);

    public String getName()
    {
        return getString("name");
    }

    public boolean isGeographic()
    {
        return getBoolean("geographic");
    }

    /**
     * The map kind as analytics names it.
     */
    public static String getMapTypeStringForMetrics(Map map)
    {
        return map.isGeographic() ? "Geographic" : "Floor Plan";
    }
}

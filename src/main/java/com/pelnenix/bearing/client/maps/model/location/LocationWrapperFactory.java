package com.pelnenix.bearing.client.maps.model.location;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.client.model.Location;

/**
 * Makes the map's view of an event location: its oid, title and point.
 */
public final class LocationWrapperFactory
{
    private LocationWrapperFactory()
    {
    }

    /**
     * @return the location on the map, or null when it has no coordinates
     */
    public static BaseLocation create(Location location)
    {
        if (location == null || location.getLatitude() == null || location.getLongitude() == null)
        {
            return null;
        }
        return new BaseLocation(location.getOid(), location.getName(), new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /**
     * A location shown on a map; equal to another by oid.
     */
    public static class BaseLocation
    {
        private final String locationOid;
        private final String title;
        private final LatLng point;

        BaseLocation(String locationOid, String title, LatLng point)
        {
            this.locationOid = locationOid;
            this.title = title;
            this.point = point;
        }

        public String getLocationOid()
        {
            return locationOid;
        }

        public String getTitle()
        {
            return title;
        }

        public LatLng getPoint()
        {
            return point;
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof BaseLocation && locationOid != null && locationOid.equals(((BaseLocation) o).locationOid);
        }

        @Override
        public int hashCode()
        {
            return locationOid == null ? 0 : locationOid.hashCode();
        }
    }
}

package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' MarkerOptions: the settings of a marker to add.
 */
public final class MarkerOptions
{
    private LatLng position;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }
}

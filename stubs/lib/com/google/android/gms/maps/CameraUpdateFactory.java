package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stands in for Google Maps' CameraUpdateFactory: builds the camera moves the map fragment makes.
 */
public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition)
    {
        return new CameraUpdate(cameraPosition, false);
    }

    /** Centres on the point and keeps the current zoom. */
    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate(new CameraPosition(latLng, 0f), true);
    }
}

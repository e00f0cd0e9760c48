package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stands in for Google Maps' CameraUpdate: a camera move, applied to the current position by
 * GoogleMap.moveCamera / animateCamera.
 */
public final class CameraUpdate
{
    private final CameraPosition position;
    private final boolean keepZoom;

    CameraUpdate(CameraPosition position, boolean keepZoom)
    {
        this.position = position;
        this.keepZoom = keepZoom;
    }

    CameraPosition applyTo(CameraPosition current)
    {
        return keepZoom ? new CameraPosition(position.target, current.zoom) : position;
    }
}

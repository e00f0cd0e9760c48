package com.google.android.gms.maps.model;

/**
 * Stands in for Google Maps' Marker: a point on the stand-in map. Its info window is shown and
 * hidden through the map that owns it.
 */
public final class Marker
{
    /** What a marker needs from the map that holds it. */
    public interface Host
    {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final LatLng position;

    public Marker(Host host, MarkerOptions options)
    {
        this.host = host;
        this.position = options.getPosition();
    }

    public LatLng getPosition()
    {
        return position;
    }

    /** Markers of the stand-in map are always visible. */
    public boolean isVisible()
    {
        return true;
    }

    public void remove()
    {
        host.removeMarker(this);
    }

    public void showInfoWindow()
    {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown()
    {
        return host.isInfoWindowShown(this);
    }
}

package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;

import java.util.HashMap;
import java.util.Set;

/**
 * The markers placed on a map and the location each stands for, and the popup of the marker
 * whose window was opened last.
 */
public class MapOverlay
{
    private final java.util.Map<Marker, LocationWrapperFactory.BaseLocation> locations = new HashMap<>();
    private PopupHelper popupHelper;

    /**
     * @param mapOid the map the markers are placed on
     */
    public MapOverlay(String mapOid)
    {
    }

    public Set<Marker> getMarkers()
    {
        return locations.keySet();
    }

    public LocationWrapperFactory.BaseLocation getLocationForMarker(Marker marker)
    {
        return locations.get(marker);
    }

    public void setLocationForMarker(Marker marker, LocationWrapperFactory.BaseLocation location)
    {
        locations.put(marker, location);
    }

    public void clearAllMarkers()
    {
        locations.clear();
        popupHelper = null;
    }

    /**
     * @return the window of the marker (the location and its items), or null for a marker of no
     * location; its popup becomes the current one
     */
    public View showMarker(Marker marker, Activity activity, View mapView)
    {
        LocationWrapperFactory.BaseLocation location = locations.get(marker);
        if (location == null || activity == null || mapView == null)
        {
            return null;
        }
        popupHelper = new PopupHelper(activity, location);
        return popupHelper.getView();
    }

    public PopupHelper getPopupHelper()
    {
        return popupHelper;
    }
}

package com.pelnenix.bearing.client.eventguide.map;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the locations a map screen shows (all of the map's, or the given ones, or those matching a
 * search by their name or the name of a session or organization there) off the main thread and
 * hands them to the screen. Keeps the location whose window is to be opened (the callout).
 */
public class MapMarkerManager
{
    /**
     * The screen the markers are shown on.
     */
    public interface Delegate
    {
        void removeAllMarkers();

        void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations);

        void onNoMoreResults(boolean isSearching);

        void onNoResultsForSearch();
    }

    private static final String SEARCH = "map_oid = ?1 AND (name LIKE ?2"
            + " OR oid IN (SELECT location_oid FROM activities WHERE name LIKE ?2)"
            + " OR oid IN (SELECT location_oid FROM organizations WHERE name LIKE ?2))";

    private final Delegate delegate;
    private final String mapOid;
    private final List<String> locationOids;
    private LocationWrapperFactory.BaseLocation currentCalloutLocation;

    /**
     * @param locationOids the locations to show; empty: all of the map's
     */
    public MapMarkerManager(Delegate delegate, String mapOid, List<String> locationOids)
    {
        this.delegate = delegate;
        this.mapOid = mapOid;
        this.locationOids = locationOids;
    }

    /**
     * Shows the map's locations (or the given ones); a single given location gets its window.
     */
    public void reload()
    {
        load(false, null);
    }

    /**
     * Shows the map's locations matching the text; none: the delegate is told and the markers stay.
     */
    public void search(String text)
    {
        load(true, "%" + text + "%");
    }

    private void load(final boolean searching, final String pattern)
    {
        new AsyncTask<Void, Void, List<LocationWrapperFactory.BaseLocation>>()
        {
            @Override
            protected List<LocationWrapperFactory.BaseLocation> doInBackground(Void... params)
            {
                List<Location> rows = searching
                        ? SyncObject.findByCriteria(Location.class, SEARCH, new String[]{mapOid, pattern}, "name")
                        : SyncObject.findByCriteria(Location.class, "map_oid = ?", new String[]{mapOid}, "name");
                List<LocationWrapperFactory.BaseLocation> locations = new ArrayList<>();
                for (Location row : rows)
                {
                    LocationWrapperFactory.BaseLocation location = LocationWrapperFactory.create(row);
                    if (location != null && (searching || locationOids.isEmpty() || locationOids.contains(row.getOid())))
                    {
                        locations.add(location);
                    }
                }
                return locations;
            }

            @Override
            protected void onPostExecute(List<LocationWrapperFactory.BaseLocation> locations)
            {
                if (searching && locations.isEmpty())
                {
                    delegate.onNoResultsForSearch();
                    return;
                }
                if (locations.size() == 1 && (searching || !locationOids.isEmpty()))
                {
                    currentCalloutLocation = locations.get(0);
                }
                delegate.removeAllMarkers();
                delegate.showMarkersAtLocations(locations.toArray(new LocationWrapperFactory.BaseLocation[0]));
                delegate.onNoMoreResults(searching);
            }
        }.execute();
    }

    public LocationWrapperFactory.BaseLocation getCurrentCalloutLocation()
    {
        return currentCalloutLocation;
    }

    public void setCurrentCalloutLocation(LocationWrapperFactory.BaseLocation location)
    {
        currentCalloutLocation = location;
    }
}

/*
 * Tests the event map opened from the guide's "Map" launch button. The markers are read from the
 * map's overlay and keyed by their location's title. Clicking a marker shows an info window inside
 * the map view, and clicking that window starts the items-at-location list. A search through the
 * guide's toolbar either reports no results and keeps every marker, or narrows the markers to the
 * matching location.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;
import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map: the guide's "Map" launch button shows the event's map with a marker for each
 * location; tapping a marker shows the items there, tapping its window lists them.
 */
public class MapTest extends AppTest
{
    @Test
    public void mapPlacesAMarkerPerLocationAndAMarkerShowsItsItems() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        MapDispatchActivity map = (MapDispatchActivity) EventGuideFixture.tapLaunchButton(guide, "Map");
        // The map is shown inside the guide, so the guide's title becomes the venue's name.
        assertEquals("Harbor Hall", guide.getTitle().toString());
        Map<String, Marker> markers = markers(map);
        assertEquals(Arrays.asList("Dock Room", "Main Stage"), Arrays.asList(markers.keySet().toArray()));
        // Positions are compared with a tolerance of 1e-9 degrees because they are doubles.
        assertEquals(53.5418, markers.get("Dock Room").getPosition().latitude, 1e-9);
        assertEquals(9.9841, markers.get("Main Stage").getPosition().longitude, 1e-9);

        // Clicking a marker through the extended map is what adds the info window to the map view.
        map.getExtendedMap().clickMarker(markers.get("Dock Room"));
        View window = window(map);
        // The window lists the location's title first, then the sessions there, then the
        // organizations.
        assertEquals(Arrays.asList("Dock Room", "Release Q&A", "Shipping Small Releases", "Northwind"), AppHost.texts(window));

        window.performClick();
        // The window's click starts its activity from the guide, so the intent is read from the
        // guide's shadow.
        Intent items = shadowOf(guide).getNextStartedActivity();
        assertEquals("itemsAtLocation", items.getData().getHost());
        assertEquals("HL2", items.getStringExtra("oid"));
    }

    /** A search that finds nothing leaves the markers; one that finds a location opens its window. */
    @Test
    public void searchNarrowsTheMarkers() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        MapDispatchActivity map = (MapDispatchActivity) EventGuideFixture.tapLaunchButton(guide, "Map");
        search(guide, "zzz");
        // "zzz" matches nothing, so a toast reports it and both markers stay.
        assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, markers(map).size());

        search(guide, "Northwind");
        // Searching for an organization leaves only the marker of the room where it is found.
        assertEquals(Arrays.asList("Dock Room"), Arrays.asList(markers(map).keySet().toArray()));
        // The window for the single match opens after the search, so the test waits for it.
        AppHost.waitFor("the window opens", () -> window(map) != null, 5000);
        assertTrue(AppHost.texts(window(map)).contains("Northwind"));
    }

    /**
     * The TreeMap keeps the titles sorted, so the order of the keys does not depend on the
     * overlay. Two locations with the same title would leave only the last marker.
     */
    private static Map<String, Marker> markers(MapDispatchActivity map)
    {
        Map<String, Marker> markers = new TreeMap<>();
        for (Marker marker : map.itemizedOverlay.getMarkers())
        {
            markers.put(map.itemizedOverlay.getLocationForMarker(marker).getTitle(), marker);
        }
        return markers;
    }

    /** The info window the map shows on top of the MapView, or null. */
    private static View window(MapDispatchActivity map)
    {
        ViewGroup mapView = (ViewGroup) map.getView().findViewById(R.id.map);
        // The window is taken to be the map view's last child. With no children the method returns
        // null, and the search test polls for that case.
        return mapView.getChildCount() == 0 ? null : mapView.getChildAt(mapView.getChildCount() - 1);
    }

    private static void search(GuideActivity guide, String text)
    {
        Toolbar toolbar = (Toolbar) guide.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's search menu item.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        // Passing true submits the query as well as setting it. settle then runs the work the
        // submit posts.
        searchView.setQuery(text, true);
        AppHost.settle();
    }
}

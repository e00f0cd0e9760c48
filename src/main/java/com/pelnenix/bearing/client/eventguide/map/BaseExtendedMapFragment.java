/*
 * Runs a Google Maps view inside a fragment. It forwards lifecycle calls to the MapView, sets up
 * the GoogleMap's camera, info windows and listeners, and tracks markers in a MapOverlay that
 * links each Marker to its location. onCreate restores the camera, and onViewCreated initializes
 * the map and then either clicks the footer location view or loads markers by search string or
 * primary location oids. onResume asks once for storage permission and retries setup if Play
 * services only became available then. The oid of a location whose info window is open survives
 * pause and save, so addMarker can reopen that window when the matching marker returns, once
 * onMapLoaded has fired.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Set;

public abstract class BaseExtendedMapFragment extends BaseMapFragment
    implements CCMapConstants, ManagedPermissionActivity, GoogleMap.OnMapLoadedCallback
    {
    /**
     * Created lazily by getInitializer and used for the Play services checks and for map init.
     */
    private GoogleMapInitializer    initializer;

    /**
     * Cached GoogleMap from the MapView. initializeMaps clears it so that the next getExtendedMap
     * fetches it again.
     */
    private GoogleMap               extendedMap;

    private MapView                 mapView;
    /**
     * The pending poll posted by showCurrentCalloutInfoWindow, kept so that a new poll can cancel
     * the old one.
     */
    private Runnable                mapLoadedCheck;
    /**
     * isMapLoaded is set by onMapLoaded and reset in setupGoogleMap. hasAskedPermission makes the
     * permission request in onResume happen once per fragment instance.
     */
    private boolean                 isMapLoaded = false, hasAskedPermission = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the map-loaded
     * polls.
     */
    Handler                         handler     = new Handler();

    /**
     * Whether Play services were usable at view creation or after the permission grant. It gates
     * marker loading and the retry in onResume.
     */
    private boolean                 playServicesAvailable;

    /**
     * Links markers to locations; each setupGoogleMap call replaces it with a new overlay.
     */
    protected MapOverlay            itemizedOverlay;
    /**
     * Latest camera, kept current by the camera change listener and saved under "CameraPosition".
     */
    protected CameraPosition        cameraPosition;

    /**
     * Accessor for our initializer
     *
     * @return the initializer, created on first use
     */
    public GoogleMapInitializer getInitializer()
        {
        if( this.initializer == null )
            {
            this.initializer = new GoogleMapInitializer(true);
            }

        return this.initializer;
        }

    public GoogleMap getExtendedMap()
        {
        // Cached after the first successful fetch; it stays null while the view or its map is
        // missing.
        if( extendedMap == null && mapIsValid() )
            {
            extendedMap = mapView.getMap();
            }

        return extendedMap;
        }

    @Override
    public PermissionManager getPermissionManager()
        {
        // The fragment supplies no manager of its own; onResume requests permission through the
        // hosting activity's manager instead.
        return null;
        }

    /*
     * Pause the map view and remember the location whose info window is shown
     */
    @Override
    public void onPause()
        {
        super.onPause();

        if( this.mapIsValid() )
            {
            mapView.onPause();
            }

        // Records the oid of the location whose info window is open, so that onSaveInstanceState
        // and addMarker can reopen it. If no window is open, the previous value is kept.
        final GoogleMap map = getExtendedMap();
        if( map == null || itemizedOverlay == null )
            {
            return;
            }

        for( final Marker marker: this.itemizedOverlay.getMarkers() )
            {
            if( marker.isInfoWindowShown() )
                {
                final LocationWrapperFactory.BaseLocation   location =
                    this.itemizedOverlay.getLocationForMarker( marker );

                this.popupLocationOid = location.getLocationOid();
                }
            }
        }

    /**
     * Save instance state
     */
    @Override
    public void onSaveInstanceState( final Bundle outState )
        {
        // The MapView writes its state into the bundle first, then the fragment adds its own.
        if( mapIsValid() )
            {
            mapView.onSaveInstanceState( outState );
            }

        super.onSaveInstanceState( outState );

        final GoogleMap map = getExtendedMap();

        // Camera and popup are saved only when both a map and an overlay exist, and an empty popup
        // oid is not saved.
        if( map != null && itemizedOverlay != null )
            {
            outState.putParcelable( "CameraPosition", this.cameraPosition );

            if( !TextUtils.isEmpty( popupLocationOid ) )
                {
                outState.putString( "popup_location", popupLocationOid );
                }
            }
        }

    @Override
    public void onDestroy()
        {
        super.onDestroy();

        // Removes everything drawn on the map before the MapView itself is destroyed.
        GoogleMap map = getExtendedMap();
        if( map != null )
            {
            map.clear();
            }

        if( mapIsValid() )
            {
            mapView.onDestroy();
            }
        }

    @Override
    public void onCreate( final Bundle savedInstanceState )
        {
        super.onCreate( savedInstanceState );

        // Only the camera is restored here; setupGoogleMap applies it later when it moves the
        // camera.
        if( savedInstanceState != null )
            {
            if( savedInstanceState.containsKey( "CameraPosition" ) )
                {
                cameraPosition =
                    savedInstanceState.getParcelable( "CameraPosition" );
                }

            }
        }

    /*
     * Handle Map stuff here
     */
    @Override
    public void onResume()
        {
        super.onResume();

        if( mapIsValid() )
            {
            mapView.onResume();
            }

        /*
         * Ask once for WRITE_EXTERNAL_STORAGE. When it is granted and Play services
         * have become available, initialize the maps and reload the markers.
         */

        if( !hasAskedPermission )
            {
            // Set before the request, so later resumes never ask again, whatever the answer.
            hasAskedPermission = true;

            final PermissionDelegate task =
                new PermissionDelegate( this.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE" )
                {
                @Override
                public void onPermissionGranted()
                    {
                    // Setup runs only if Play services were unavailable at view creation and are
                    // available now, so a grant after a successful start does nothing more.
                    if( !playServicesAvailable &&
                        getInitializer().playServicesAvailable(
                            getActivity() ) )
                        {
                        initializeMaps(null);

                        // Calls the parent's onResume again after the map is created, which skips
                        // this class's own onResume and its permission logic.
                        BaseExtendedMapFragment.super.onResume();

                        playServicesAvailable = true;

                        if( getTheMap() != null )
                            {
                            final Bundle bundle = new Bundle();

                            if( !TextUtils.isEmpty( submittedSearchString ) )
                                {
                                // If this is a re-search, submit with the last submitted search string.
                                bundle.putString( "search", submittedSearchString );
                                }

                            // Unlike onViewCreated, this adds the primary location oids even when
                            // a search string is present. getPrimaryLocationOids must return an
                            // ArrayList, or the cast throws.
                            bundle.putStringArrayList( "locationOids",
                                                               (ArrayList<String>) getPrimaryLocationOids() );

                            reloadMarkers( bundle );
                            }
                        }
                    }

                @Override
                public void onPermissionDenied()
                    {
                    Toast toast =
                        Toast.makeText( BaseExtendedMapFragment.this.getActivity(),
                                        BaseExtendedMapFragment.this.getActivity()
                                                                    .getString( R.string.permission_denied_preferred_toast ),
                                        Toast.LENGTH_SHORT );

                    toast.show();
                    }
                };

            // If the host activity is not a ManagedPermissionActivity, no request is made and the
            // grant path never runs.
            if( getActivity() instanceof ManagedPermissionActivity )
                {
                PermissionManager    pm =
                    ( (ManagedPermissionActivity) getActivity() )
                        .getPermissionManager();
                pm.requestPermission( 34, "android.permission.WRITE_EXTERNAL_STORAGE", task );
                }
            }
        }


    /**
     * Check if we have a really large feature that covers nearly all of the map
     *
     * @return true if the area marker overlap ratio is above 0.5
     */
    private boolean isOverlapRatioLargerThenThreshold()
        {
        // A missing or empty setting counts as "0", and a value that is not a number makes
        // parseFloat throw. Example: "0.8" returns true, and "0.5" returns false because the test
        // is strictly greater.
        final Float ratioThreshold = 0.5f;

        final String    overlapRatioValue =
            (String) getMapSettings().get( "map.areaMarkerOverlapRatio" );

        String  value = overlapRatioValue;

        if( TextUtils.isEmpty(overlapRatioValue) )
            {
            value = "0";
            }

        return Float.parseFloat( value ) > ratioThreshold;
        }

    /*
     * Sets up the map view, then either selects the footer location or reloads
     * the markers for the current search or primary locations.
     */
    @Override
    public void onViewCreated( final View view, final Bundle savedInstanceState )
        {
        super.onViewCreated( view, savedInstanceState );

        // mapView must be set before initializeMaps, which forwards onCreate to it and configures
        // its GoogleMap.
        mapView = (MapView) view.findViewById( com.pelnenix.appzKdGybuBUF.R.id.map );
        initializeMaps(savedInstanceState);

        // If the user cancels the Play services dialog, the fragment treats it as a back press.
        this.playServicesAvailable =   // See if we can do GoogleMap stuff
            this.getInitializer().checkAndShowPlayServicesDialog( this.getActivity(),
                           new DialogInterface.OnCancelListener()
                               {
                               @Override
                               public void onCancel( DialogInterface dialog )
                                   {
                                   onBackPressed();
                                   }
                               } );

        // Only load markers when a map is set and Play services are available.
        if( getTheMap() == null || !playServicesAvailable )
            {
            //Do nothing
            }
        else if( rotationState != null &&
                 !rotationState.hasRotated() &&
                 !isSearchingOrHasSpecifiedLocation() &&
                 TextUtils.isEmpty(popupLocationOid) &&
                 isOverlapRatioLargerThenThreshold() )
            {
            // On a first showing with no search, no specified location and no pending popup, a
            // feature covering over half the map is selected by clicking the footer location view,
            // instead of loading markers.
            view.findViewById( com.pelnenix.appzKdGybuBUF.R.id.cc_event_map_footer_location ).performClick();
            }
        else
            {
            final Bundle    bundle = new Bundle();
            if( !TextUtils.isEmpty( submittedSearchString ) )
                {
                // If this is a re-search, submit with the last submitted search string.
                bundle.putString("search", submittedSearchString);
                }
            else
                {
                // Search and primary oids are exclusive here: a search string sends only the
                // search. The cast needs an ArrayList from getPrimaryLocationOids.
                bundle.putStringArrayList( "locationOids",
                                                   (ArrayList<String>) getPrimaryLocationOids() );
                }

            reloadMarkers( bundle );
            }
        }

    /**
     * Map load callback
     */
    @Override
    public void onMapLoaded()
        {
        // Lets the polling in showCurrentCalloutInfoWindow proceed on its next run.
        isMapLoaded = true;
        }

    @Override
    public void onNoMoreResults( boolean isSearching )
        {
        // Once loading ends, the pending callout's info window is opened.
        showCurrentCalloutInfoWindow();
        }

    @Override
    public void onNoResultsForSearch()
        {
        // The Toast is posted with runOnUiThread so that this callback works when called off the
        // UI thread.
        getActivity().runOnUiThread( new Runnable()
            {
            @Override
            public void run()
                {
                Toast.makeText( getActivity(), R.string.search_returned_no_results, Toast.LENGTH_LONG )
                     .show();
                }
            } );
        }

    @Override
    public void removeAllMarkers()
        {
        clearGoogleMapMarkers();
        }

    @Override
    public void showMarkersAtLocations( final LocationWrapperFactory.BaseLocation... locations )
        {
        addMarkers( locations );
        }

    @Override
    public int getLayoutId()
        {
        // Without a map the not-found layout is used, and onViewCreated then loads no markers
        // because getTheMap is null.
        return (getTheMap() == null) ? com.pelnenix.appzKdGybuBUF.R.layout.view_map_notfound
                                     : com.pelnenix.appzKdGybuBUF.R.layout.view_map_geo;
        }

    /**
     * Check if we have a valid map
     *
     * @return true if the map view and its map exist
     */
    private boolean mapIsValid()
        {
        // Both the view and its GoogleMap must exist; otherwise the lifecycle forwards are
        // skipped.
        return mapView != null && mapView.getMap() != null;
        }

    /**
     * Initialize maps
     */
    protected void initializeMaps( final Bundle savedInstanceState )
        {
        // Nothing happens without Play services, which leaves extendedMap and the overlay as they
        // were.
        if( getInitializer().playServicesAvailable( getActivity() ) )
            {
            // Dropping the cached map makes getExtendedMap fetch it afresh for setupGoogleMap.
            extendedMap = null;
            MapsInitializer.initialize( getActivity() );

            if (mapView != null)
                {
                // The MapView has to receive onCreate before its map is used.
                mapView.onCreate( savedInstanceState );
                }

            setupGoogleMap( savedInstanceState );
            }
        }

    /**
     * Synchronized so that clears through this fragment do not interleave. Each marker is removed
     * from the map before the overlay's records are cleared.
     */
    protected synchronized void clearGoogleMapMarkers()
        {
        final GoogleMap   map = getExtendedMap();
        if( map != null && itemizedOverlay != null )
            {
            final Set<Marker>   markers = itemizedOverlay.getMarkers();

            for (Marker marker : markers)
                {
                marker.remove();
                }

            itemizedOverlay.clearAllMarkers();
            }
        }

    /**
     * Sets up the GoogleMap
     */
    protected void setupGoogleMap( final Bundle savedInstanceState )
        {
        GoogleMap    gMap = getExtendedMap();
        if (gMap == null)
            {
            return;
            }

        // Reset so that info windows wait for this map's onMapLoaded callback.
        this.isMapLoaded = false;
        gMap.setOnMapLoadedCallback(this);

        this.getInitializer().init( gMap );

        // A default camera is built only when none was restored and all three settings exist, and
        // each setting is read as a String. Example: center "40.0", "-74.0" and minZoom "12" give
        // a camera at (40.0, -74.0) with zoom 12.
        if( this.cameraPosition == null &&
            getMapSettings().get("map.coverage.center.latitude") != null &&
            getMapSettings().get("map.coverage.center.longitude") != null &&
            getMapSettings().get("map.minZoom") != null )
            {
            final double    latitude =
                Double.valueOf( (String) getMapSettings().get("map.coverage.center.latitude") );

            final double    longitude =
                Double.valueOf( (String) getMapSettings().get("map.coverage.center.longitude") );

            final float currentZoom =
                Float.parseFloat( (String) getMapSettings().get("map.minZoom") );

            final LatLng latLng = new LatLng( latitude, longitude );

            this.cameraPosition = CameraPosition.fromLatLngZoom(latLng, currentZoom);
            }

        if( this.cameraPosition != null )
            {
            gMap.moveCamera( CameraUpdateFactory.newCameraPosition(this.cameraPosition) );
            }

        // A fresh overlay is made on each setup, so markers held by an older overlay are no longer
        // tracked or cleared.
        itemizedOverlay = new MapOverlay( getMapOid() );

        gMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener()
            {
            @Override
            public void onInfoWindowClick( final Marker marker )
                {
                // Tapping an info window opens the detail for the overlay's current popup.
                if( itemizedOverlay != null )
                    {
                    final PopupHelper   popupHelper = itemizedOverlay.getPopupHelper();
                    if( popupHelper != null )
                        {
                        popupHelper.navigateToDetail();
                        }
                    }
                }
            } );

        gMap.setInfoWindowAdapter( new GoogleMap.InfoWindowAdapter()
            {
            @Override
            public View getInfoWindow( final Marker marker )
                {
                // Returning null falls back to getInfoContents, which also returns null, so the
                // map shows its default info window.
                if( itemizedOverlay == null )
                    {
                    return null;
                    }

                final View  view = getView();
                if( view == null )
                    {
                    return null;
                    }

                final LocationWrapperFactory.BaseLocation   location =
                    itemizedOverlay.getLocationForMarker( marker );

                if (location != null)
                    {
                    // Each info window that is shown logs a navigation event for its location.
                    AnalyticsEngine.logEventLocationNavigated( Map.getMapTypeStringForMetrics( getTheMap() ),
                                                               location.getLocationOid(), location.getTitle() );
                    }

                // The overlay builds the window view and is passed the map view from the
                // fragment's layout.
                return itemizedOverlay.showMarker( marker, getActivity(),
                                                   view.findViewById( com.pelnenix.appzKdGybuBUF.R.id.map ) );
                }

            @Override
            public View getInfoContents( final Marker marker)
                {
                return null;
                }
            } );

        gMap.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener()
            {
            @Override
            public void onCameraChange( CameraPosition cameraPosition )
                {
                // Keeps the field current so that onSaveInstanceState saves where the user left
                // the camera.
                BaseExtendedMapFragment.this.cameraPosition = cameraPosition;
                }
            } );

        // Make sure we've got a map loaded.
        Map map = getTheMap();
        if( map != null )
            {
            // The activity title becomes the map's name.
            getActivity().setTitle( map.getName() );
            }
        }

    /**
     * Reload the markers, searching first if the bundle asks for it.
     *
     * @param bundle = holds the necessary parameter for the search, if needed
     */
    protected void reloadMarkers( final Bundle bundle )
        {
        // doSearch returning false means no search was started, so the marker manager reloads
        // instead.
        if( !doSearch( bundle ) )
            {
            // No search was run, so reload through the marker manager
            this.getMapMarkerManager().reload();
            }
        }

    /**
     * Show the info window for the current callout location once the map has loaded.
     */
    private void showCurrentCalloutInfoWindow()
        {
        // Wait for the map to finish loading before showing the info window.
        if( this.isMapLoaded )
            {
            // Continue...
            final GoogleMap   map = getExtendedMap();

            // Only a visible marker whose location equals the manager's current callout is
            // centered and has its window opened.
            if( map != null && itemizedOverlay != null && this.getMapMarkerManager().getCurrentCalloutLocation() != null )
                {
                final Set<Marker>   markers = itemizedOverlay.getMarkers();
                for( final Marker marker: markers )
                    {
                    final LocationWrapperFactory.BaseLocation   location =
                        itemizedOverlay.getLocationForMarker( marker );

                    if( this.getMapMarkerManager().getCurrentCalloutLocation().equals(location) )
                        {
                        if( marker.isVisible() )
                            {
                            map.animateCamera( CameraUpdateFactory.newLatLng( marker.getPosition() ) );
                            marker.showInfoWindow();
                            }
                        }
                    }
                }
            }
        else
            {
            // Not ready yet...
            handler.removeCallbacks( this.mapLoadedCheck );
            // Any earlier poll is cancelled first, so only one is pending. Each run re-posts
            // itself every 100 ms until isMapLoaded is true, and it stops once the fragment is no
            // longer added.
            this.mapLoadedCheck = new Runnable()
                {
                @Override
                public void run()
                    {
                    if( BaseExtendedMapFragment.this.isAdded() )
                        {
                        if( !BaseExtendedMapFragment.this.isMapLoaded )
                            {
                            // Not ready yet...try again
                            handler.postDelayed( BaseExtendedMapFragment.this.mapLoadedCheck, 100L );
                            }
                        else
                            {
                            // Continue...
                            showCurrentCalloutInfoWindow();
                            }
                        }
                    }
                };

            handler.postDelayed( this.mapLoadedCheck, 100L );
            }
        }

    /**
     * Adds a marker for each location
     * @param locations
     */
    private void addMarkers( final LocationWrapperFactory.BaseLocation... locations )
        {
        // No markers to add
        if( locations == null || locations.length == 0 )
            {
            return;
            }

        for( final LocationWrapperFactory.BaseLocation location: locations )
            {
            addMarker(location);
            }
        }


    /**
     * Utility method to build Marker Options.
     *
     * @param location
     * @return marker options positioned at the location's point
     */
    protected MarkerOptions markerOptions( final LocationWrapperFactory.BaseLocation location )
        {
        final MarkerOptions options = new MarkerOptions();

        // Only the position is set; subclasses can override this to set more options.
        options.position( location.getPoint() );
        return options;
        }

    /**
     * Adds a marker for the location and shows its popup if it is the pending one
     *
     * @param location
     */
    private void addMarker( LocationWrapperFactory.BaseLocation location )
        {
        // Skipped when the overlay or the map is not ready, and a null marker from the map is not
        // tracked.
        if( location != null && itemizedOverlay != null )
            {
            final GoogleMap   map = getExtendedMap();
            if( map != null )
                {
                final MarkerOptions options = markerOptions( location );
                final Marker    aMarker = map.addMarker( options );

                if( aMarker != null )
                    {
                    itemizedOverlay.setLocationForMarker( aMarker, location );

                    // When the new marker's location is the one whose popup was open, it becomes
                    // the callout and its window is reopened. Clearing popupLocationOid stops
                    // later markers from reopening it.
                    if( !TextUtils.isEmpty( popupLocationOid ) &&
                        location.getLocationOid().equals( popupLocationOid ) )
                        {
                        this.getMapMarkerManager().setCurrentCalloutLocation(location);
                        showCurrentCalloutInfoWindow();
                        popupLocationOid = null;
                        }
                    }
                }
            }
        }

    //
    // Metrics overrides
    //

    @Override
    public void onStart()
        {
        super.onStart();
        // A page view is logged every time the fragment starts.
        logMetricPageViewed();
        }

    public void logMetricPageViewed()
        {
        final TrackedParameterMap metricsStringValues = new TrackedParameterMap();

        if( getTheMap() != null )
            {
            // The view title is "<map type>: <map name>". Without a map the title is left out, but
            // the page view is still logged.
            final String stringForViewTitle =
                String.format( "%s: %s",
                               Map.getMapTypeStringForMetrics( getTheMap() ), getTheMap().getName() );

            metricsStringValues.put( TrackedParameterType.VIEW_TITLE, stringForViewTitle );
            }

        AnalyticsEngine.pageViewed( TrackedActionType.EVENT_PAGE_VIEWED,
                                    TrackedParameterType.VIEW_TYPE_DETAIL, null,
                                    getArguments(), metricsStringValues );
        }
    }

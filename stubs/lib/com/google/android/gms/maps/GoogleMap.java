package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap. It draws no map: it holds the markers and the camera and
 * runs the listeners the app sets. A marker's info window is the view the InfoWindowAdapter
 * gives, shown on top of the MapView; tapping it runs the OnInfoWindowClickListener.
 */
public final class GoogleMap implements Marker.Host
{
    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;

    GoogleMap(MapView mapView)
    {
        this.mapView = mapView;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker (and an open info window). */
    public void clear()
    {
        hideInfoWindow();
        markers.clear();
    }

    public void moveCamera(CameraUpdate update)
    {
        cameraPosition = update.applyTo(cameraPosition);
        if (cameraChangeListener != null)
        {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    /** Nothing is drawn, so an animated move ends at once. */
    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition()
    {
        return cameraPosition;
    }

    /** The stand-in has nothing to load: the callback runs on the next main-loop turn. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback)
    {
        if (callback != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    /**
     * What a tap on the marker does: the OnMarkerClickListener may take it; otherwise the camera
     * centres on the marker and its info window opens.
     */
    public void clickMarker(Marker marker)
    {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
        {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    @Override
    public void removeMarker(Marker marker)
    {
        if (marker == infoWindowMarker)
        {
            hideInfoWindow();
        }
        markers.remove(marker);
    }

    /**
     * Asks the adapter for the window, then for its contents; with neither, no window opens.
     */
    @Override
    public void showInfoWindow(final Marker marker)
    {
        hideInfoWindow();
        if (infoWindowAdapter == null || !markers.contains(marker))
        {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null)
        {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null)
        {
            return;
        }
        if (view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (infoWindowClickListener != null)
                {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mapView.addView(view);
        infoWindow = view;
        infoWindowMarker = marker;
    }

    @Override
    public boolean isInfoWindowShown(Marker marker)
    {
        return marker == infoWindowMarker;
    }

    private void hideInfoWindow()
    {
        if (infoWindow != null)
        {
            mapView.removeView(infoWindow);
        }
        infoWindow = null;
        infoWindowMarker = null;
    }
}

package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Marker;

/**
 * Checks that maps can be shown (the maps library initialises) and sets a map up for the guide:
 * tapping a marker opens its window and leaves the camera where the user put it.
 */
public class GoogleMapInitializer
{
    private final boolean showErrorDialog;

    /**
     * @param showErrorDialog whether checkAndShowPlayServicesDialog explains a missing maps service
     */
    public GoogleMapInitializer(boolean showErrorDialog)
    {
        this.showErrorDialog = showErrorDialog;
    }

    public boolean playServicesAvailable(Context context)
    {
        return context != null && MapsInitializer.initialize(context) == ConnectionResult.SUCCESS;
    }

    /**
     * @return whether maps can be shown; if not, the services' error dialog is shown (when asked
     * for at construction), and cancelling it runs onCancel
     */
    public boolean checkAndShowPlayServicesDialog(Activity activity, DialogInterface.OnCancelListener onCancel)
    {
        if (playServicesAvailable(activity))
        {
            return true;
        }
        if (showErrorDialog && activity != null)
        {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            Dialog dialog = availability.getErrorDialog(activity, availability.isGooglePlayServicesAvailable(activity), 0);
            dialog.setOnCancelListener(onCancel);
            dialog.show();
        }
        return false;
    }

    public void init(GoogleMap map)
    {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                marker.showInfoWindow();
                return true;
            }
        });
    }
}

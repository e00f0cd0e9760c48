package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stands in for Google Maps' MapsInitializer. The stand-in map needs no set-up, so it always
 * reports success.
 */
public final class MapsInitializer
{
    private MapsInitializer()
    {
    }

    public static int initialize(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}

package com.google.android.gms.common;

/**
 * Stands in for Google Play services' ConnectionResult: only the result codes the app compares
 * against (same values as the real library).
 */
public final class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult()
    {
    }
}

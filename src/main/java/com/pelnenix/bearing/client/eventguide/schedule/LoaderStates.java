package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * Where a list's asynchronous preparation stands (e.g. the sections of the schedule list).
 */
public enum LoaderStates
{
    NONE,
    LOADING,
    LOADED;

    /**
     * True unless the preparation finished.
     */
    public static boolean needsReload(LoaderStates state)
    {
        return state != LOADED;
    }
}

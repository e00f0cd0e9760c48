/*
 * One process-wide flag on a single instance; nothing clears it on its own, so the reader resets
 * it with setUpdated(false).
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Whether the user's schedule changed since the schedule list last reloaded.
 */
public final class MyScheduleUpdateStatus
{
    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    /**
     * volatile so a write on one thread is seen by a read on another.
     */
    private volatile boolean updated;

    private MyScheduleUpdateStatus()
    {
    }

    public static MyScheduleUpdateStatus getInstance()
    {
        return INSTANCE;
    }

    public boolean isUpdated()
    {
        return updated;
    }

    public void setUpdated(boolean updated)
    {
        this.updated = updated;
    }
}

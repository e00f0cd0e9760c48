package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One piece of a downsync: fetches some data from the hub and stores it. Runs on a worker thread.
 */
public interface ISyncTask
{
    void sync() throws InterruptedException;

    /**
     * Like sync(), then sends SyncTaskHelper's done message to the messenger, when one is given.
     */
    void sync(Messenger messenger) throws InterruptedException;

    /** Asks a running sync to stop at its next check. */
    void interrupt();
}

package com.pelnenix.bearing.client.eventguide.sync.downsync;

/**
 * Told when a sync task has finished.
 */
public interface ISyncTaskCallback
{
    void syncTaskFinished(ISyncTask task, boolean success);
}

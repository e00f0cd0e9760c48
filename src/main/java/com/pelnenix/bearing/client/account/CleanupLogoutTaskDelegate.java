package com.pelnenix.bearing.client.account;

/**
 * Told on the main thread when the log-out cleanup has finished.
 */
public interface CleanupLogoutTaskDelegate
{
    void cleanupFinished();
}

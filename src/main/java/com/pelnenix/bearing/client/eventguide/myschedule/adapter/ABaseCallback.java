package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

/**
 * Hears how a request to the server went (main thread).
 */
public abstract class ABaseCallback
{
    public abstract void reportHttpSuccess(HttpResponse response);

    public abstract void reportHttpFailure(HttpResponse response);
}

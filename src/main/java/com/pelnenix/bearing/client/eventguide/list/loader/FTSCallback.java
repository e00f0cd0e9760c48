package com.pelnenix.bearing.client.eventguide.list.loader;

/**
 * The screen a loader handler works for: told when the handler's loader delivered its model.
 */
public interface FTSCallback
{
    void onLoadFinished(BaseLoaderHandler handler, Object result);
}

/*
 * Carries one request's loadable and drawable processor. Its inflateBitmap flag can be changed
 * after construction, while the other two fields are fixed.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * One queued download of ImageRequestConsumer.
 */
class LoadableRequest
{
    private final ILoadable loadable;
    private final IDrawableProcessor processor;
    /**
     * False until setInflateBitmap is called, because the constructor does not take it.
     */
    private boolean inflateBitmap;

    LoadableRequest(ILoadable loadable, IDrawableProcessor processor)
    {
        this.loadable = loadable;
        this.processor = processor;
    }

    ILoadable getLoadable()
    {
        return loadable;
    }

    IDrawableProcessor getProcessor()
    {
        return processor;
    }

    void setInflateBitmap(boolean inflateBitmap)
    {
        this.inflateBitmap = inflateBitmap;
    }

    boolean isInflateBitmap()
    {
        return inflateBitmap;
    }
}

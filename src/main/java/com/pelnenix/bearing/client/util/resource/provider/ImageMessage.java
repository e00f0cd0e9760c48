package com.pelnenix.bearing.client.util.resource.provider;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * What a message to ImageRequestConsumer asks for: download the loadable (and decode it when
 * inflateBitmap is set).
 */
class ImageMessage
{
    final ILoadable loadable;
    final IDrawableProcessor processor;
    final boolean inflateBitmap;

    ImageMessage(ILoadable loadable, IDrawableProcessor processor, boolean inflateBitmap)
    {
        this.loadable = loadable;
        this.processor = processor;
        this.inflateBitmap = inflateBitmap;
    }
}

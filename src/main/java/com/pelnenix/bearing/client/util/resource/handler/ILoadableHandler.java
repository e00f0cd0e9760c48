package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.Bitmap;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Loads the bitmaps of loadables for views.
 */
public interface ILoadableHandler
{
    /**
     * Told on the main thread when a bitmap for the loadable is ready. isDefault is true when the
     * bitmap is the handler's default image (loading or failed); bitmap is null when there is
     * nothing to show.
     */
    interface Callback
    {
        void didLoad(ILoadable loadable, Bitmap bitmap, boolean isDefault);
    }

    void load(ILoadable loadable, Callback callback);
}

package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;

/**
 * Makes the bitmap handlers of a screen: one plain handler and one for lists, both with the same
 * default image and a provider over the screen's shared bitmap cache.
 */
public class BitmapHandlerFactory
{
    private final Context context;
    private ResLoadable defaultLoadable;
    private BitmapHandler bitmapHandler;
    private ListBitmapHandler listBitmapHandler;

    public BitmapHandlerFactory(Context context)
    {
        this.context = context;
    }

    /**
     * Set before the handlers are first asked for.
     */
    public void setDefaultLoadable(int resId)
    {
        defaultLoadable = new ResLoadable(resId);
    }

    public BitmapHandler getBitmapHandler()
    {
        if (bitmapHandler == null)
        {
            bitmapHandler = new BitmapHandler(defaultLoadable);
            bitmapHandler.addProvider(newProvider());
        }
        return bitmapHandler;
    }

    public ListBitmapHandler getListBitmapHandler()
    {
        if (listBitmapHandler == null)
        {
            listBitmapHandler = new ListBitmapHandler(defaultLoadable);
            listBitmapHandler.addProvider(newProvider());
        }
        return listBitmapHandler;
    }

    private LocalLoadableProvider newProvider()
    {
        return context instanceof AViewController
                ? new LocalLoadableProvider(context, ((AViewController) context).getSharedBitmapsCache())
                : new LocalLoadableProvider();
    }
}

package com.pelnenix.bearing.client.util.resource.handler;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Bitmap handler for list rows: a row shows the default image at once while its own image loads,
 * so a recycled row never shows the image of the row it showed before.
 */
public class ListBitmapHandler extends BitmapHandler
{
    public ListBitmapHandler(ILoadable defaultLoadable)
    {
        super(defaultLoadable);
    }

    @Override
    protected boolean showsDefaultWhileLoading()
    {
        return true;
    }
}

package com.pelnenix.bearing.client.global.controller.list.binder;

import android.view.View;

import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * Binds the image of a list item into the LoadableImageView with the given id of its row.
 * Subclasses say which loadable an item has.
 */
public abstract class ImageBinder
{
    private final int viewId;

    public ImageBinder(int viewId)
    {
        this.viewId = viewId;
    }

    public int getViewId()
    {
        return viewId;
    }

    /**
     * @return the item's image, or null when it has none
     */
    public abstract ILoadable getLoadable(Object item);

    public void bind(View row, Object item, ILoadableHandler handler)
    {
        View view = row.findViewById(viewId);
        if (view instanceof LoadableImageView)
        {
            LoadableImageView imageView = (LoadableImageView) view;
            imageView.setBitmapHandler(handler);
            imageView.setLoadable(getLoadable(item));
        }
    }
}

package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Resources that carry the event's theme: the theme may replace drawable resources with images
 * (downloaded once into the event's assets).
 */
public interface IThemedResources
{
    /**
     * The theme's image for a drawable resource, or the resource itself (ResLoadable) when the
     * theme has none.
     */
    ILoadable getLoadable(int resId);

    /**
     * The loadable's drawable when it is on the device, else null; with a view, a missing image is
     * downloaded and the view (IThemeable) refreshed once it is there.
     */
    Drawable getDrawable(ILoadable loadable, View view);

    /**
     * The themed drawable of the resource; while the theme's image is still downloading, the
     * resource's own drawable (the view is refreshed when the image is there).
     */
    Drawable getDrawable(int resId, View view);

    /**
     * The drawables of the loadables (null slots stay null) combined by the processor.
     */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);
}

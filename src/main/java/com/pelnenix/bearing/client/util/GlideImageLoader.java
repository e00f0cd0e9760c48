package com.pelnenix.bearing.client.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a remote image into an ImageView with Glide (cached, scaled to the view).
 */
public final class GlideImageLoader
{
    private GlideImageLoader()
    {
    }

    public static void loadImage(ImageView view, String url)
    {
        Glide.with(view.getContext()).load(url).fitCenter().into(view);
    }

    /**
     * The error drawable shows when the image cannot be had.
     */
    public static void loadImage(ImageView view, String url, int errorResId)
    {
        Glide.with(view.getContext()).load(url).error(errorResId).fitCenter().into(view);
    }
}

/*
 * Names an app drawable by resource id. It has no file or URL and so is never downloaded, and 0
 * means no image.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A drawable resource of the app.
 */
public class ResLoadable implements ILoadable
{
    private final int resId;
    private final boolean tintable;
    private int tintColor;

    public ResLoadable(int resId)
    {
        this(resId, false);
    }

    public ResLoadable(int resId, boolean tintable)
    {
        this.resId = resId;
        this.tintable = tintable;
    }

    public int getResId()
    {
        return resId;
    }

    @Override
    public String getAssetPath()
    {
        return null;
    }

    @Override
    public String getAssetUrl()
    {
        return null;
    }

    @Override
    public boolean exists()
    {
        // Id 0 counts as missing; any other id is taken as present.
        return resId != 0;
    }

    @Override
    public String getCacheKey()
    {
        // The key depends only on the id, so tint settings share one cached bitmap.
        return "res:" + resId;
    }

    @Override
    public void didFinishLoad(boolean success)
    {
    }

    @Override
    public boolean isTintable()
    {
        return tintable;
    }

    @Override
    public int getThemedTintColor()
    {
        return tintColor;
    }

    @Override
    public void setThemedTintColor(int color)
    {
        tintColor = color;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality and hash use resId alone; tintable and the tint color are ignored, so
        // ResLoadable(5) equals ResLoadable(5, true).
        return o instanceof ResLoadable && ((ResLoadable) o).resId == resId;
    }

    @Override
    public int hashCode()
    {
        return resId;
    }

    @Override
    public String toString()
    {
        return "ResLoadable{" + resId + "}";
    }
}

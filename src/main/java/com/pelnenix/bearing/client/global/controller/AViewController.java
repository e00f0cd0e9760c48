package com.pelnenix.bearing.client.global.controller;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Base of the app's screens that host themed content: it gives its fragments the action bar colours
 * of the current theme and a bitmap cache shared by all screens.
 */
public abstract class AViewController extends BaseToolbarActivity
{
    private static LruCache<String, Bitmap> sharedBitmapsCache;

    public int getActionBarBackgroundColor()
    {
        return getResources().getColor(R.color.nav_bar_background);
    }

    public int getActionBarTitleColor()
    {
        return getResources().getColor(R.color.nav_bar_text);
    }

    /**
     * In-memory bitmap cache of all screens, sized to an eighth of the heap.
     */
    public LruCache<String, Bitmap> getSharedBitmapsCache()
    {
        synchronized (AViewController.class)
        {
            if (sharedBitmapsCache == null)
            {
                int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
                sharedBitmapsCache = new LruCache<String, Bitmap>(maxKb)
                {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap)
                    {
                        return bitmap.getByteCount() / 1024 + 1;
                    }
                };
            }
            return sharedBitmapsCache;
        }
    }
}

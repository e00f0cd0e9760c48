package com.pelnenix.bearing.client.global.controller;

import android.content.Intent;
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

    /**
     * FragmentActivity keeps the upper 16 bits of request codes for its fragments and refuses
     * others; a code that uses them (another app's protocol, such as the barcode scanner's) is
     * started for this activity directly, and its result comes to onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if ((requestCode & 0xffff0000) != 0)
        {
            startActivityFromChild(this, intent, requestCode);
        }
        else
        {
            super.startActivityForResult(intent, requestCode);
        }
    }
}

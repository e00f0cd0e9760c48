package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.File;

/**
 * Gives the bitmaps of loadables that need no download: drawable resources and files already in
 * the asset folders. Decoded bitmaps are kept in the given memory cache, if any. Decoding runs on
 * the calling thread.
 */
public class LocalLoadableProvider
{
    private static final String TAG = LocalLoadableProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Largest side in pixels of a decoded icon, and of any other decoded image.
     */
    private static final int ICON_MAX_SIZE = 256;
    private static final int IMAGE_MAX_SIZE = 2048;

    private final Context context;
    private final LruCache<String, Bitmap> cache;

    public LocalLoadableProvider()
    {
        this(ApplicationDelegate.getContext(), null);
    }

    public LocalLoadableProvider(Context context, LruCache<String, Bitmap> cache)
    {
        this.context = context;
        this.cache = cache;
    }

    /**
     * @return the bitmap from the memory cache, or null
     */
    public Bitmap cachedBitmap(ILoadable loadable)
    {
        return cache == null || loadable == null ? null : cache.get(loadable.getCacheKey());
    }

    /**
     * @return the decoded bitmap, or null when the loadable is not available locally
     */
    public Bitmap bitmapFromLoadable(ILoadable loadable, boolean useCache)
    {
        if (loadable == null)
            return null;
        if (useCache)
        {
            Bitmap cached = cachedBitmap(loadable);
            if (cached != null)
                return cached;
        }
        Bitmap bitmap = decode(loadable);
        if (bitmap != null && useCache && cache != null)
            cache.put(loadable.getCacheKey(), bitmap);
        if (DEBUG) CCLogger.log(TAG, "bitmapFromLoadable", loadable + " -> " + bitmap);
        return bitmap;
    }

    /**
     * Drops the loadable's bitmap from the memory cache.
     */
    public void forget(ILoadable loadable)
    {
        if (cache != null && loadable != null)
            cache.remove(loadable.getCacheKey());
    }

    private Bitmap decode(ILoadable loadable)
    {
        if (loadable instanceof ResLoadable)
            return decodeResource(((ResLoadable) loadable).getResId());

        String path = loadable.getAssetPath();
        if (path == null || !new File(path).isFile())
            return null;

        int maxSize = loadable instanceof SizedLoadable ? ((SizedLoadable) loadable).getMaxSize()
                : loadable instanceof ListLoadable && !((ListLoadable) loadable).isIcon() ? IMAGE_MAX_SIZE : ICON_MAX_SIZE;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize)
            sampleSize *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            CCLogger.warn(TAG, "decode", "not an image: " + path);
        return bitmap;
    }

    private Bitmap decodeResource(int resId)
    {
        if (resId == 0)
            return null;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null)
            return bitmap;

        // Not a bitmap resource (e.g. a shape): draw it at its own size, or 48dp.
        Drawable drawable = context.getResources().getDrawable(resId);
        if (drawable == null)
            return null;
        int fallback = Math.round(48 * context.getResources().getDisplayMetrics().density);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}

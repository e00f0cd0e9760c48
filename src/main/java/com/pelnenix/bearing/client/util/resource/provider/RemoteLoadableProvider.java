/*
 * Gives a bitmap for a loadable, downloading it first when the local lookup finds nothing. The
 * download runs through ImageDownloader on the main thread, while the calling worker thread waits
 * on a latch for the listener. After the wait the image is decoded again from its asset path. On
 * the main thread, or when the loadable lacks a URL or path, only the local result is returned.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * LocalLoadableProvider that also fetches images that are not on the device yet: the file is
 * downloaded to the loadable's asset path through the app's ImageDownloader, then decoded. The
 * download blocks the calling (worker) thread; on the main thread only local images are given.
 */
public class RemoteLoadableProvider extends LocalLoadableProvider
{
    private static final String TAG = RemoteLoadableProvider.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    private static final long DOWNLOAD_TIMEOUT_SECONDS = 30;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public RemoteLoadableProvider(Context context)
    {
        // The shared bitmap cache is taken only from an AViewController context; any other context
        // gives the parent a null cache.
        super(context, context instanceof AViewController ? ((AViewController) context).getSharedBitmapsCache() : null);
    }

    @Override
    public Bitmap bitmapFromLoadable(final ILoadable loadable, boolean useCache)
    {
        // The local path is tried first, so the network is touched only when decoding the stored
        // file gives nothing.
        Bitmap bitmap = super.bitmapFromLoadable(loadable, useCache);
        // The main-thread check must come before the wait. The download is posted to the main
        // looper, so waiting on that thread would block the runnable below until the timeout
        // expired.
        if (bitmap != null || loadable == null || loadable.getAssetUrl() == null || loadable.getAssetPath() == null
                || Looper.myLooper() == Looper.getMainLooper())
            return bitmap;

        // One count: the listener's single callback releases the waiting thread.
        final CountDownLatch done = new CountDownLatch(1);
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                ImageDownloader.getInstance().download(loadable, null, new ImageDownloader.Listener()
                {
                    @Override
                    public void onImageLoaded(ILoadable loaded, Bitmap result)
                    {
                        done.countDown();
                    }
                });
            }
        });
        try
        {
            // A timeout only logs a warning. The code still goes on to the local decode, which
            // returns whatever file is on disk by then, possibly null.
            if (!done.await(DOWNLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                CCLogger.warn(TAG, "bitmapFromLoadable", "download timed out: " + loadable.getAssetUrl());
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored for callers up the stack, and null is returned
            // without a second decode.
            Thread.currentThread().interrupt();
            return null;
        }
        if (DEBUG) CCLogger.log(TAG, "bitmapFromLoadable", "downloaded " + loadable.getAssetUrl());
        // The downloader writes to the loadable's asset path, so the parent's local decode now
        // reads the downloaded file.
        return super.bitmapFromLoadable(loadable, useCache);
    }
}

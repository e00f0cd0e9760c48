/*
 * Gives views the bitmaps of loadables, trying the providers' memory caches first, then a decode
 * on a shared worker pool, then an HTTP download into the loadable's asset path, and the default
 * loadable when none of these yields a bitmap. load serves cache hits at once on the calling
 * thread; other loads become worker tasks, or are held in pausedWork while paused until
 * setPaused(false) submits them. A download is started on the main thread, and its result is saved
 * and decoded back on a worker. Every later result reaches the callback through post on the main
 * thread, and post drops it once close() has set closed.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads loadables for views. A bitmap in a provider's memory cache is given at once; otherwise the
 * providers decode it on a worker thread. A loadable no provider has, but with a URL, is downloaded
 * into its asset path first. When nothing can be had the default loadable is shown.
 * After close() the handler loads nothing more.
 */
public class BitmapHandler implements ILoadableHandler, Closeable
{
    private static final String TAG = BitmapHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Main-looper handler shared by all instances; post and download use it to reach the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Two daemon threads shared by every handler. They are static, so close() on one handler never
     * stops them.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "BitmapHandler");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * May be null, in which case the default is delivered as a null bitmap.
     */
    private final ILoadable defaultLoadable;
    /**
     * Copy-on-write, so worker threads can iterate it while addProvider adds to it.
     */
    private final List<LocalLoadableProvider> providers = new CopyOnWriteArrayList<LocalLoadableProvider>();
    /**
     * Held loads in arrival order; only load and setPaused touch it.
     */
    private final List<Runnable> pausedWork = new ArrayList<Runnable>();
    /**
     * Lazily made fallback used only while no provider has been added.
     */
    private LocalLoadableProvider plainProvider;
    /**
     * Volatile because close, load and the deliveries in post may run on different threads.
     */
    private volatile boolean closed;
    private boolean paused;

    public BitmapHandler(ILoadable defaultLoadable)
    {
        this.defaultLoadable = defaultLoadable;
    }

    public void addProvider(LocalLoadableProvider provider)
    {
        providers.add(provider);
    }

    /**
     * Whether the default image is shown while a load is pending.
     */
    protected boolean showsDefaultWhileLoading()
    {
        // ListBitmapHandler overrides this to return true.
        return false;
    }

    @Override
    public void load(final ILoadable loadable, final Callback callback)
    {
        // A null callback or a closed handler makes the call a no-op with no delivery.
        if (closed || callback == null)
            return;
        if (loadable == null)
        {
            // A null loadable gets the default, decoded on the calling thread.
            deliverDefault(null, callback);
            return;
        }
        Bitmap cached = cachedBitmap(loadable);
        if (cached != null)
        {
            // Cache hits go straight to the callback on the calling thread, with no worker task
            // and no placeholder.
            callback.didLoad(loadable, cached, false);
            return;
        }
        // The placeholder is a SizedLoadable's own progress image when it has one, otherwise the
        // handler default. For a ResLoadable it is always the default.
        ILoadable pending = loadable instanceof SizedLoadable && ((SizedLoadable) loadable).getProgress() != null
                ? ((SizedLoadable) loadable).getProgress() : defaultLoadable;
        if (showsDefaultWhileLoading() && pending != null)
        {
            // The placeholder is decoded on the calling thread and handed over directly, before
            // the real work is queued, so it always arrives ahead of the real image.
            Bitmap defaultBitmap = decode(pending);
            if (defaultBitmap != null)
                callback.didLoad(loadable, defaultBitmap, true);
        }
        Runnable work = new Runnable()
        {
            @Override
            public void run()
            {
                Bitmap bitmap = decode(loadable);
                // A local decode wins. Otherwise a download runs only when the URL is non-empty,
                // the path is known and the file is absent. So a file that exists but fails to
                // decode gets the default and is not fetched again.
                if (bitmap != null)
                    post(loadable, bitmap, false, callback);
                else if (loadable.getAssetUrl() != null && !loadable.getAssetUrl().isEmpty() && loadable.getAssetPath() != null && !loadable.exists())
                    download(loadable, callback);
                else
                    deliverDefault(loadable, callback);
            }
        };
        // Only work that needs decoding or downloading is held, because cache hits and
        // placeholders were already delivered above.
        if (paused)
            pausedWork.add(work);
        else
            WORKER.execute(work);
    }

    /**
     * While paused (e.g. during a list fling) loads that need decoding or downloading wait; they
     * start when the handler is resumed. Call on the main thread.
     */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        if (!paused)
        {
            // Resumed tasks are submitted in order, but with two threads they may finish in any
            // order.
            for (Runnable work : pausedWork)
                WORKER.execute(work);
            pausedWork.clear();
        }
    }

    /**
     * Drops the loadable from the memory caches and deletes its downloaded file, so the next load
     * fetches it again.
     */
    public void forget(ILoadable loadable)
    {
        if (loadable == null)
            return;
        // Clears the entry from every provider's cache, or from the fallback provider's cache when
        // none was added.
        for (LocalLoadableProvider provider : getProviders())
            provider.forget(loadable);
        // Only files that came from a URL are deleted, so resource images and URL-less local files
        // stay. The delete result is ignored.
        if (loadable.getAssetPath() != null && loadable.getAssetUrl() != null)
            new File(loadable.getAssetPath()).delete();
    }

    @Override
    public void close() throws IOException
    {
        // Sets only the flag: running decodes and downloads go on, but post drops their results.
        closed = true;
    }

    /**
     * Synchronized because main and worker threads both call it, and plainProvider is created
     * lazily here.
     */
    private synchronized List<LocalLoadableProvider> getProviders()
    {
        if (!providers.isEmpty())
            return providers;
        if (plainProvider == null)
            plainProvider = new LocalLoadableProvider();
        return Collections.singletonList(plainProvider);
    }

    /**
     * Returns the first cache hit in provider order, or null.
     */
    private Bitmap cachedBitmap(ILoadable loadable)
    {
        if (loadable == null)
            return null;
        for (LocalLoadableProvider provider : getProviders())
        {
            Bitmap bitmap = provider.cachedBitmap(loadable);
            if (bitmap != null)
                return bitmap;
        }
        return null;
    }

    private Bitmap decode(ILoadable loadable)
    {
        for (LocalLoadableProvider provider : getProviders())
        {
            try
            {
                // useCache is true, so a successful decode is also stored in that provider's
                // cache, and the next load becomes a cache hit.
                Bitmap bitmap = provider.bitmapFromLoadable(loadable, true);
                if (bitmap != null)
                    return bitmap;
            }
            catch (RuntimeException | OutOfMemoryError e)
            {
                // A failing or out-of-memory provider is logged and skipped, and the next provider
                // is tried.
                CCLogger.warn(TAG, "decode", "failed for " + loadable + ": " + e);
            }
        }
        return null;
    }

    private void download(final ILoadable loadable, final Callback callback)
    {
        final String path = loadable.getAssetPath();
        if (DEBUG) CCLogger.log(TAG, "download", loadable.getAssetUrl() + " -> " + path);
        // This runs on a worker, so the request itself is started from the main thread.
        MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                CompassHttpClient.getInstance().getFileAsync(loadable.getAssetUrl(), null, new HttpClientResultCallback()
                {
                    @Override
                    public void didStartRequest()
                    {
                    }

                    @Override
                    public void didFinishRequest(int code, HttpHeaders headers, final Object response)
                    {
                        // Saving and decoding touch the disk, so they are moved off the thread
                        // that delivers the response.
                        WORKER.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Success means the response is a byte array and saveDataToFile
                                // returns non-null. Any other response, whatever its code, counts
                                // as failure.
                                boolean saved = response instanceof byte[]
                                        && FilesystemUtil.saveDataToFile((byte[]) response, path) != null;
                                // The loadable learns the outcome before the decode, even when the
                                // decode then fails.
                                loadable.didFinishLoad(saved);
                                Bitmap bitmap = saved ? decode(loadable) : null;
                                if (bitmap != null)
                                    post(loadable, bitmap, false, callback);
                                else
                                    deliverDefault(loadable, callback);
                            }
                        });
                    }

                    @Override
                    public void didFinishWithError(HubError error)
                    {
                        CCLogger.warn(TAG, "download", "failed: " + loadable.getAssetUrl() + " " + error);
                        // Decoding the default may touch the disk, so it runs on a worker.
                        loadable.didFinishLoad(false);
                        WORKER.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                deliverDefault(loadable, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Gives the default bitmap (decoded on the calling thread) for the loadable.
     */
    private void deliverDefault(ILoadable loadable, Callback callback)
    {
        // Decoded on whichever thread calls this: a worker, or the caller of load for a null
        // loadable.
        Bitmap bitmap = defaultLoadable == null ? null : decode(defaultLoadable);
        post(loadable, bitmap, true, callback);
    }

    /**
     * The single delivery point for deferred results, so every callback here runs on the main
     * thread.
     */
    private void post(final ILoadable loadable, final Bitmap bitmap, final boolean isDefault, final Callback callback)
    {
        Runnable delivery = new Runnable()
        {
            @Override
            public void run()
            {
                // Checked when delivery runs, not when it is queued, so a close() in between still
                // drops the result.
                if (!closed)
                    callback.didLoad(loadable, bitmap, isDefault);
            }
        };
        // Runs inline when already on the main thread, so the main-thread calls in load deliver at
        // once.
        if (Looper.myLooper() == Looper.getMainLooper())
            delivery.run();
        else
            MAIN.post(delivery);
    }
}

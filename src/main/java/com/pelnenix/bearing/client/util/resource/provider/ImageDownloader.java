/*
 * Keeps one shared ImageRequestConsumer on its own handler thread and merges requests for equal
 * loadables. The first download call for a loadable queues a message, and later calls only add
 * listeners. Replies come back on the main looper, where each ends its loadable: the loadable
 * learns whether a bitmap arrived, and every waiting listener gets the bitmap or null. The waiting
 * map is unsynchronized and is touched only by download and that main-looper handler, so download
 * must run on the main thread.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one ImageRequestConsumer (on its own thread): downloads loadables into their asset
 * paths and tells the listeners on the main thread. A loadable asked for again while it downloads
 * is fetched once.
 */
public final class ImageDownloader
{
    private static final String TAG = ImageDownloader.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    /**
     * Told on the main thread; bitmap is null when the download or decoding failed.
     */
    public interface Listener
    {
        void onImageLoaded(ILoadable loadable, Bitmap bitmap);
    }

    /**
     * Created on the first getInstance call, along with its thread, which is never stopped.
     */
    private static ImageDownloader instance;

    private final ImageRequestConsumer consumer;
    /**
     * Keyed by loadable equality, so equal loadables built separately share one download.
     */
    private final Map<ILoadable, List<Listener>> waiting = new HashMap<ILoadable, List<Listener>>();

    private ImageDownloader()
    {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        consumer = new ImageRequestConsumer(thread.getLooper());
        // Replies are handled on the main looper, which keeps waiting single-threaded.
        consumer.setCallbackHandler(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.obj instanceof ResultMessage)
                {
                    ResultMessage result = (ResultMessage) msg.obj;
                    finished(result.request.getLoadable(), result.bitmap);
                }
                else if (msg.obj instanceof RequestStatus)
                {
                    // A status message ends the loadable with a null bitmap.
                    finished(((RequestStatus) msg.obj).request.getLoadable(), null);
                }
            }
        });
    }

    public static synchronized ImageDownloader getInstance()
    {
        if (instance == null)
        {
            instance = new ImageDownloader();
        }
        return instance;
    }

    /**
     * Main thread only.
     */
    public void download(ILoadable loadable, IDrawableProcessor processor, Listener listener)
    {
        // A second call for an equal loadable before it finishes only adds a listener; both
        // listeners then get the same result.
        List<Listener> listeners = waiting.get(loadable);
        if (listeners == null)
        {
            listeners = new ArrayList<Listener>();
            waiting.put(loadable, listeners);
            // Sets inflateBitmap to true, and passes the processor through.
            consumer.sendMessage(consumer.obtainMessage(0, new ImageMessage(loadable, processor, true)));
        }
        listeners.add(listener);
    }

    private void finished(ILoadable loadable, Bitmap bitmap)
    {
        if (DEBUG) CCLogger.log(TAG, "finished", loadable + " -> " + bitmap);
        loadable.didFinishLoad(bitmap != null);
        // The entry is removed, so the next download of this loadable starts a new request.
        List<Listener> listeners = waiting.remove(loadable);
        if (listeners != null)
        {
            for (Listener listener : listeners)
            {
                listener.onImageLoaded(loadable, bitmap);
            }
        }
    }
}

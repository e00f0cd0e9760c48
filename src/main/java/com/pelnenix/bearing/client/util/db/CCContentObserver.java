package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

/**
 * Registers the content observer of its owner (a screen) for content URIs, and takes it off all of
 * them again.
 */
public class CCContentObserver
{
    /**
     * The owner: its observer and the context whose content resolver it is registered with.
     */
    public interface ContentObserverWrapper
    {
        ContentObserver getContentObserver();

        Context getContext();
    }

    private final ContentObserverWrapper wrapper;
    private ContentObserver registered;

    public CCContentObserver(ContentObserverWrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    /**
     * Registers the owner's observer for the URI (and its descendants when asked). Does nothing
     * while the owner has no observer or no context.
     */
    public void registerSelf(Uri uri, boolean notifyForDescendants)
    {
        ContentObserver observer = wrapper.getContentObserver();
        Context context = wrapper.getContext();
        if (observer != null && context != null)
        {
            context.getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
            registered = observer;
        }
    }

    /**
     * Takes the registered observer off every URI.
     */
    public void unregisterSelf()
    {
        Context context = wrapper.getContext();
        if (registered != null && context != null)
        {
            context.getContentResolver().unregisterContentObserver(registered);
        }
        registered = null;
    }
}

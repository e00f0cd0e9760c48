package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Runs the loader of one list for a screen (its FTSCallback): starts it under the handler's loader
 * id, takes over a loader still running on the handler's model, and hands the result to the screen.
 * Subclasses build the loader and say which loader they can take over, and may parcel their
 * parameters.
 */
public abstract class BaseLoaderHandler implements LoaderManager.LoaderCallbacks<Object>, Parcelable
{
    private Context context;
    private FTSCallback callback;

    protected BaseLoaderHandler(Context context, FTSCallback callback)
    {
        this.context = context == null ? null : context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * For subclasses read from a Parcel: they have neither context nor screen.
     */
    protected BaseLoaderHandler(Parcel in)
    {
    }

    public Context getContext()
    {
        return context;
    }

    public abstract int getLoaderID();

    /**
     * @return true when the handler takes over the existing loader and its model
     */
    public abstract boolean restoreLoader(BaseModelLoader loader);

    /**
     * Starts the handler's loader: an existing loader the handler can take over keeps running (its
     * result is delivered again), any other one is restarted with the handler's model.
     */
    public void startLoader(LoaderManager loaderManager)
    {
        Loader<Object> existing = loaderManager.getLoader(getLoaderID());
        if (existing instanceof BaseModelLoader && restoreLoader((BaseModelLoader) existing))
            loaderManager.initLoader(getLoaderID(), null, this);
        else
            loaderManager.restartLoader(getLoaderID(), null, this);
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object result)
    {
        if (callback != null)
            callback.onLoadFinished(this, result);
    }

    @Override
    public void onLoaderReset(Loader<Object> loader)
    {
    }
}

package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader whose result is a list model. A loader handler asks it whether it still works on the
 * handler's model (isUsingModel) to take it over after a configuration change.
 */
public abstract class BaseModelLoader<T> extends AsyncTaskLoader<T>
{
    public BaseModelLoader(Context context)
    {
        super(context);
    }

    public abstract boolean isUsingModel(Object model);
}

package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

/**
 * Loads the first page of a paging CursorModel in the background and hands the model itself over
 * as the result. Later pages are loaded by the list (PagedListAdapter).
 */
public class PagedListLoader extends BaseModelLoader<CursorModel<?>>
{
    private final CursorModel<?> model;

    public PagedListLoader(Context context, CursorModel<?> model)
    {
        super(context);
        this.model = model;
    }

    public CursorModel<?> getPagingModel()
    {
        return model;
    }

    @Override
    public boolean isUsingModel(Object model)
    {
        return model != null && model == this.model;
    }

    @Override
    protected void onStartLoading()
    {
        if (model == null)
            return;
        if (model.isLoaded() && !takeContentChanged())
            deliverResult(model);
        else
            forceLoad();
    }

    @Override
    public CursorModel<?> loadInBackground()
    {
        model.loadWithMore(false);
        return model;
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }
}

/*
 * Keeps one model and one fragment delegate. setModel moves the adapter's listener registration
 * from the old model to the new one and refreshes the list. After that, the model's callbacks
 * refresh the list. Only a finished or failed load can report an empty model to the delegate; a
 * cancelled load or a change only refreshes the list.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

/**
 * List adapter over an IModel. It listens to its model, refreshes the list when a load ends or the
 * data changes, and tells its fragment delegate when a load left the model empty. Subclasses build
 * the rows in getView.
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IModelDelegate
{
    private IModel model;
    private ABaseListViewFragment delegate;

    public void setModel(IModel model)
    {
        // Detaching from the old model stops its callbacks from refreshing this adapter after the
        // switch.
        if (this.model != null && this.model != model)
            this.model.removeDelegate(this);
        this.model = model;
        if (model != null)
            model.addDelegate(this);
        notifyDataSetChanged();
    }

    @Override
    public IModel getModel()
    {
        return model;
    }

    public void setDelegate(ABaseListViewFragment delegate)
    {
        this.delegate = delegate;
    }

    public ABaseListViewFragment getDelegate()
    {
        return delegate;
    }

    @Override
    public int getCount()
    {
        // No model means an empty list rather than an error.
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so they are not stable across data changes.
        return position;
    }

    @Override
    public void modelDidStartLoad(IModel model)
    {
    }

    @Override
    public void modelDidFinishLoad(IModel model)
    {
        loadEnded(model);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error)
    {
        loadEnded(model);
    }

    @Override
    public void modelDidCancelLoad(IModel model)
    {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel model)
    {
        notifyDataSetChanged();
    }

    /**
     * Finish and failure share this path, so an empty result after either makes the delegate show
     * its no-data state.
     */
    private void loadEnded(IModel model)
    {
        notifyDataSetChanged();
        if (delegate != null && model != null && model.isEmpty())
            delegate.setNoDataResourceForModel(model);
    }
}

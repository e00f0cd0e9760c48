/*
 * Wraps a row adapter: it forwards every row to the wrapped adapter and adds at most one loading
 * row after them. Whether that row exists depends only on the model's isLoading at count time. The
 * model is taken from the latest delegate callback, or from the wrapped adapter until a callback
 * arrives. Drawing the wrapped adapter's last row is what triggers the next page. Changes in the
 * wrapped adapter are passed on through a data set observer.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

/**
 * Wraps a row adapter for a model that loads in pages. While the model loads, one loading row is
 * shown after the rows; showing the last row of a model that has more starts loading the next page.
 * Add it as a delegate of the model.
 */
public class EndlessDataSourceAdapter extends BaseAdapter implements IModelDelegate
{
    /**
     * Shared by all instances; posts run on the UI thread after the current layout pass.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final ListAdapter wrapped;
    private final int loadingLayoutId;
    /**
     * Null until the first delegate callback; getModel covers that gap.
     */
    private IModel model;

    public EndlessDataSourceAdapter(Context context, ListAdapter wrapped, int loadingLayoutId)
    {
        this.context = context;
        this.wrapped = wrapped;
        this.loadingLayoutId = loadingLayoutId;
        wrapped.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated()
            {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public IModel getModel()
    {
        // Until a callback stores a model, the wrapped adapter's own model is used if it is an
        // IModelDelegate.
        if (model == null && wrapped instanceof IModelDelegate)
            return ((IModelDelegate) wrapped).getModel();
        return model;
    }

    private boolean showsLoadingRow()
    {
        IModel m = getModel();
        return m != null && m.isLoading();
    }

    private boolean isLoadingRow(int position)
    {
        // Any position at or past the wrapped count is the loading row, e.g. with 20 rows position
        // 20.
        return position >= wrapped.getCount();
    }

    @Override
    public int getCount()
    {
        // The extra row exists only while the model reports loading, so each load start and end
        // must refresh the list.
        return wrapped.getCount() + (showsLoadingRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position)
    {
        return isLoadingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        // -1 marks the loading row, which has no item.
        return isLoadingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The loading row takes the next free type number, e.g. 2 when the wrapped adapter uses 0
        // and 1, so it is recycled only into loading rows.
        return isLoadingRow(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // False because the loading row is never clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return !isLoadingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (isLoadingRow(position))
            return convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(loadingLayoutId, parent, false);

        final IModel m = getModel();
        // Only the wrapped adapter's last row triggers paging, e.g. position 19 of 20, and only if
        // the model has more and is idle.
        if (position == wrapped.getCount() - 1 && m != null && m.hasMore() && !m.isLoading())
        {
            // Posted, so the load does not change the adapter in the middle of a layout pass.
            MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again when the runnable runs, as the model may have started or
                    // finished loading since it was posted.
                    if (m.hasMore() && !m.isLoading())
                        m.loadWithMore(true);
                }
            });
        }
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public void modelDidStartLoad(IModel model)
    {
        // Each callback stores the model and refreshes, so the count adds or drops the loading
        // row.
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFinishLoad(IModel model)
    {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error)
    {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public void modelDidCancelLoad(IModel model)
    {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel model)
    {
        this.model = model;
        notifyDataSetChanged();
    }
}

/*
 * Forwards count, items, ids and non-header rows to the wrapped adapter and draws only the header
 * rows itself. A position is a header when the sectioned model gives a header string for it.
 * setSectionedModel also hands the model to a wrapped ADataSourceAdapter, so both adapters read
 * the same items. Refreshes either go straight to this adapter's observers or, with
 * setNotifyDataSetChanged, are routed through the wrapped adapter and come back through the
 * observer registered in the constructor.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;

/**
 * Wraps a row adapter and draws the section headers of an ISectionedModel. Headers are items of the
 * model, so positions are the same in both adapters; a header row is built from the header layout,
 * every other row by the wrapped adapter.
 */
public class SectionedListDataSourceAdapter extends BaseAdapter implements IModelDelegate
{
    private final Context context;
    private final ListAdapter wrapped;
    private final int headerLayoutId;
    private final int headerTitleViewId;
    private ISectionedModel model;
    /**
     * Off by default; see setNotifyDataSetChanged.
     */
    private boolean notifyWrapped;

    public SectionedListDataSourceAdapter(Context context, ListAdapter wrapped, ISectionedModel model,
                                          int headerLayoutId, int headerTitleViewId)
    {
        this.context = context;
        this.wrapped = wrapped;
        this.headerLayoutId = headerLayoutId;
        this.headerTitleViewId = headerTitleViewId;
        wrapped.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                // Calls the base method, not the override: with notifyWrapped set, the override
                // would notify the wrapped adapter again and loop forever.
                SectionedListDataSourceAdapter.super.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated()
            {
                notifyDataSetInvalidated();
            }
        });
        if (model != null)
            setSectionedModel(model);
    }

    public ListAdapter getWrappedAdapter()
    {
        return wrapped;
    }

    public ISectionedModel getSectionedModel()
    {
        return model;
    }

    public void setSectionedModel(ISectionedModel model)
    {
        if (this.model != null && this.model != model)
            this.model.removeDelegate(this);
        this.model = model;
        if (model != null)
            model.addDelegate(this);
        // Only an ADataSourceAdapter gets the model; other wrapped adapters must be fed
        // separately.
        if (wrapped instanceof ADataSourceAdapter)
            ((ADataSourceAdapter) wrapped).setModel(model);
        notifyDataSetChanged();
    }

    /**
     * When set, notifyDataSetChanged also refreshes the wrapped adapter.
     */
    public void setNotifyDataSetChanged(boolean notifyWrapped)
    {
        this.notifyWrapped = notifyWrapped;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // With the flag set, the refresh reaches this adapter's observers only through the wrapped
        // adapter's observer.
        if (notifyWrapped && wrapped instanceof BaseAdapter)
            ((BaseAdapter) wrapped).notifyDataSetChanged();
        else
            super.notifyDataSetChanged();
    }

    protected String getHeader(int position)
    {
        // Positions past the model's count are never headers, e.g. an extra row the wrapped
        // adapter adds after the model's items.
        return model == null || position >= model.getCount() ? null : model.getHeaderStringForPosition(position);
    }

    @Override
    public int getCount()
    {
        return wrapped.getCount();
    }

    @Override
    public Object getItem(int position)
    {
        return wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position)
    {
        return wrapped.getItemId(position);
    }

    @Override
    public int getViewTypeCount()
    {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Headers take the next free type number after the wrapped adapter's types, so they
        // recycle only into header rows.
        return getHeader(position) != null ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Headers are never clickable, which is why areAllItemsEnabled is false.
        return getHeader(position) == null && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String header = getHeader(position);
        if (header == null)
            return wrapped.getView(position, convertView, parent);

        // A recycled view here is always a header, since ListView reuses views by type.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
        TextView title = (TextView) view.findViewById(headerTitleViewId);
        if (title != null)
            title.setText(header);
        return view;
    }

    @Override
    public IModel getModel()
    {
        return model;
    }

    /**
     * A load start needs no refresh; the other callbacks refresh, which honours the notifyWrapped
     * setting.
     */
    @Override
    public void modelDidStartLoad(IModel model)
    {
    }

    @Override
    public void modelDidFinishLoad(IModel model)
    {
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error)
    {
        notifyDataSetChanged();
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
}

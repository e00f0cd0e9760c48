/*
 * Abstract binder for one section of a data-bind adapter. A subclass creates the holders, binds
 * them by position within its section, and reports its row count, which the adapter uses to map
 * positions. Changes are reported through the owning adapter.
 */
package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Makes and binds the rows of one part of a RecyclerViewDataBindAdapter.
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder>
{
    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter)
    {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    public abstract void bindViewHolder(T holder, int position);

    public abstract int getItemCount();

    public RecyclerViewDataBindAdapter getDataBindAdapter()
    {
        return dataBindAdapter;
    }

    public final void notifyBinderDataSetChanged()
    {
        // Delegated to the owning adapter; RecyclerViewListBindAdapter answers by rebinding the
        // whole list, not just this section.
        dataBindAdapter.notifyBinderDataSetChanged(this);
    }
}

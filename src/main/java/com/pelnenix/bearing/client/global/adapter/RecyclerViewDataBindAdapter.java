package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * RecyclerView adapter whose rows are made by data binders: each view type belongs to one binder,
 * and each adapter position maps to a position inside its binder.
 */
public abstract class RecyclerViewDataBindAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    @Override
    public abstract int getItemCount();

    @Override
    public abstract int getItemViewType(int position);

    public abstract <T extends RecyclerViewDataBinder> T getDataBinder(int viewType);

    /**
     * @return the adapter position of the given position inside the binder
     */
    public abstract int getPosition(RecyclerViewDataBinder binder, int binderPosition);

    /**
     * @return the position inside its binder of the given adapter position
     */
    public abstract int getBinderPosition(int position);

    public abstract void notifyBinderDataSetChanged(RecyclerViewDataBinder binder);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return getDataBinder(viewType).newViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        RecyclerViewDataBinder binder = getDataBinder(holder.getItemViewType());
        binder.bindViewHolder(holder, getBinderPosition(position));
    }
}

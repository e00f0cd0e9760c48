/*
 * Recomputes every position mapping on each call by summing binder counts in list order. Counts
 * are therefore read live, and each lookup costs time linear in the number of binders.
 */
package com.pelnenix.bearing.client.global.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Data bind adapter over a list of binders shown one after another. The view type of a row is the
 * index of its binder.
 */
public class RecyclerViewListBindAdapter extends RecyclerViewDataBindAdapter
{
    private final List<RecyclerViewDataBinder> binders = new ArrayList<RecyclerViewDataBinder>();

    /**
     * New binders are appended, so their view types continue after the existing indices; a binder
     * added twice occupies two sections.
     */
    public void addAllBinder(List<? extends RecyclerViewDataBinder> dataSet)
    {
        binders.addAll(dataSet);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        int count = 0;
        for (RecyclerViewDataBinder binder : binders)
            count += binder.getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Example with counts 3, 0, 2: positions 0–2 give type 0 and 3–4 give type 2; the empty
        // binder is never matched, and position 5 throws.
        int start = 0;
        for (int i = 0; i < binders.size(); i++)
        {
            start += binders.get(i).getItemCount();
            if (position < start)
                return i;
        }
        throw new IllegalArgumentException("no binder at position " + position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends RecyclerViewDataBinder> T getDataBinder(int viewType)
    {
        return (T) binders.get(viewType);
    }

    @Override
    public int getPosition(RecyclerViewDataBinder binder, int binderPosition)
    {
        // An unknown binder gives -1, so the loop does not run and binderPosition comes back
        // unchanged.
        int index = binders.indexOf(binder);
        int position = binderPosition;
        for (int i = 0; i < index; i++)
            position += binders.get(i).getItemCount();
        return position;
    }

    @Override
    public int getBinderPosition(int position)
    {
        // With counts 3, 0, 2, position 4 falls in the third binder, which starts at 3, so the
        // result is 1.
        int start = 0;
        for (RecyclerViewDataBinder binder : binders)
        {
            int count = binder.getItemCount();
            if (position < start + count)
                return position - start;
            start += count;
        }
        throw new IllegalArgumentException("no binder at position " + position);
    }

    @Override
    public void notifyBinderDataSetChanged(RecyclerViewDataBinder binder)
    {
        // The binder argument is ignored; every row is rebound.
        notifyDataSetChanged();
    }
}

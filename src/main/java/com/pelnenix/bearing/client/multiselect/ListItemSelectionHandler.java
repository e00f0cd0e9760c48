package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;

import java.util.Collection;

/**
 * Selection of list items that can be deleted together. deleteItemsInQueue deletes the selected
 * items, tells the callback the action was confirmed and empties the selection.
 */
public abstract class ListItemSelectionHandler<T> extends AListItemMultiSelectHandler<T>
{
    protected ListItemSelectionHandler()
    {
    }

    protected ListItemSelectionHandler(Parcel in, ClassLoader itemLoader)
    {
        super(in, itemLoader);
    }

    /**
     * Deletes the given items for good.
     */
    protected abstract void deleteItems(Collection<T> items);

    public void deleteItemsInQueue()
    {
        deleteItems(getSelectedItems());
        confirmListSelection();
        clear();
    }
}

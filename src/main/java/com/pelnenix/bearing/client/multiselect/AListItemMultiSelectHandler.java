package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the items selected in a list, in selection order, and tells a callback when the selection
 * is toggled or confirmed. Parcelable so a selection survives recreation; the callback is not kept
 * and must be set again.
 */
public abstract class AListItemMultiSelectHandler<T> implements Parcelable
{
    public interface ListSelectionCallback
    {
        void onConfirmAction(AListItemMultiSelectHandler<?> selectionHandler);

        void onToggleSelection(AListItemMultiSelectHandler<?> selectionHandler);
    }

    private final List<T> selectedItems = new ArrayList<T>();
    private ListSelectionCallback callback;

    protected AListItemMultiSelectHandler()
    {
    }

    /**
     * Reads the items written by writeToParcel; for the subclasses' CREATORs.
     */
    protected AListItemMultiSelectHandler(Parcel in, ClassLoader itemLoader)
    {
        in.readList(selectedItems, itemLoader);
    }

    public void setCallback(ListSelectionCallback callback)
    {
        this.callback = callback;
    }

    public void toggleSelection(T item)
    {
        if (!selectedItems.remove(item))
            selectedItems.add(item);
        notifyCallback();
    }

    public boolean containsItem(T item)
    {
        return selectedItems.contains(item);
    }

    public boolean isEmpty()
    {
        return selectedItems.isEmpty();
    }

    public int size()
    {
        return selectedItems.size();
    }

    public void clear()
    {
        selectedItems.clear();
    }

    public Collection<T> getSelectedItems()
    {
        return new ArrayList<T>(selectedItems);
    }

    public void notifyCallback()
    {
        if (callback != null)
            callback.onToggleSelection(this);
    }

    public void confirmListSelection()
    {
        if (callback != null)
            callback.onConfirmAction(this);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(selectedItems);
    }
}

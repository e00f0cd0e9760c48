package com.pelnenix.bearing.client.global.model.list;

/**
 * A list model: items by position, a load state and delegates told about loads.
 */
public interface IModel
{
    int getCount();

    Object getItem(int position);

    boolean isEmpty();

    boolean isLoaded();

    boolean isLoading();

    boolean hasMore();

    void loadWithMore(boolean more);

    void cancel();

    void addDelegate(IModelDelegate delegate);

    void removeDelegate(IModelDelegate delegate);
}

package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.client.global.model.list.IModel;

/**
 * Base of the app's list fragments. A subclass names its layout in specifyContentViewId and builds
 * its adapter in setupDataSource, which it starts through setupDataSourceWithParameters.
 */
public abstract class ABaseListViewFragment extends ListFragment
{
    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    /**
     * @return the layout of the fragment (holding @android:id/list), or -1 for the default list view
     */
    protected int specifyContentViewId()
    {
        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int layoutId = specifyContentViewId();
        return layoutId > 0 ? inflater.inflate(layoutId, container, false)
                : super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * With a subclass layout (ListFragment's own switch needs its default layout) the list and its
     * empty view are hidden while not shown; shown again, the list's empty state applies.
     */
    @Override
    public void setListShown(boolean shown)
    {
        if (specifyContentViewId() <= 0)
        {
            super.setListShown(shown);
            return;
        }
        ListView list = getListView();
        View empty = list.getEmptyView();
        list.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown)
        {
            list.setEmptyView(empty);
        }
        else if (empty != null)
        {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        setupFastScroll();
    }

    protected void setupFastScroll()
    {
        getListView().setFastScrollEnabled(true);
    }

    /**
     * Builds the model and adapter of the list and sets the list adapter.
     *
     * @param intentExtras the saved state when recreated, else the arguments
     */
    protected abstract void setupDataSource(Bundle intentExtras);

    public void setupDataSourceWithParameters()
    {
        setupDataSource(savedState != null ? savedState : getArguments());
    }

    /**
     * Called when a load of the adapter's model ended with no items; subclasses set their empty
     * message here.
     */
    public void setNoDataResourceForModel(IModel model)
    {
    }

    public void setTitle(String title)
    {
        if (getActivity() != null)
            getActivity().setTitle(title);
    }
}

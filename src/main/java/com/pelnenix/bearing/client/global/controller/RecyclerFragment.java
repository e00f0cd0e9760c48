package com.pelnenix.bearing.client.global.controller;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.view.EmptyStateRecyclerView;

/**
 * A fragment that shows the rows of one content list in a vertical RecyclerView
 * (`@id/recycler_view` of the layout from getContentId, with `@android:id/empty` as its empty view)
 * and keeps the list's scroll position in the saved state.
 */
public abstract class RecyclerFragment extends Fragment
{
    private static final String KEY_LIST_POSITION = "recycler_list_position";

    private EmptyStateRecyclerView recyclerView;

    protected abstract int getContentId();

    /**
     * The content URI of the list shown.
     */
    protected abstract Uri getListUri();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getContentId(), container, false);
        recyclerView = (EmptyStateRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setEmptyView(view.findViewById(android.R.id.empty));
        recyclerView.setLoading(true);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        recyclerView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Parcelable position = getSavedListPositionfromLayoutManager();
        if (position != null)
        {
            outState.putParcelable(KEY_LIST_POSITION, position);
        }
    }

    public EmptyStateRecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * While loading, the empty view stays hidden.
     */
    protected void setLoading(boolean loading)
    {
        if (recyclerView != null)
        {
            recyclerView.setLoading(loading);
        }
    }

    protected Parcelable getListPositionFromBundle(Bundle savedInstanceState)
    {
        return savedInstanceState.getParcelable(KEY_LIST_POSITION);
    }

    /**
     * The layout manager's state (scroll position), or null without a list.
     */
    protected Parcelable getSavedListPositionfromLayoutManager()
    {
        return recyclerView != null && recyclerView.getLayoutManager() != null
                ? recyclerView.getLayoutManager().onSaveInstanceState() : null;
    }
}

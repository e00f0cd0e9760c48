package com.pelnenix.bearing.client.global.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.analytics.TrackedParameterMap;

/**
 * List fragment of the event guide screens: sets its data source up once its view exists, shows
 * empty and sign-in messages, keeps the list position and the screen's analytics values.
 */
public abstract class ListViewFragment extends ABaseListViewFragment
{
    private static final String KEY_LIST_POSITION = "list_view_fragment_position";
    private static final String KEY_LIST_TOP = "list_view_fragment_top";

    private final TrackedParameterMap metricsStringValues = new TrackedParameterMap();
    private int listPosition = -1;
    private int listTop;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            listPosition = savedInstanceState.getInt(KEY_LIST_POSITION, -1);
            listTop = savedInstanceState.getInt(KEY_LIST_TOP);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupDataSourceWithParameters();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveListPosition();
        outState.putInt(KEY_LIST_POSITION, listPosition);
        outState.putInt(KEY_LIST_TOP, listTop);
    }

    private void saveListPosition()
    {
        if (getView() == null)
            return;
        ListView listView = getListView();
        if (listView.getChildCount() > 0)
        {
            listPosition = listView.getFirstVisiblePosition();
            listTop = listView.getChildAt(0).getTop();
        }
    }

    /**
     * Scrolls the list back to the position it had when the fragment was paused or saved.
     */
    protected void restoreListPosition()
    {
        if (listPosition >= 0 && getView() != null)
            getListView().setSelectionFromTop(listPosition, listTop);
    }

    /**
     * Scrolls the list to its last row.
     */
    protected void scrollToBottom()
    {
        if (getView() != null && getListAdapter() != null && getListAdapter().getCount() > 0)
            getListView().setSelection(getListAdapter().getCount() - 1);
    }

    protected void setNoDataMessage(int viewId, String message)
    {
        View root = getView();
        View view = root == null ? null : root.findViewById(viewId);
        if (view instanceof TextView)
            ((TextView) view).setText(message);
    }

    /**
     * When the user is not signed in, shows the message in the view, which then opens the sign-in
     * page and comes back to nxUrl.
     *
     * @return true when the user is signed in
     */
    protected boolean checkIfAuthenticated(final String nxUrl, int viewId, String message)
    {
        View view = getView() == null ? null : getView().findViewById(viewId);
        if (AuthenticationHelper.isAuthenticated())
        {
            if (view != null)
                view.setOnClickListener(null);
            return true;
        }

        setNoDataMessage(viewId, message);
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AccessHandler accessHandler = getAccessHandler();
                    if (accessHandler != null)
                        accessHandler.redirectToLoginPage(false, null, nxUrl, null);
                }
            });
        }
        return false;
    }

    /**
     * @return the screen's access handler fragment (tag "access_handler"), or null
     */
    protected AccessHandler getAccessHandler()
    {
        Fragment parent = getParentFragment();
        FragmentManager manager = parent != null ? parent.getFragmentManager() : getFragmentManager();
        return manager == null ? null : (AccessHandler) manager.findFragmentByTag("access_handler");
    }

    protected TrackedParameterMap getMetricsStringValues()
    {
        return metricsStringValues;
    }
}

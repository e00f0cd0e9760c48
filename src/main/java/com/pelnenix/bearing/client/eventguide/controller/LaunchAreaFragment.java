/*
 * Shows the event's launch buttons in a grid and loads their data off the main thread each time
 * the fragment starts. onStart makes a new LaunchButtonDataSource and fills it in the background.
 * Only then does it hand the source to the dataSource field and refresh the adapter. Until that
 * happens the adapter reports no items, so the grid shows its empty view.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event guide's home screen on phones (nx://home): a grid of the event's launch buttons. A
 * button's click goes to the guide screen, which opens the launch item.
 */
public class LaunchAreaFragment extends Fragment
{
    /**
     * Stays null until the first background load finishes, and is only ever assigned on the main
     * thread in onPostExecute.
     */
    private LaunchButtonDataSource dataSource;
    private final LaunchButtonAdapter adapter = new LaunchButtonAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.flow_launch_area, container, false);
        GridView grid = (GridView) view.findViewById(R.id.flow_launch_grid);
        // The empty view is shown whenever the count is 0, which includes the time before the
        // first load.
        grid.setEmptyView(view.findViewById(android.R.id.empty));
        grid.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The bitmap handler is passed only when the host activity is a GuideActivity; otherwise
        // the source gets null.
        final LaunchButtonDataSource source = new LaunchButtonDataSource(getActivity(),
                getActivity() instanceof GuideActivity ? ((GuideActivity) getActivity()).getBitmapHandler() : null);
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // getLaunchItems is called only for its effect on source; its return value is
                // ignored.
                source.getLaunchItems();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // The source is published only after it is loaded, so the adapter never reads a
                // half-filled one. Each restart replaces it with a new source.
                dataSource = source;
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private class LaunchButtonAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The null check lets the grid ask for a count before the first load. getItem and
            // getView are only reached once the count is above 0.
            return dataSource == null ? 0 : dataSource.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return dataSource.getLaunchItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return dataSource.inflateItem(position, parent);
        }
    }
}

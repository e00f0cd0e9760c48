/*
 * Adds section header rows to a wrapped adapter by mapping adapter positions onto it. A background
 * task scans a cursor for the rows where a column's value changes. On the main thread it builds
 * the titles, stores starts and titles in a SectionParcelable, hands the cursor to the wrapped
 * adapter and refreshes. sectionAt and basePosition then translate every position: the header of
 * section i sits at its first row plus i, and all other positions shift back by the number of
 * headers before them.
 */
package com.pelnenix.bearing.client.view;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.schedule.LoaderStates;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a cursor-backed adapter and puts a header row before each run of rows that share one value
 * of a column (e.g. the start time). The runs are found off the main thread (initWithCursor); the
 * wrapped adapter gets the cursor once they are known. Subclasses make the header titles.
 */
public abstract class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Header rows are recognised by this view type in onCreateViewHolder, so the wrapped adapter's
     * own types must not use this value.
     */
    private static final int VIEW_TYPE_SECTION = Integer.MAX_VALUE;

    protected final RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter;

    private SectionParcelable sections;
    private LoaderStates state = LoaderStates.NONE;
    private AsyncTask<Void, Void, int[]> task;

    public SimpleSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, SectionParcelable sections)
    {
        this.baseAdapter = baseAdapter;
        // A null argument becomes an empty section list, so the position mapping works before any
        // scan finishes.
        this.sections = sections != null ? sections : new SectionParcelable(new int[0], new String[0]);
        // Only whole-data changes of the wrapped adapter are forwarded, as full refreshes of this
        // adapter.
        baseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The title of the section whose first row the cursor is on.
     */
    public abstract String generateTitle(Cursor cursor, String sectionIdentifier);

    /**
     * Finds the sections of the cursor's rows by the column, then shows the cursor with them.
     */
    public void initWithCursor(final Cursor cursor, final String column)
    {
        // An earlier scan is cancelled so its result cannot overwrite the sections of this cursor.
        cancel();
        state = LoaderStates.LOADING;
        task = new AsyncTask<Void, Void, int[]>()
        {
            @Override
            protected int[] doInBackground(Void... params)
            {
                List<Integer> starts = new ArrayList<Integer>();
                int index = cursor.getColumnIndex(column);
                String last = null;
                // A new section starts at row 0 and at each row whose value differs from the one
                // before. For the values A, A, B, B, B, C the starts are [0, 2, 5].
                for (int i = 0; i < cursor.getCount() && !isCancelled() && cursor.moveToPosition(i); i++)
                {
                    String value = cursor.getString(index);
                    if (i == 0 || !TextUtils.equals(value, last))
                    {
                        starts.add(i);
                    }
                    last = value;
                }
                int[] result = new int[starts.size()];
                for (int i = 0; i < result.length; i++)
                {
                    result[i] = starts.get(i);
                }
                return result;
            }

            @Override
            protected void onPostExecute(int[] starts)
            {
                // onPostExecute runs on the main thread, so moving the cursor for the titles does
                // not race the background scan.
                String[] titles = new String[starts.length];
                for (int i = 0; i < starts.length; i++)
                {
                    cursor.moveToPosition(starts[i]);
                    titles[i] = generateTitle(cursor, column);
                }
                sections = new SectionParcelable(starts, titles);
                state = LoaderStates.LOADED;
                task = null;
                // The wrapped adapter receives the cursor only now, so its rows never appear
                // without their headers.
                if (baseAdapter instanceof ScheduleRecyclerAdapter)
                {
                    ((ScheduleRecyclerAdapter) baseAdapter).setCursor(cursor);
                }
                notifyDataSetChanged();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stops a search for sections that is still running.
     */
    public void cancel()
    {
        if (task != null)
        {
            // The task is interrupted if it is running; the state falls back to NONE only when a
            // task existed.
            task.cancel(true);
            task = null;
            state = LoaderStates.NONE;
        }
    }

    public LoaderStates getState()
    {
        return state;
    }

    public SectionParcelable onSaveInstanceState()
    {
        return sections;
    }

    /**
     * Shows the saved sections over the rows the wrapped adapter holds now.
     */
    public void onRestoreInstanceState(SectionParcelable saved)
    {
        // The saved sections replace a running scan's future result and are marked LOADED at once.
        cancel();
        sections = saved;
        state = LoaderStates.LOADED;
        notifyDataSetChanged();
    }

    /**
     * Index of the section whose header is at the position, or -1 for a row of the wrapped adapter.
     */
    private int sectionAt(int position)
    {
        for (int i = 0; i < sections.firstPositions.length; i++)
        {
            // Each earlier header pushes the rows down by one. With starts [0, 2, 5] the headers
            // are at positions 0, 3 and 7, so position 3 gives section 1.
            int headerPosition = sections.firstPositions[i] + i;
            if (headerPosition == position)
            {
                return i;
            }
            if (headerPosition > position)
            {
                // The header positions rise with i, so the search can stop once one is past the
                // position.
                break;
            }
        }
        return -1;
    }

    private int basePosition(int position)
    {
        int headers = 0;
        // This counts the headers standing before the position. For position 4 with starts [0, 2,
        // 5], the headers at 0 and 3 count, giving base row 2, the first B row.
        while (headers < sections.firstPositions.length && sections.firstPositions[headers] + headers < position)
        {
            headers++;
        }
        return position - headers;
    }

    @Override
    public int getItemCount()
    {
        int rows = baseAdapter.getItemCount();
        // An empty wrapped adapter shows no headers at all.
        return rows == 0 ? 0 : rows + sections.firstPositions.length;
    }

    @Override
    public int getItemViewType(int position)
    {
        return sectionAt(position) >= 0 ? VIEW_TYPE_SECTION : baseAdapter.getItemViewType(basePosition(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPE_SECTION)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_event_guide_header, parent, false);
            return new SectionViewHolder(view);
        }
        return baseAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        int section = sectionAt(position);
        if (section >= 0)
        {
            ((SectionViewHolder) holder).title.setText(sections.titles[section]);
        }
        else
        {
            baseAdapter.onBindViewHolder(holder, basePosition(position));
        }
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        SectionViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.list_header_title);
        }
    }
}

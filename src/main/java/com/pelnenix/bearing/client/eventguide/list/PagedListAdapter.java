/*
 * Adds paging to a sectioned list adapter. Building the view of the last row starts loadNextPage
 * when the model reports more pages and no load is running. That page loads on a pool thread,
 * appending to the rows already held. The list is then refreshed only if the adapter still has the
 * same model.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Sectioned list over a paging model. Showing the last row of a model that has more pages loads the
 * next page on a background thread and refreshes the list when it is in.
 */
public class PagedListAdapter extends SectionedListDataSourceAdapter
{
    private static final String TAG = PagedListAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    /**
     * Touched only on the main thread: set when a page load starts, cleared when it ends.
     */
    private boolean pageLoading;

    public PagedListAdapter(Context context, ListAdapter wrapped, ISectionedModel model, int headerLayoutId,
                            int headerTitleViewId)
    {
        super(context, wrapped, model, headerLayoutId, headerTitleViewId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ISectionedModel model = getSectionedModel();
        // With 26 rows, drawing position 25 triggers the load; the flag and model.isLoading() stop
        // repeated getView calls for that row from starting a second one.
        if (position == getCount() - 1 && model != null && !pageLoading && model.hasMore() && !model.isLoading())
            loadNextPage(model);
        return super.getView(position, convertView, parent);
    }

    private void loadNextPage(final ISectionedModel model)
    {
        if (DEBUG) CCLogger.log(TAG, "loadNextPage", "count=" + model.getCount());
        // Set before the task starts so redraws while it runs are blocked at once.
        pageLoading = true;
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                // true keeps the loaded rows and appends the next page after them.
                model.loadWithMore(true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                pageLoading = false;
                // The model may have been swapped during the load; the flag is cleared regardless,
                // but only the current model's list is refreshed.
                if (model == getSectionedModel())
                    notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

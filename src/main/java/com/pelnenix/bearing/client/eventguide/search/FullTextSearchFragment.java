/*
 * Runs a LIKE search for the entered text over four event tables on a background task and lists
 * the matching titles. A click opens the row's detail page. The text comes from setSearchQuery or,
 * if that left it unset, from the "search" extra, and it is saved back under "search". results
 * holds each row's table name and oid at the same position as its title in the adapter.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the selected event (nx://fullTextSearch, argument "search", or setSearchQuery): its
 * sessions, people, organizations and locations whose name (or a session's description) holds the
 * text. A result opens its detail page.
 */
public class FullTextSearchFragment extends ListViewFragment
{
    /**
     * The single bound value ?1 serves every LIKE. It is the trimmed text wrapped in %, so "key"
     * matches "Keynote" anywhere in the field. The first column's literal names the source table
     * for the detail link, and the final ORDER BY sorts the whole union by title.
     */
    private static final String QUERY = "SELECT 'activities' AS t, oid, name AS title FROM activities WHERE name LIKE ?1 OR description LIKE ?1"
            + " UNION ALL SELECT 'people', oid, COALESCE(display_name, first_name || ' ' || last_name) FROM people"
            + " WHERE display_name LIKE ?1 OR first_name LIKE ?1 OR last_name LIKE ?1"
            + " UNION ALL SELECT 'organizations', oid, name FROM organizations WHERE name LIKE ?1"
            + " UNION ALL SELECT 'locations', oid, name FROM locations WHERE name LIKE ?1 ORDER BY title";

    private String searchQuery;
    private final List<String[]> results = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public void setSearchQuery(String searchQuery)
    {
        this.searchQuery = searchQuery;
        // The adapter is null until setupDataSource, so an early call only stores the text and the
        // search runs at setup.
        if (adapter != null)
        {
            search();
        }
    }

    @Override
    protected int specifyContentViewId()
    {
        return com.pelnenix.appzKdGybuBUF.R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        // A query set before setup takes precedence over the extra.
        if (searchQuery == null && intentExtras != null)
        {
            searchQuery = intentExtras.getString("search");
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        search();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        setTitle(getString(R.string.fts_search_hint));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("search", searchQuery);
    }

    private void search()
    {
        // Each call first clears the old rows and the empty-view message. Blank or whitespace-only
        // text stops here and leaves the list empty.
        final String text = searchQuery == null ? "" : searchQuery.trim();
        results.clear();
        adapter.clear();
        setNoDataMessage(android.R.id.empty, null);
        if (text.isEmpty())
        {
            return;
        }
        new AsyncTask<Void, Void, List<ContentValues>>()
        {
            @Override
            protected List<ContentValues> doInBackground(Void... params)
            {
                return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                        QUERY, new String[]{"%" + text + "%"});
            }

            @Override
            protected void onPostExecute(List<ContentValues> rows)
            {
                // The answer is dropped when the view is gone or the query changed since this task
                // started. This keeps a slow, older search from filling the list for newer text.
                if (getView() == null || !text.equals(searchQuery == null ? "" : searchQuery.trim()))
                {
                    return;
                }
                for (ContentValues row : rows)
                {
                    results.add(new String[]{row.getAsString("t"), row.getAsString("oid")});
                    adapter.add(row.getAsString("title"));
                }
                // The no-results message appears only after a real search found nothing.
                if (rows.isEmpty())
                {
                    setNoDataMessage(android.R.id.empty, getString(R.string.search_returned_no_results));
                }
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // results and the adapter share positions, so result[0] is the table and result[1] the
        // oid. A table with no detail URL opens nothing.
        String[] result = results.get(position);
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(result[0], result[1]);
        if (!TextUtils.isEmpty(url))
        {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url));
        }
    }
}

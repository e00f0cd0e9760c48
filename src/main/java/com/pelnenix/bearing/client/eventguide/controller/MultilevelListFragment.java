/*
 * Shows one level of a list built from a ListTemplate, looked up by the "listName" argument. The
 * template feeds an MLLLoaderHandler, whose model backs a sectioned adapter. The loader then fills
 * that model. onLoadFinished re-binds the adapter if the handler's model has become a different
 * object. A click on a JSONObject row opens the row's "url", or else a detail URL built from the
 * model's table name and the row's oid. Without a template the screen shows only a no-data
 * message, and loaderHandler stays null.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.list.loader.BaseLoaderHandler;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursor;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLLoaderHandler;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

/**
 * One level of a multilevel list (nx://multilevelList?listName=..&listLevel=..&<bind variables>):
 * the event's list template of that name queries the rows, a page at a time. A row's "url" opens
 * the next level (or any nx link); a row without one opens the detail page of its entry.
 */
public class MultilevelListFragment extends ListViewFragment implements FTSCallback
{
    private static final String TAG = MultilevelListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    private MLLLoaderHandler loaderHandler;

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        // Missing arguments count as an empty bundle, so listName and then the template come out
        // null.
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        String listName = arguments.getString("listName");
        ListTemplate template = listName == null ? null : SyncObject.findFirstByField(ListTemplate.class, "name", listName);
        if (DEBUG) CCLogger.log(TAG, "setupDataSource", "list " + listName + " -> " + template);
        if (template == null)
        {
            // Returning here leaves loaderHandler null and sets no list adapter.
            setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.no_data));
            setListShown(true);
            return;
        }
        loaderHandler = new MLLLoaderHandler(getActivity(), this, arguments, template);
        SectionedListDataSourceAdapter adapter = (SectionedListDataSourceAdapter) loaderHandler.getAdapter(getActivity(), false);
        ((ADataSourceAdapter) adapter.getWrappedAdapter()).setDelegate(this);
        adapter.setSectionedModel(loaderHandler.getModel());
        setListAdapter(adapter);

        // The handler's title wins over the "title" argument. If both are null, the screen title
        // is left unchanged.
        String title = loaderHandler.getListTitle() != null ? loaderHandler.getListTitle() : arguments.getString("title");
        if (title != null)
            setTitle(title);
        // The loader starts last, after the adapter is already bound to the handler's model.
        loaderHandler.startLoader(getLoaderManager());
    }

    @Override
    public void onLoadFinished(BaseLoaderHandler handler, Object result)
    {
        SectionedListDataSourceAdapter adapter = (SectionedListDataSourceAdapter) getListAdapter();
        // The models are compared by identity. The adapter is re-bound only when the handler now
        // holds a different model object.
        if (adapter != null && adapter.getSectionedModel() != loaderHandler.getModel())
            adapter.setSectionedModel(loaderHandler.getModel());
    }

    @Override
    public void setNoDataResourceForModel(IModel model)
    {
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.no_data));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Object item = getListAdapter().getItem(position);
        if (!(item instanceof JSONObject))
            return;
        JSONObject row = (JSONObject) item;
        // isNull is true both for a missing key and for a JSON null. So {"url":null} gives ""
        // here, where optString alone would return the text "null".
        String url = row.isNull("url") ? "" : row.optString("url");
        if (url.isEmpty())
        {
            JavaScriptListQueryCursorModel model = loaderHandler.getModel();
            // A row without its own url falls back to the detail page for the model's table and
            // the row's oid.
            url = NavigatorUrl.detailUrlWithTableNameAndOid(model.getTableName(), row.optString(JavaScriptListQueryCursor.OID));
        }
        if (DEBUG) CCLogger.log(TAG, "onListItemClick", position + " -> " + url);
        // Only a non-empty url starts an activity.
        if (!url.isEmpty())
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url));
    }
}

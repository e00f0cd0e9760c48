/*
 * Lists the rows of one event database table, using a raw SQL query that adapts to the table's
 * columns. setupDataSource creates a RowsModel over the fragment's arguments and wraps a JSON row
 * adapter in a sectioned adapter. Loading the model calls back into queryRows, and each row of the
 * returned cursor becomes a JSONObject item. The model field is shared with reload, which
 * subclasses call to query again. A tap turns the item's tableName and oid into a detail link and
 * opens it.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of the event's entries of one table (nx://customList?tableName=..[&tag_oid=..][&title=..]),
 * those with the tag only when tag_oid is given, by name; a tap opens the entry's detail page.
 * Subclasses list other rows through queryRows (columns oid, table_name, title, subtitle,
 * asset_url and, for sections, header: a change of it starts a section under that title).
 */
public class CustomListFragment extends ListViewFragment
{
    private static final String TAG = CustomListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

    private RowsModel model;

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        // Without arguments an empty bundle is used, so the table name is null and queryRows
        // returns null.
        final Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        if (arguments.getString("title") != null)
            setTitle(arguments.getString("title"));
        // The model keeps this bundle, so every later reload queries the same table and tag.
        model = new RowsModel(this, arguments);
        // The text columns are bound by the JSON keys title and subtitle. The image binder reads
        // assetPath and assetUrl, and the items here carry only assetUrl.
        JSONListAdapter adapter = new JSONListAdapter(getActivity(), model, R.layout.list_item_guide_left_image,
                new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl"));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default);
        adapter.setBitmapHandler(bitmapHandlerFactory.getListBitmapHandler());
        adapter.setDelegate(this);
        setListAdapter(new SectionedListDataSourceAdapter(getActivity(), adapter, model, R.layout.list_event_guide_header, R.id.list_header_title));
        reload();
    }

    protected void reload()
    {
        // Calling reload before setupDataSource has created the model does nothing.
        if (model != null)
            model.loadWithMore(false);
    }

    /**
     * @return the rows to list, or null for none
     */
    protected Cursor queryRows(Bundle arguments)
    {
        String table = arguments.getString("tableName");
        // A table name cannot be a bound parameter, so only names that EntityMetadata maps to a
        // model class are put into the SQL; any other name returns null.
        if (TextUtils.isEmpty(table) || EntityMetadata.modelClassForTableName(table) == null)
        {
            CCLogger.warn(TAG, "queryRows", "no such list table: " + table);
            return null;
        }
        Set<String> columns = EntityMetadata.columnsForTable(table, DBContext.DBContextType.EVENT);
        List<String> names = new ArrayList<String>();
        // Title candidates go in priority order: display_name, then name, then the joined first
        // and last name, with oid last so COALESCE always has a value.
        for (String column : new String[]{"display_name", "name"})
        {
            if (columns.contains(column))
                names.add(column);
        }
        if (columns.contains("last_name"))
            names.add("TRIM(IFNULL(first_name, '') || ' ' || last_name)");
        names.add("oid");
        String subtitle = "NULL";
        // The first column found wins: a table with both title and organization_name uses title,
        // and a table with none of these columns gets SQL NULL.
        for (String column : new String[]{"job_title", "title", "organization_name", "organization", "caption"})
        {
            if (columns.contains(column))
            {
                subtitle = column;
                break;
            }
        }
        // Tables without avatar_url use the row's first IMAGE_MAIN asset, lowest sequence_number
        // first. That subquery adds one placeholder for the table name.
        String image = columns.contains("avatar_url") ? "avatar_url"
                : "(SELECT asset_url FROM assets s WHERE s.entity_table_name = ? AND s.entity_record_oid = t.oid"
                + " AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1)";
        // The bound values must follow the order of the placeholders in the final SQL: table_name
        // in the select list, then the asset subquery's table, then the tag filter's table and
        // tag.
        List<String> args = new ArrayList<String>();
        args.add(table);
        if (!image.equals("avatar_url"))
            args.add(table);
        // names always ends with oid, so a size above 1 means there is at least one real name
        // column. For example, a table with only name gives COALESCE(name, oid) AS title.
        String sql = "SELECT oid, ? AS table_name, " + (names.size() > 1 ? "COALESCE(" + TextUtils.join(", ", names) + ")" : "oid") + " AS title, " + subtitle
                + " AS subtitle, " + image + " AS asset_url FROM " + table + " t";
        String tag = arguments.getString("tag_oid");
        if (!TextUtils.isEmpty(tag))
        {
            sql += " WHERE oid IN (SELECT entity_record_oid FROM entity_tags WHERE entity_table_name = ? AND tag_oid = ?)";
            args.add(table);
            args.add(tag);
        }
        // Sorting on the title alias with NOCASE places "apple" before "Banana".
        sql += " ORDER BY title COLLATE NOCASE";
        return StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT, sql,
                args.toArray(new String[args.size()]));
    }

    @Override
    public void setNoDataResourceForModel(IModel model)
    {
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.no_data));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Only JSON row items lead to a detail page; any other item is ignored.
        Object item = getListAdapter().getItem(position);
        if (!(item instanceof JSONObject))
            return;
        String url = NavigatorUrl.detailUrlWithTableNameAndOid(((JSONObject) item).optString("tableName"), ((JSONObject) item).optString("oid"));
        if (DEBUG) CCLogger.log(TAG, "onListItemClick", position + " -> " + url);
        // An empty URL from NavigatorUrl means the tap does nothing.
        if (!TextUtils.isEmpty(url))
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url));
    }

    /**
     * The listed rows as JSON items (oid, tableName, title, subtitle, assetUrl, header).
     */
    private static class RowsModel extends CursorModel<List<JSONObject>>
    {
        private final CustomListFragment fragment;
        private final Bundle arguments;

        RowsModel(CustomListFragment fragment, Bundle arguments)
        {
            this.fragment = fragment;
            this.arguments = arguments;
        }

        @Override
        protected Cursor query(int limit, int offset)
        {
            // limit and offset are ignored: every load runs the full query and returns all rows.
            return fragment.queryRows(arguments);
        }

        @Override
        protected Object itemFromCursor(Cursor cursor)
        {
            JSONObject item = new JSONObject();
            try
            {
                item.put("oid", value(cursor, "oid"));
                item.put("tableName", value(cursor, "table_name"));
                item.put("title", value(cursor, "title"));
                item.put("subtitle", value(cursor, "subtitle"));
                item.put("assetUrl", value(cursor, "asset_url"));
                // header is present only when a subclass's query selects it. Otherwise value()
                // finds no column and stores JSON null.
                item.put("header", value(cursor, "header"));
            }
            catch (JSONException e)
            {
                // put cannot fail here, since only non-null keys and string or NULL values are
                // written, so the checked exception is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return item;
        }

        private static Object value(Cursor cursor, String column)
        {
            int index = cursor.getColumnIndex(column);
            // A missing column (index -1) and an SQL NULL both become JSONObject.NULL, so the key
            // is still present and isNull is true for it.
            return index < 0 || cursor.isNull(index) ? JSONObject.NULL : cursor.getString(index);
        }

        @Override
        protected String sectionTitleFor(Object item)
        {
            JSONObject row = (JSONObject) item;
            // A null section title means no header for this row; optString would have turned a
            // JSON null into the text "null".
            return row.isNull("header") ? null : row.optString("header");
        }
    }
}

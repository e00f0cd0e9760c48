package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.database.Cursor;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * The rows of a multilevel list: the list template's JavaScript builds the query (a
 * JavaScriptListQueryCursor) from the bind variables, the rows are read a page at a time and each
 * is turned into a display item by the template (JSON: title, subtitle, assetPath, assetUrl,
 * favoriteOid, url, highlight, header). A change of the items' "header" value starts a section.
 */
public class JavaScriptListQueryCursorModel extends CursorModel<List<JSONObject>>
{
    private static final String TAG = JavaScriptListQueryCursorModel.class.getSimpleName();

    /**
     * Rows per page, as JavaScriptListQueryCursor's LIMIT.
     */
    private static final int PAGE_SIZE = 25;

    private final JavaScriptListQueryCursor queryCursor;

    private final RuntimeException templateError;

    public JavaScriptListQueryCursorModel(ListTemplate listTemplate, HashMap<String, Object> bindVariables)
    {
        JavaScriptListQueryCursor cursor = null;
        RuntimeException error = null;
        try
        {
            cursor = JavaScriptListQueryCursor.createUsingListTemplateAndBindVariables(listTemplate, bindVariables);
        }
        catch (RuntimeException e)
        {
            CCLogger.error(TAG, "JavaScriptListQueryCursorModel", "list template failed", e);
            error = e;
        }
        queryCursor = cursor;
        templateError = error;
    }

    public JavaScriptListQueryCursor getJavaScriptQueryCursor()
    {
        return queryCursor;
    }

    /**
     * @return the table of the listed entries: list parameter "tableName", else the queried table
     */
    public String getTableName()
    {
        if (queryCursor == null)
            return null;
        Object table = queryCursor.getListParams().get("tableName");
        return table instanceof String ? (String) table : queryCursor.getTableName();
    }

    public String getListTitle()
    {
        Object title = queryCursor == null ? null : queryCursor.getListParams().get("title");
        return title == null ? null : title.toString();
    }

    public boolean hasAssets()
    {
        return queryCursor != null && queryCursor.hasAssets();
    }

    @Override
    protected int getPageSize()
    {
        return PAGE_SIZE;
    }

    @Override
    protected Cursor query(int limit, int offset)
    {
        if (templateError != null)
            throw new IllegalStateException(templateError.getMessage(), templateError);
        return queryCursor == null || queryCursor.getCallback() == null ? null : queryCursor.queryResults(new MLLDefinition(offset));
    }

    @Override
    protected Object itemFromCursor(Cursor cursor)
    {
        try
        {
            JSONObject item = queryCursor.listItemResult(cursor, cursor.getPosition());
            return item != null ? item : new JSONObject();
        }
        catch (JavascriptUndefinedException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    protected String sectionTitleFor(Object item)
    {
        JSONObject row = (JSONObject) item;
        String header = row.isNull("header") ? null : row.optString("header");
        return header == null || header.isEmpty() ? null : header;
    }
}

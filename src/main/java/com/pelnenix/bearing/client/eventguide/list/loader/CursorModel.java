package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list model read from the database a page at a time. Subclasses give the query of a page (and,
 * if they like, the item of a cursor row: by default its ContentValues); an item whose section
 * title differs from the one before it gets a header row (the title String) in front of it. Loads
 * run on the calling thread (loaders call them in the background); the rows shown change at once
 * when a load is done. Subclasses with another source override loadWithMore and the accessors.
 *
 * @param <T> the model's data: the list of its items (getData)
 */
public abstract class CursorModel<T> extends Model<T> implements ISectionedModel
{
    private static final String TAG = CursorModel.class.getSimpleName();

    private volatile List<Object> items = Collections.emptyList();
    private volatile List<Object> rows = Collections.emptyList();
    private volatile boolean more;

    protected CursorModel()
    {
    }

    /**
     * The rows of one page; by default none.
     *
     * @param limit  the page size, 0 for all rows
     * @param offset the rows to skip
     * @return the cursor, or null when there is nothing to read
     */
    protected Cursor query(int limit, int offset)
    {
        return null;
    }

    /**
     * The item of the cursor's current row; by default the row's ContentValues.
     */
    protected Object itemFromCursor(Cursor cursor)
    {
        ContentValues values = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
        return values;
    }

    /**
     * Rows per page; 0 (the default) loads everything at once.
     */
    protected int getPageSize()
    {
        return 0;
    }

    /**
     * The title of the section the item belongs to, null for lists without sections.
     */
    protected String sectionTitleFor(Object item)
    {
        return null;
    }

    @Override
    public void loadWithMore(boolean withMore)
    {
        didStartLoad();
        List<Object> loaded = new ArrayList<Object>(withMore ? items : Collections.emptyList());
        int pageSize = getPageSize();
        int read = 0;
        Cursor cursor = null;
        try
        {
            cursor = query(pageSize, loaded.size());
            while (cursor != null && cursor.moveToNext())
            {
                loaded.add(itemFromCursor(cursor));
                read++;
            }
        }
        catch (RuntimeException e)
        {
            CCLogger.error(TAG, "loadWithMore", getClass().getSimpleName(), e);
            didFailLoadWithError(e.getMessage());
            return;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        List<Object> sectioned = new ArrayList<Object>(loaded.size());
        String section = null;
        for (Object item : loaded)
        {
            String title = sectionTitleFor(item);
            if (title != null && !title.equals(section))
            {
                sectioned.add(title);
            }
            section = title;
            sectioned.add(item);
        }
        items = loaded;
        rows = sectioned;
        more = pageSize > 0 && read == pageSize;
        didFinishLoad();
    }

    @Override
    public boolean hasMore()
    {
        return more;
    }

    /**
     * The items, without header rows.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getData()
    {
        return (T) items;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        List<Object> current = rows;
        return position >= 0 && position < current.size() ? current.get(position) : null;
    }

    @Override
    public String getHeaderStringForPosition(int position)
    {
        Object row = getItem(position);
        return row instanceof String ? (String) row : null;
    }
}

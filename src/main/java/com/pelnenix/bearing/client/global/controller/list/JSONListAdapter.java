/*
 * Builds each row in getView: it picks the layout through getLayoutId, copies the "from" values
 * into the "to" views, and then hands the row to the image binder and the bookmark helper. The
 * bitmap handler and bookmark helper are optional and, unlike the others, can be set after
 * construction. Every item from the model must be a JSONObject, as getView casts it.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import org.json.JSONObject;

/**
 * List adapter over a model of JSON rows: the values of the keys in "from" go into the TextViews
 * of "to", the image binder shows the row's image, and with a BookmarkHelper the row's bookmark
 * button is shown (key "favoriteOid").
 */
public class JSONListAdapter extends ADataSourceAdapter
{
    private final Context context;
    private final int layoutId;
    private final String[] from;
    private final int[] to;
    private final ImageBinder imageBinder;
    private ILoadableHandler bitmapHandler;
    private BookmarkHelper bookmarkHelper;

    public JSONListAdapter(Context context, IModel model, int layoutId, String[] from, int[] to, ImageBinder imageBinder)
    {
        this.context = context;
        this.layoutId = layoutId;
        this.from = from;
        this.to = to;
        this.imageBinder = imageBinder;
        // A null model is allowed; setModel can attach one later.
        if (model != null)
            setModel(model);
    }

    public void setBitmapHandler(ILoadableHandler bitmapHandler)
    {
        this.bitmapHandler = bitmapHandler;
    }

    public void setBookmarkHelper(BookmarkHelper bookmarkHelper)
    {
        this.bookmarkHelper = bookmarkHelper;
    }

    /**
     * @return the layout of the row at the position
     */
    protected int getLayoutId(int position)
    {
        return layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        JSONObject item = (JSONObject) getItem(position);
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(getLayoutId(position), parent, false);
        // Keys and view ids pair by index up to the shorter array, e.g. three keys and two ids
        // fill only two views.
        for (int i = 0; i < from.length && i < to.length; i++)
        {
            TextView text = (TextView) row.findViewById(to[i]);
            if (text != null)
            {
                // Missing keys and JSON nulls both show as an empty string.
                String value = item.isNull(from[i]) ? "" : item.optString(from[i]);
                text.setText(value);
                // Empty values hide every view except the first, which stays visible even when
                // empty.
                text.setVisibility(value.isEmpty() && i > 0 ? View.GONE : View.VISIBLE);
            }
        }
        if (imageBinder != null)
            imageBinder.bind(row, item, bitmapHandler);
        if (bookmarkHelper != null)
        {
            ImageButton bookmark = (ImageButton) row.findViewById(bookmarkHelper.getButtonResource());
            if (bookmark != null)
            {
                // Only a button without a tag is initialised, so recycled rows skip initButton.
                if (bookmark.getTag() == null)
                    bookmarkHelper.initButton(bookmark);
                // loadBookmark's result decides whether the row shows its bookmark button.
                bookmark.setVisibility(bookmarkHelper.loadBookmark(bookmark, item, position, this) ? View.VISIBLE : View.GONE);
            }
        }
        return row;
    }
}

/*
 * Extends JSONListAdapter with a second row layout for highlighted rows, choosing the layout from
 * each row's view type.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;

import org.json.JSONObject;

/**
 * JSONListAdapter that draws rows whose "highlight" key is true with a second layout.
 */
public class HighlightListAdapter extends JSONListAdapter
{
    public static final String KEY_HIGHLIGHT = "highlight";

    /**
     * Kept here as well because the choice between the two layouts is made in this class.
     */
    private final int layoutId;
    private final int highlightLayoutId;

    public HighlightListAdapter(Context context, IModel model, int layoutId, int highlightLayoutId, String[] from, int[] to,
                                ImageBinder imageBinder)
    {
        super(context, model, layoutId, from, to, imageBinder);
        this.layoutId = layoutId;
        this.highlightLayoutId = highlightLayoutId;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types stop ListView from recycling a highlighted row into a normal one or the other
        // way round.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object item = getItem(position);
        // Rows that are not JSONObjects or lack a true "highlight" are type 0 and use the normal
        // layout.
        return item instanceof JSONObject && ((JSONObject) item).optBoolean(KEY_HIGHLIGHT) ? 1 : 0;
    }

    @Override
    protected int getLayoutId(int position)
    {
        return getItemViewType(position) == 1 ? highlightLayoutId : layoutId;
    }
}

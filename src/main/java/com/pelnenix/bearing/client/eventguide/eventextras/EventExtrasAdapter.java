/*
 * Turns each item of a JSON-array model into a row view: the row is the given layout, its text
 * views are filled from item keys, and its image is set through the ImageBinder.
 * ADataSourceAdapter supplies getItem from the model passed to setModel.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the event extras (EventExtrasModel items, JSON objects): each row is the given layout,
 * with the text of view uiResIds[i] taken from the item's dataKeys[i] and the image (the binder's
 * view) from loadThumbnail.
 */
public class EventExtrasAdapter extends ADataSourceAdapter
{
    private final Context context;
    private final int layoutId;
    private final String[] dataKeys;
    private final int[] uiResIds;
    private final ImageBinder binder;

    public EventExtrasAdapter(Context ctx, Model<JSONArray> model, int layoutId, String[] dataKeys, int[] uiResIds, ImageBinder binder)
    {
        this.context = ctx;
        this.layoutId = layoutId;
        this.dataKeys = dataKeys;
        this.uiResIds = uiResIds;
        this.binder = binder;
        setModel(model);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, so every text view named in uiResIds is set again
        // below, to the empty string where the key is missing.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        Object row = getItem(position);
        // A position whose item isn't a JSONObject is shown as an empty object, so optString gives
        // "" for every key instead of failing.
        JSONObject item = row instanceof JSONObject ? (JSONObject) row : new JSONObject();
        // The loop stops at the shorter of the two arrays, so a surplus key or view id is ignored.
        // For example, keys {"title"} with ids {R.id.list_item_title} sets one view.
        for (int i = 0; i < dataKeys.length && i < uiResIds.length; i++)
        {
            View text = view.findViewById(uiResIds[i]);
            if (text instanceof TextView)
            {
                ((TextView) text).setText(item.optString(dataKeys[i]));
            }
        }
        // Without a binder there is no image view to look up, which also keeps loadThumbnail from
        // being reached with a null binder.
        View image = binder == null ? null : view.findViewById(binder.getViewId());
        if (image instanceof LoadableImageView)
        {
            loadThumbnail((LoadableImageView) image, item);
        }
        return view;
    }

    /**
     * Shows the binder's image of the item.
     */
    protected void loadThumbnail(LoadableImageView image_view, JSONObject item)
    {
        // Only ever called from getView, where the binder is non-null; a subclass override must
        // keep to that.
        image_view.setLoadable(binder.getLoadable(item));
    }
}

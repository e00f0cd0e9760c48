package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the event extras page displayed on tablet
 */
public class EventExtrasTabletAdapter extends EventExtrasAdapter {

    /**
     * Shared with LaunchIconImageView so launch icon logging is switched on and off together.
     */
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
    private static String TAG = EventExtrasAdapter.class.getSimpleName();

    public EventExtrasTabletAdapter(Context ctx, Model<JSONArray> model, String[] dataKeys, int[] uiResIds, ImageBinder binder)
            throws RuntimeException {
        // Always uses the launch item row layout, whatever layout the caller might pass to the
        // superclass.
        super(ctx, model, R.layout.list_item_event_extras_launch_item, dataKeys, uiResIds, binder);
    }

    @Override
    protected void loadThumbnail(LoadableImageView image_view, JSONObject item) {
        LaunchIconImageView launchIco = (LaunchIconImageView)image_view;
        if (isLaunchItem(item)) {
            if (DEBUG) {
                CCLogger.log(TAG, "loadThumbnail", "Loading launch item");
            }
            String key = null;
            try {
                key = (String)item.get("image_name");
            }
            catch (JSONException e) {
                // no image name: key stays null
            }
            // Without an image name, falls back to loading by resource like other extras so a
            // recycled row does not keep the previous item's icon.
            launchIco.setKey(key);
            if (key == null) {
                super.loadThumbnail(image_view, item);
            }
        }
        else {
            if (DEBUG) {
                CCLogger.log(TAG, "loadThumbnail", "Loading event extra");
            }
            // Resets the key so getKey does not report a previous launch item's icon, then loads
            // by resource like other extras.
            launchIco.setKey(null);
            super.loadThumbnail(image_view, item);
        }
    }

    /**
     * A missing or non-boolean "launch_item" value is treated as false.
     */
    private boolean isLaunchItem(JSONObject item) {
        boolean isLaunch = false;
        try {
            isLaunch = item.getBoolean("launch_item");
        }
        catch (JSONException e) {
            // missing flag: not a launch item
        }
        return isLaunch;
    }
}

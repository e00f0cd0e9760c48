/*
 * Shows a launch item icon resolved from a string key and keeps its tint in step with the theme.
 * setKey builds a loadable with LaunchItem.getLoadable, passing the key and the key prefixed with
 * "ic_". It swaps that loadable in only when it differs from the current one or, for a tintable
 * one, when its themed tint color differs. refreshThemeValues recolors a tintable loadable from
 * the event icon tint color and asks the base view to reload only when that color changed.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.util.AttributeSet;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

/**
 * ImageView used to display launch item icons.
 */
public class LaunchIconImageView extends LoadableImageView {
    private static boolean DEBUG = DebugConstants.DEBUG_LAUNCH_ICONS;
    private static String TAG = LaunchIconImageView.class.getSimpleName();

    private String key;

    public LaunchIconImageView(Context context) {
        this(context, null);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaunchIconImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setKey(String iconKey) {
        if (DEBUG) {
            CCLogger.log(TAG, "setKey", "Setting key to " + iconKey);
        }
        this.key = iconKey;
        // A null key only clears the stored key; the current loadable stays, so callers must load
        // another image themselves. A key "x" builds its loadable from "x" and "ic_x".
        if (key != null) {
            ILoadable loadable = getLoadable();
            ILoadable keyLoadable = LaunchItem.getLoadable(key, "ic_" + key, getResources());
            if (loadable == null || !loadable.equals(keyLoadable)) {
                if (DEBUG) {
                    CCLogger.log(TAG, "refreshThemeValues", "Setting loadable - key = " + key + ", loadable = " + keyLoadable);
                }
                setLoadable(keyLoadable);
            }
            else if (loadable.isTintable()) {
                if (loadable.getThemedTintColor() != keyLoadable.getThemedTintColor()) {
                    setLoadable(keyLoadable);
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        String desc = "key=" + key;
        return super.toString() + "{" + desc + "}";
    }

    @Override
    public void refreshThemeValues() {
        boolean reload = false;
        if (getLoadable() != null && getLoadable().isTintable()) {
            int color = getResources().getColor(com.pelnenix.appzKdGybuBUF.R.color.event_icons_tint);
            // Passing reload true only on a real color change avoids redrawing icons whose tint is
            // unchanged.
            if (getLoadable().getThemedTintColor() != color) {
                getLoadable().setThemedTintColor(color);
                reload = true;
            }
        }
        refreshThemeValues(reload);
    }
}

package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;

/**
 * Colours a toolbar and its icons with the theme's navigation bar colours.
 */
public final class MenuStyleHelper
{
    private MenuStyleHelper()
    {
    }

    /**
     * foreground and background are colour values. Title, subtitle, navigation and overflow icons
     * take the foreground, the bar and (from Lollipop on) the activity's status bar the background.
     */
    public static void colorizeToolbar(Toolbar toolbar, int foreground, int background, Activity activity)
    {
        toolbar.setBackgroundColor(background);
        toolbar.setTitleTextColor(foreground);
        toolbar.setSubtitleTextColor(foreground);
        tint(toolbar.getNavigationIcon(), foreground);
        tint(toolbar.getOverflowIcon(), foreground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            activity.getWindow().setStatusBarColor(background);
        }
    }

    private static void tint(Drawable icon, int color)
    {
        if (icon != null)
        {
            icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}

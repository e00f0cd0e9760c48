package com.pelnenix.bearing.client.util;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * Colours a tab strip with the screen's bar colours: tabs in the bar's background colour (the
 * selected one a little darker), their titles in its text colour.
 */
public class TabManager
{
    private final int backgroundColor;
    private final int textColor;
    private final Resources resources;

    public TabManager(int backgroundColor, int textColor, Resources resources)
    {
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.resources = resources;
    }

    public void theme(TabWidget tabWidget)
    {
        tabWidget.setBackgroundColor(backgroundColor);
        for (int i = 0; i < tabWidget.getTabCount(); i++)
        {
            View tab = tabWidget.getChildTabViewAt(i);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(darker(backgroundColor)));
            background.addState(new int[]{}, new ColorDrawable(backgroundColor));
            tab.setBackground(background);
            TextView title = (TextView) tab.findViewById(android.R.id.title);
            if (title != null)
            {
                title.setTextColor(textColor);
            }
        }
    }

    private int darker(int color)
    {
        float factor = resources.getFraction(com.pelnenix.bearing.R.fraction.tab_selected_shade, 1, 1);
        int alpha = color >>> 24;
        int red = (int) (((color >> 16) & 0xff) * factor);
        int green = (int) (((color >> 8) & 0xff) * factor);
        int blue = (int) ((color & 0xff) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}

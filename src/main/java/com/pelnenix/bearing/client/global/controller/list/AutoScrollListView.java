package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that can be asked to bring a row to the screen, scrolling there smoothly or jumping.
 */
public class AutoScrollListView extends ListView
{
    public AutoScrollListView(Context context)
    {
        super(context);
    }

    public AutoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the row at position at the top of the list.
     */
    public void requestPositionToScreen(int position, boolean smooth)
    {
        if (smooth)
        {
            smoothScrollToPositionFromTop(position, 0);
        }
        else
        {
            setSelection(position);
        }
    }
}

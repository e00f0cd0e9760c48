package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's TabLayout (the schedule's tab strip), themed by the screens that hold it.
 */
public class CCTabLayout extends TabLayout
{
    public CCTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Colour of the line under the selected tab.
     */
    public void setSelectedIndicatorColor(int color)
    {
        setSelectedTabIndicatorColor(color);
    }
}

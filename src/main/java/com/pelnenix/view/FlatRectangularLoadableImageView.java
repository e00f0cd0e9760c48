package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A loadable image shown as a plain rectangle (a feed photo) that remembers the position of the
 * list row it shows, so a click on it can tell which item it belongs to.
 */
public class FlatRectangularLoadableImageView extends LoadableImageView
{
    private int position = -1;

    public FlatRectangularLoadableImageView(Context context)
    {
        super(context);
    }

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }
}

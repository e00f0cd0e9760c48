package com.pelnenix.view.util;

/**
 * Keys of the theme values StyleManager reads from a styled view's attributes: each styled view
 * maps its styleable attributes to these keys.
 */
public final class StyleConstants
{
    public static final int BACKGROUND = 1;
    public static final int TEXT_COLOR = 2;
    public static final int IMAGE_KEY = 3;
    public static final int STATE_SELECTED = 4;
    public static final int STATE_UNSELECTED = 5;
    public static final int DRAWABLE_BACKGROUND = 6;
    public static final int DRAWABLE_PROGRESS = 7;
    public static final int DRAWABLE_AVERAGE_PROGRESS = 8;

    private StyleConstants()
    {
    }
}

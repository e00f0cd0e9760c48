package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view that takes the event's theme: StyleManager asks it to re-read its themed values and hands
 * it its themed image.
 */
public interface IThemeable
{
    /**
     * Re-reads colours and images from the view's (themed) resources.
     */
    void refreshThemeValues();

    /**
     * Shows the theme's image (themedImage attribute) as the view's image, or its background for
     * views without one.
     */
    void setThemedImage(Drawable drawable);
}

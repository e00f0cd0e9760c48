/*
 * Shows each bitmap the LoadableImageView parent hands to setLoadedBitmap as a circular drawable,
 * so avatars appear as circles. The three constructors only pass their arguments on, so the view
 * works both when inflated from a layout and when built in code.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;

/**
 * LoadableImageView that shows its images cut to a circle (avatars).
 */
public class RoundedLoadableImageView extends LoadableImageView
{
    public RoundedLoadableImageView(Context context)
    {
        super(context);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RoundedLoadableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void setLoadedBitmap(Bitmap bitmap)
    {
        // The drawable takes the view's resources so the bitmap is scaled for the screen's
        // density; setCircular then rounds it to a circle based on the bitmap's smaller side.
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        drawable.setCircular(true);
        setImageDrawable(drawable);
    }
}

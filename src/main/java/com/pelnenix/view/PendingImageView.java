package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tells a listener whenever it is given a drawable (null included), so the layout
 * around it can swap its progress indicator for the image once it has arrived.
 */
public class PendingImageView extends ImageView
{
    public interface OnDrawableChangeListener
    {
        void onDrawableChange(Drawable newDrawable);
    }

    private OnDrawableChangeListener onDrawableChangeListener;

    public PendingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnDrawableChangeListener(OnDrawableChangeListener listener)
    {
        onDrawableChangeListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        if (onDrawableChangeListener != null)
        {
            onDrawableChangeListener.onDrawableChange(drawable);
        }
    }
}

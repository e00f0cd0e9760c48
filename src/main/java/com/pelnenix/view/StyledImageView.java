/*
 * Lets StyleManager pick this view's image from the theme. The themedImage attribute is mapped to
 * IMAGE_KEY, and the resolved values are kept in styleValues. loadTheme runs at construction and
 * again on each later refreshThemeValues call. setThemedImage is the IThemeable callback that
 * receives the drawable.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * ImageView whose image (attribute themedImage) the event's theme can replace.
 */
public class StyledImageView extends ImageView implements IThemeable
{
    private static final SparseArray<Integer> STYLE_MAP = new SparseArray<Integer>();

    static
    {
        STYLE_MAP.put(R.styleable.StyledImageView_themedImage, StyleConstants.IMAGE_KEY);
    }

    private SparseArray<Integer> styleValues;

    public StyledImageView(Context context)
    {
        this(context, null);
    }

    public StyledImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With the one-argument constructor there are no attributes, so no style is read and
        // styleValues stays null.
        if (attrs != null)
        {
            TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.StyledImageView);
            styleValues = StyleManager.initializeStyle(context, style, this, STYLE_MAP);
            refreshThemeValues();
        }
    }

    @Override
    public void refreshThemeValues()
    {
        StyleManager.loadTheme(this, styleValues);
    }

    @Override
    public void setThemedImage(Drawable drawable)
    {
        // A null drawable leaves the image from the layout in place rather than clearing it.
        if (drawable != null)
            setImageDrawable(drawable);
    }
}

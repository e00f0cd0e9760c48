/*
 * Gives a linear layout a background that StyleManager sets from the theme. The styledBackground
 * attribute maps to the BACKGROUND key, and loadTheme applies the resolved values at construction
 * and on each later refreshThemeValues call. The themed drawable arrives through setThemedImage
 * and becomes the background. The highlightable flag is only read from XML and exposed through
 * getHighlightable; nothing here acts on it.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * LinearLayout whose background comes from the theme (attribute styledBackground). A highlightable
 * layout gets a background that lights up when pressed, focused or selected.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable
{
    private static final SparseArray<Integer> STYLE_MAP = new SparseArray<Integer>();

    static
    {
        STYLE_MAP.put(R.styleable.StyledLinearLayout_styledBackground, StyleConstants.BACKGROUND);
    }

    private SparseArray<Integer> styleValues;
    private boolean highlightable;

    public StyledLinearLayout(Context context)
    {
        this(context, null);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Without attributes, highlightable stays false and styleValues stays null.
        if (attrs != null)
        {
            TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
            // Read from the same TypedArray before initializeStyle is given it; it is false when
            // the attribute is absent.
            highlightable = style.getBoolean(R.styleable.StyledLinearLayout_highlightable, false);
            styleValues = StyleManager.initializeStyle(context, style, this, STYLE_MAP);
            refreshThemeValues();
        }
    }

    public boolean getHighlightable()
    {
        return highlightable;
    }

    @Override
    public void setThemedImage(Drawable drawable)
    {
        // A null drawable removes the background, whereas StyledImageView ignores null.
        setBackground(drawable);
    }

    @Override
    public void refreshThemeValues()
    {
        StyleManager.loadTheme(this, styleValues);
    }
}

/*
 * Reads the button's theme attributes from XML, has StyleManager resolve them into style values,
 * and applies them through the same static refresh that StyledTextView uses, so buttons and text
 * views are themed the same way. STYLE_MAP links each styleable index to a StyleConstants key, and
 * initializeStyle returns the values under those keys for refreshThemeValues to read.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Button whose text colour and background come from the theme (attributes styledTextColor and
 * styledBackground).
 */
public class StyledButton extends Button implements IThemeable
{
    /**
     * Styleable index to StyleConstants key; shared by every instance and filled once in the
     * static block below.
     */
    private static final SparseArray<Integer> STYLE_MAP = new SparseArray<Integer>();

    static
    {
        STYLE_MAP.put(R.styleable.StyledButton_styledBackground, StyleConstants.BACKGROUND);
        STYLE_MAP.put(R.styleable.StyledButton_styledTextColor, StyleConstants.TEXT_COLOR);
    }

    private SparseArray<Integer> styleValues;

    public StyledButton(Context context)
    {
        this(context, null);
    }

    public StyledButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A button built in code has no attributes, so it reads no style and styleValues stays
        // null; the shared refresh skips the text colour when the map is null.
        if (attrs != null)
        {
            TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.StyledButton);
            styleValues = StyleManager.initializeStyle(context, style, this, STYLE_MAP);
            refreshThemeValues();
        }
    }

    @Override
    public void refreshThemeValues()
    {
        StyledTextView.refreshThemeValues(this, styleValues);
    }

    /**
     * Left empty: a button takes no themed image.
     */
    @Override
    public void setThemedImage(Drawable drawable)
    {
    }
}

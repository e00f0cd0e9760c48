/*
 * Gives a text view its background and text colour from the theme, and holds the static refresh
 * that StyledButton also uses. Construction maps styledBackground and styledTextColor to
 * StyleConstants keys, lets StyleManager resolve them into styleValues, and applies them at once.
 * refreshThemeValues repeats that step whenever the theme has to be applied again.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * TextView whose text colour and background come from the theme (attributes styledTextColor and
 * styledBackground).
 */
public class StyledTextView extends TextView implements IThemeable
{
    private static final SparseArray<Integer> STYLE_MAP = new SparseArray<Integer>();

    static
    {
        STYLE_MAP.put(R.styleable.StyledTextView_styledBackground, StyleConstants.BACKGROUND);
        STYLE_MAP.put(R.styleable.StyledTextView_styledTextColor, StyleConstants.TEXT_COLOR);
    }

    /**
     * StyleConstants key to a resolved resource id; null when the view was built without
     * attributes.
     */
    private SparseArray<Integer> styleValues;

    public StyledTextView(Context context)
    {
        this(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (attrs != null)
        {
            TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.StyledTextView);
            styleValues = StyleManager.initializeStyle(context, style, this, STYLE_MAP);
            refreshThemeValues();
        }
    }

    @Override
    public void setThemedImage(Drawable drawable)
    {
        // Themed images become the background.
        setBackground(drawable);
    }

    @Override
    public void refreshThemeValues()
    {
        refreshThemeValues(this, styleValues);
    }

    /**
     * Gives a text view (this one or a StyledButton) the theme's background and text colour.
     */
    static void refreshThemeValues(TextView view, SparseArray<Integer> styleValues)
    {
        // StyleManager sets the background from the same map; only the text colour is set here.
        StyleManager.refreshBackgroundForView(view, styleValues);
        // A null map or a missing TEXT_COLOR entry leaves the layout's colour unchanged. Otherwise
        // the stored id is loaded as a ColorStateList, so pressed or disabled states keep their
        // own colours.
        Integer textColor = styleValues == null ? null : styleValues.get(StyleConstants.TEXT_COLOR);
        if (textColor != null)
            view.setTextColor(view.getResources().getColorStateList(textColor));
    }
}

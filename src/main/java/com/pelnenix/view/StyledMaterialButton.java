package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A themed button in the app's flat material look (a detail page's tag buttons).
 */
public class StyledMaterialButton extends StyledButton
{
    public StyledMaterialButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setAllCaps(false);
    }
}

/*
 * Tints the top compound drawable (index 1 of getCompoundDrawables, ordered left, top, right,
 * bottom) to show the button's selected state.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.appzKdGybuBUF.R;

public class CustomToggleButton extends Button {

    public CustomToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The selected flag and the tint are set together here, so callers should use this method
     * rather than setSelected alone, or the icon colour falls out of step.
     */
    public void setCheckedState(final boolean isChecked) {
        setSelected(isChecked);
        final Drawable[] drawables = getCompoundDrawables();

        if (isChecked) {
            drawables[1].setColorFilter(getResources().getColor(R.color.list_section_header_base), PorterDuff.Mode.SRC_ATOP);

        } else {
            drawables[1].setColorFilter(getResources().getColor(R.color.cc_dark_grey), PorterDuff.Mode.SRC_ATOP);
        }

    }
}

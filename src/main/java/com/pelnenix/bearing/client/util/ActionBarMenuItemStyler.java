package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Builds text buttons for the action bar, used as menu item action views.
 */
public final class ActionBarMenuItemStyler
{
    private ActionBarMenuItemStyler()
    {
    }

    /**
     * A clickable TextView in textColor (a colour value) whose background is the colour resource
     * pressedColor while pressed and normalColor otherwise. The caller sets its text.
     */
    public static TextView getStyledTextActionView(Context context, int textColor, int pressedColor, int normalColor, View.OnClickListener listener)
    {
        TextView view = new TextView(context);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        view.setPadding(padding, 0, padding, 0);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(context.getResources().getColor(pressedColor)));
        background.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(normalColor)));
        view.setBackgroundDrawable(background);
        view.setClickable(true);
        view.setOnClickListener(listener);
        return view;
    }
}

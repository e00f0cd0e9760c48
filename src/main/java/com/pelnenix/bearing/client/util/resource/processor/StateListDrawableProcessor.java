package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Drawables in the order {unselected, selected}: the selected one shows while the view is selected
 * or pressed, the unselected one otherwise.
 */
public class StateListDrawableProcessor implements IDrawableProcessor
{
    @Override
    public Drawable process(Resources resources, Drawable[] drawables)
    {
        StateListDrawable states = new StateListDrawable();
        Drawable selected = drawables.length > 1 ? drawables[1] : null;
        if (selected != null)
        {
            states.addState(new int[] {android.R.attr.state_selected}, selected);
            states.addState(new int[] {android.R.attr.state_pressed}, selected);
        }
        if (drawables[0] != null)
        {
            states.addState(new int[] {}, drawables[0]);
        }
        return states;
    }
}

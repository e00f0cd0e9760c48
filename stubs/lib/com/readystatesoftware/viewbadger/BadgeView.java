package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stands in for the view badger library's BadgeView: a small rounded label showing a count at the
 * top right of its target. The target is wrapped in a FrameLayout (taking the target's place in
 * its parent, if it has one) that holds the target and the badge; getParent() is that container.
 */
public class BadgeView extends TextView
{
    private final View target;
    private final GradientDrawable background = new GradientDrawable();

    /**
     * @param hidden whether the badge starts hidden (until setCount gives a count above zero)
     */
    public BadgeView(Context context, View target, boolean hidden)
    {
        super(context);
        this.target = target;

        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * density);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int padding = (int) (4 * density);
        setPadding(padding, 0, padding, 0);
        setVisibility(hidden ? View.GONE : View.VISIBLE);

        FrameLayout container = new FrameLayout(context);
        ViewParent parent = target.getParent();
        if (parent instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            group.removeView(target);
            group.addView(container, index, params);
        }
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    /** Shows count when it is above zero, otherwise hides the badge. */
    public static void setCount(BadgeView badge, int count)
    {
        badge.setText(String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public View getTarget()
    {
        return target;
    }

    /** Distance in pixels from the top and right edges of the target. */
    public void setBadgeMargin(int margin)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.topMargin = margin;
        params.rightMargin = margin;
        setLayoutParams(params);
    }

    public void setBadgeBackgroundColor(int color)
    {
        background.setColor(color);
        invalidate();
    }
}

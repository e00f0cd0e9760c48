/*
 * Reads the theme divider once, reserves space for it after each child in getItemOffsets, and
 * paints it into that space in onDraw. Both use size(), so the gap and the drawn divider match. A
 * theme without a divider gets zero offsets and nothing drawn.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider (android:listDivider) between the rows of a RecyclerView, below
 * each row for a vertical list (orientation 1) or right of it for a horizontal one (0).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation)
    {
        // Resolved against the context's theme. The array is recycled right after getDrawable and
        // is not used again.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    private int size()
    {
        if (divider == null)
        {
            return 0;
        }
        // A divider of intrinsic height 2 in a vertical list gives 2. A ColorDrawable reports -1
        // and falls back to 1 pixel.
        int size = orientation == 1 ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        return size > 0 ? size : 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (divider == null)
        {
            return;
        }
        // Visits only attached children, and the last one gets a divider as well, since no index
        // is skipped.
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == 1)
            {
                // Starts past the child's bottom margin, at the space getItemOffsets reserved, and
                // spans the parent's width inside its padding.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size());
            }
            else
            {
                // The horizontal case: starts past the right margin and spans the parent's height
                // inside its padding.
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + size(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Orientation 1 reserves the divider's thickness below each child; any other value
        // reserves it to the right. Nothing is added above or to the left.
        if (orientation == 1)
        {
            outRect.set(0, 0, 0, size());
        }
        else
        {
            outRect.set(0, 0, size(), 0);
        }
    }
}

/*
 * Avatar version of the pending image layout, which also exposes a text view for default initials.
 * Its drawable-change listener counts calls. The image view is revealed on the first non-null
 * drawable, or on any call after the first, even a null one. resetDrawableChangeCount sets the
 * count back to zero, so the next change must again be non-null to reveal the image.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;

public class PersonAvatarPendingImageLayout extends PendingImageLayout {
    private TextView defaultInitials;
    /**
     * This counts every listener call, null or not, since the last reset.
     */
    private int drawableChangeCount = 0;

    public PersonAvatarPendingImageLayout(Context context) {
        super(context);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PersonAvatarPendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void findViews() {
        super.findViews();

       // super.findViews runs first so the base class's fields and listener are in place before
       // the initials view is looked up.
       defaultInitials = (TextView) findViewById(R.id.default_person_initials);
    }

    @Override
    public PendingImageView.OnDrawableChangeListener getOnDrawableChangeListener() {
        return new PendingImageView.OnDrawableChangeListener() {
            @Override
            public void onDrawableChange(Drawable newDrawable) {
                /*
                 * The image only needs to succeed once to stop the
                 * progressbar and show the image view
                 */
                if (newDrawable != null || drawableChangeCount > 0) {
                    getProgressBar().setVisibility(View.GONE);
                    getImageView().setVisibility(View.VISIBLE);
                }

                // The count goes up after the check. For example, a first call with null leaves
                // the progress bar showing and sets the count to 1. A second null call then
                // reveals the image view.
                drawableChangeCount++;
            }
        };
    }

    public TextView getInitialsTextView() {
        return defaultInitials;
    }

    /**
     * Allows for one more "success"
     */
    public void resetDrawableChangeCount() {
        this.drawableChangeCount = 0;
    }
}

/*
 * Shows a block of text capped at five lines, with a show-more/show-less indicator that animates
 * the text view's height between five lines and its full length. setExpandableData stores the text
 * and flags a one-time relayout. On the next measure pass the text is measured at unlimited lines
 * to decide whether the indicator is needed at all. Clicking the indicator runs the height
 * animation, and only when it ends is the collapsed flag in the ExpandableText model flipped and
 * the line cap applied. findViews runs from onFinishInflate, and it must run before
 * setExpandableData, which writes into the text view.
 */
package com.pelnenix.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ExpandableText;
import com.pelnenix.bearing.client.util.NXLinkify;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    /**
     * Written only by the animator listener; it is true from animation start to animation end.
     */
    private boolean isAnimating;

    protected TextView showMoreIndicator;
    protected TextView mainTextContent;

    /**
     * The collapsed/expanded state lives in this model object, not in the view.
     */
    ExpandableText data;

    public ExpandableTextView(Context context) {
        super(context);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(View view) {
        if (showMoreIndicator.getVisibility() == View.VISIBLE) {
            // The label shows the state the text is heading to: expanded text is about to
            // collapse, so it reads "show more".
            showMoreIndicator.setText(!data.isCollapsed() ? R.string.expandable_text_show_more : R.string.expandable_text_show_less);
            fireExpandCollapseAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while animating takes touches away from the children, so the indicator
        // cannot start a second animation before the first one ends.
        return isAnimating;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViews();
    }

    /**
     * Used when you create a generic view that is used for different data
     *
     * @return the main text view
     */
    public TextView getTextView() {
        return mainTextContent;
    }

    /**
     * Used to make sure we lay out content
     */
    private boolean relayout = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the line-count check once per setExpandableData call and skips it while the view is
        // GONE. In that case the flag stays set until the view is measured while visible.
        if (relayout && getVisibility() != View.GONE) {
            //Disallow future relayouts
            relayout = false;

            //Always gone here
            showMoreIndicator.setVisibility(View.GONE);

            //Unlimited lines
            mainTextContent.setMaxLines(Integer.MAX_VALUE);

            //Layout the description and the informational message clearly
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // The indicator appears only when the full text is longer than five lines. For
            // example, 5 lines leave it hidden, and 6 lines show it.
            if (mainTextContent.getLineCount() > 5) {
                //Set to 5 lines if still collapsed
                if (data.isCollapsed())
                    mainTextContent.setMaxLines(5);

                showMoreIndicator.setText(data.isCollapsed() ? R.string.expandable_text_show_more : R.string.expandable_text_show_less);
                showMoreIndicator.setVisibility(View.VISIBLE);
                // A second measure is needed because the max-lines cap and the indicator's
                // visibility have just changed.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void fireExpandCollapseAnimation() {

        final ObjectAnimator a;
        if (data.isCollapsed()) {
            // Expanding targets the baseline y of the last line, which getLineBounds returns, so
            // the animated height reaches the end of the text.
            final int targetHeight = mainTextContent.getLineBounds(mainTextContent.getLineCount() - 1, null);
            a = ObjectAnimator.ofInt(mainTextContent, "height", targetHeight);
            a.setDuration(300);
        } else {
            // Line index 4 is the fifth line, which matches the five-line cap used when collapsed.
            final int targetHeight = mainTextContent.getLineBounds(4, null);
            a = ObjectAnimator.ofInt(mainTextContent, "height", targetHeight);
            a.setDuration(300);
        }

        a.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The state flips here, at the end of the animation. During the animation
                // isCollapsed still reports the old state, and both branches above depend on that.
                data.setIsCollapsed(!data.isCollapsed());
                if (data.isCollapsed()) {
                    mainTextContent.setMaxLines(5);
                } else {
                    mainTextContent.setMaxLines(Integer.MAX_VALUE);
                }
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        a.start();
    }

    private void findViews() {
        mainTextContent = (TextView) findViewById(com.pelnenix.appzKdGybuBUF.R.id.view_session_detail_description);
        showMoreIndicator = (TextView) findViewById(com.pelnenix.appzKdGybuBUF.R.id.view_session_detail_show_more);
        // Clicks are listened for only on the indicator, not on the text itself.
        showMoreIndicator.setOnClickListener(this);
    }

    public void setExpandableData(ExpandableText data) {
        // The flag is set before the new text lands, so the next onMeasure recomputes the line
        // count and the indicator.
        relayout = true;

        NXLinkify.setDescription(data.getText(), mainTextContent, getContext());

        this.data = data;
    }
}

/*
 * Pairs a PendingImageView with a progress bar and shows the progress bar until the image view
 * reports a loaded drawable. After inflation, findViews looks up both children and registers a
 * drawable-change listener. The listener's first non-null drawable hides the progress bar and
 * reveals the image. Nothing here switches them back. Subclasses can override findViews and
 * getOnDrawableChangeListener, and because findViews fetches the listener through the overridable
 * method, a subclass's listener is the one installed.
 */
package com.pelnenix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelnenix.appzKdGybuBUF.R;

public class PendingImageLayout extends FrameLayout {
    private PendingImageView mainImageView;
    private ProgressBar progressBar;

    public PendingImageLayout(Context context) {
        this(context, null);
    }

    public PendingImageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PendingImageLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * This depends on the inflated children, so it is only valid from onFinishInflate onward.
     */
    protected void findViews() {
        mainImageView = (PendingImageView) findViewById(R.id.image_view);
        // The progress bar's ID comes from the polling SDK's R class, not the app's.
        progressBar = (ProgressBar) findViewById(com.cvent.pollingsdk.R.id.progress_bar);

        mainImageView.setOnDrawableChangeListener(getOnDrawableChangeListener());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViews();
    }

    public ImageView getImageView() {
        return mainImageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public PendingImageView.OnDrawableChangeListener getOnDrawableChangeListener() {
        return new PendingImageView.OnDrawableChangeListener() {
            @Override
            public void onDrawableChange(Drawable newDrawable) {
                // A null drawable is ignored, so the progress bar keeps spinning until a real
                // image arrives.
                if (newDrawable != null) {
                    progressBar.setVisibility(View.GONE);
                    mainImageView.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}

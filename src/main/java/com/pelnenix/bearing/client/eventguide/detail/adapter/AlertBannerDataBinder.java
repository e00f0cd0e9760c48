/*
 * Supplies exactly one row to a RecyclerViewListBindAdapter: an alert banner with action text and
 * a dismiss icon. When a callback is present, the banner shows actionText and sends taps to
 * onBannerClick. Tapping the dismiss icon calls onDismiss if there is a callback. It then
 * collapses the banner by animating its height to zero, and finally hides both the banner and its
 * divider.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;

public class AlertBannerDataBinder extends RecyclerViewDataBinder<AlertBannerDataBinder.ViewHolder> {
    /**
     * Banner text; it is written to the view only when a callback is set.
     */
    private String actionText;
    /**
     * May be null. In that case the banner keeps its inflated text and gets no click listener, but
     * dismissing still animates.
     */
    private AlertBannerCallback callback;

    /**
     * Caches the banner layout, its text, the divider under it and the dismiss icon.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout banner;
        private final View divider;
        private final ImageView dismissIcon;
        private final TextView text;

        public ViewHolder(View view) {
            super(view);
            this.text = (TextView) view.findViewById(R.id.view_session_detail_alert_banner_text);
            this.banner = (RelativeLayout) view.findViewById(R.id.session_detail_alert_banner_main_content);
            this.divider = view.findViewById(R.id.session_detail_alert_banner_divider);
            this.dismissIcon = (ImageView) view.findViewById(R.id.view_session_detail_alert_banner_dismiss_image);
        }
    }

    public AlertBannerDataBinder(RecyclerViewListBindAdapter bindAdapter, String actionText, AlertBannerCallback callback) {
        super(bindAdapter);
        this.actionText = actionText;
        this.callback = callback;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.session_detail_alert_banner, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(final ViewHolder holder, int position) {
        // Text and banner click listener are set only together, and only when a callback exists.
        if (this.callback != null) {
            holder.text.setText(this.actionText);
            holder.banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertBannerDataBinder.this.callback.onBannerClick();
                }
            });
        }
        holder.dismissIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is notified first, so it runs before the collapse animation starts.
                if (AlertBannerDataBinder.this.callback != null) {
                    AlertBannerDataBinder.this.callback.onDismiss();
                }
                // Animates from the banner's current measured height down to 0. For a 120 px
                // banner, frames write heights such as 120, 80, 30 and 0 into its layout params,
                // which shrinks it in place.
                ValueAnimator alertBannerAnim = ValueAnimator.ofInt(holder.banner.getMeasuredHeight(), 0);
                alertBannerAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                        ViewGroup.LayoutParams layoutParams = holder.banner.getLayoutParams();
                        // The height has to be written back through setLayoutParams so that the
                        // view lays out again on each frame.
                        layoutParams.height = val;
                        holder.banner.setLayoutParams(layoutParams);
                    }
                });
                // 300 ms with AccelerateInterpolator: the collapse starts slowly and speeds up.
                alertBannerAnim.setDuration(300L);
                alertBannerAnim.setInterpolator(new AccelerateInterpolator());
                alertBannerAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the height reaches 0, the banner and divider are set GONE so both
                        // drop out of layout; the divider itself is never animated, only hidden
                        // here.
                        holder.banner.setVisibility(View.GONE);
                        holder.divider.setVisibility(View.GONE);
                    }
                });
                alertBannerAnim.start();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Always one banner row, whatever the callback or text.
        return 1;
    }
}

package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appzKdGybuBUF.R;

/**
 * The layout and logic for a generic "card" (or row) in a list. This widget
 * contains an image and a description
 */
public class ImageCardLayout extends LinearLayout {
    ImageView imageView;
    LinearLayout cardDescription;

    public ImageCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.custom_image_card_layout, this, true);
    }

    public ImageCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_image_card_layout, this, true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These run after super so that getMeasuredHeight() below is this view's own height, to
        // compare against the children's total.
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(cardDescription, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int descriptionHeight = cardDescription.getMeasuredHeight();
        int imageHeight = imageView.getMeasuredHeight();

        /*
         * Let children crop the image so the description can fit
         */
        if (imageHeight + descriptionHeight > getMeasuredHeight()) {
            // Caps the image at the card height minus the description's. For example, image 300,
            // description 100, card 350: 400 overflows, so the image is limited to 250.
            int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredHeight() - descriptionHeight), MeasureSpec.AT_MOST);

            imageView.measure(widthMeasureSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int imageHeight = imageView.getMeasuredHeight();

        imageView.layout(0, 0, r - l, imageHeight);

        int descriptionHeight = cardDescription.getMeasuredHeight();

        int descriptionTop = imageHeight;

        // Pins the description to the bottom edge when it would overflow, so it overlaps the image
        // instead of being cut off.
        if (descriptionTop > (b - t) - descriptionHeight) {
            descriptionTop = (b - t) - descriptionHeight;
        }

        cardDescription.layout(0, descriptionTop, r - l, descriptionTop + descriptionHeight);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cardDescription = (LinearLayout) findViewById(R.id.card_description_container);
        imageView = (ImageView) findViewById(R.id.imageView);
    }
}

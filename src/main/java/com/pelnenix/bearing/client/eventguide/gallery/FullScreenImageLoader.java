/*
 * Collects photos through the add and clear methods, then show opens them in a full-screen black
 * Dialog holding a ViewPager. Each page is an ImageView created on demand and loaded with Glide.
 * show copies the list, so photos added after a viewer opens only appear in the next one.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows photos full screen: the photos added, one page each, opened at the one asked for; the
 * user swipes between them and Back closes the viewer.
 */
public class FullScreenImageLoader
{
    private final Context context;
    /**
     * May hold duplicates: addAsset and addAllAssets do not check, only show does.
     */
    private final List<Asset> assets = new ArrayList<Asset>();

    public FullScreenImageLoader(Context context)
    {
        this.context = context;
    }

    /**
     * The photos of one item (a session's photos).
     */
    public FullScreenImageLoader(Context context, String entityTableName, String entityOid)
    {
        this(context);
    }

    public void clearAllAssets()
    {
        assets.clear();
    }

    public void addAllAssets(List<Asset> photos)
    {
        assets.addAll(photos);
    }

    public void addAsset(Asset asset)
    {
        assets.add(asset);
    }

    /**
     * Opens the viewer at the asset (added first if it is not among the photos).
     */
    public void show(Asset asset)
    {
        // contains uses equals, so an equal asset already in the list is not added twice.
        if (!assets.contains(asset))
        {
            assets.add(asset);
        }
        // The open pager works on this copy, so its page count cannot change under it when assets
        // is edited later.
        final List<Asset> pages = new ArrayList<Asset>(assets);
        ViewPager pager = new ViewPager(context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object)
            {
                // instantiateItem returns the ImageView itself as the page key, so identity
                // decides the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                Asset page = pages.get(position);
                ImageView image = new ImageView(container.getContext());
                image.setContentDescription(page.getCaption());
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // With no URL the page stays blank, though its caption is still set as content
                // description.
                if (!TextUtils.isEmpty(page.getAssetUrl()))
                {
                    GlideImageLoader.loadImage(image, BucketUtil.parseBucketFlag(page.getAssetUrl()));
                }
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object)
            {
                // Removes the same ImageView that instantiateItem added.
                container.removeView((View) object);
            }
        });
        // The asset is always in pages (see above), so the index is never -1; for [A, B, C] and
        // show(B) the pager opens at 1. With duplicates the first equal one wins.
        pager.setCurrentItem(pages.indexOf(asset));
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
        dialog.show();
    }
}

/*
 * Shows one row holding a grid of photo thumbnails, as many as fit the grid's width, with a
 * show-all button at the end when not every photo fits. Binding is put off with post until the
 * grid has a width. It then reloads the full-screen loader with every photo, rebuilds the grid's
 * children, and wires each thumbnail to open the shared full-screen viewer. The show-all button
 * opens a grid gallery for the entity. The table name and oid given at construction feed both the
 * loader and the gallery link.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryMode;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.PendingImageLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Photos section in Detail Recycler View.
 * This adapter manages all the photos thumbnails and a "Show All Button" for all the rest of
 * photos associated to the current entity.
 */

public class PhotoDataBinder<T extends PhotoDataBinder.ViewHolder> extends RecyclerViewDataBinder<T> {
    /**
     * Protected, so subclasses can see it. Its getAllSortedPhotos() order is used for both the
     * thumbnails and the full-screen viewer.
     */
    protected DetailPhotosModel photos;
    private FullScreenImageLoader fullScreenImageLoader;
    private String entityTableName;
    private String entityOid;
    private View.OnClickListener onPhotoClickListener;
    /**
     * Pixel width of one thumbnail, read once from R.dimen.thumbnail_size. It divides the grid
     * width to give the number of cells.
     */
    private int thumbSize;

    public PhotoDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, DetailPhotosModel photos, String tableName, String oid, Context context) {
        super(dataBindAdapter);
        this.photos = photos;
        this.fullScreenImageLoader = new FullScreenImageLoader(context, tableName, oid);
        this.entityTableName = tableName;
        this.entityOid = oid;
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
    }

    @Override
    public T newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_detail_row_photos, parent, false);
        return (T) new ViewHolder(mainLayout);
    }

    @Override
    public void bindViewHolder(T holder, int position) {
        // Photos are read from the model again on every bind, so the grid shows the model's
        // current list.
        populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
    }

    protected void populatePhotos(final GridLayout gridLayout, final List<Asset> photos) {
        // Put off with post so that getWidth() is read after the grid has been laid out. At bind
        // time a newly inflated grid can still report a width of zero.
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                setupPhotoThumbs(gridLayout, gridLayout.getWidth(), photos);
            }
        });
    }

    private void setupPhotoThumbs(final GridLayout gridLayout, int layoutWidth, final List<Asset> photos) {
        LayoutInflater layoutInflater = LayoutInflater.from(gridLayout.getContext());

        //Load all the photos to the gallery. They will be displayed in the full screen gallery in the current order
        fullScreenImageLoader.clearAllAssets();
        fullScreenImageLoader.addAllAssets(photos);

        // Clearing first makes each rebind start from an empty grid instead of adding to
        // thumbnails from an earlier pass.
        gridLayout.removeAllViews();

        //Number of thumbnails to show
        int maxNumThumbs = thumbSize > 0 ? layoutWidth / thumbSize : 1;

        // The button is needed only when photos outnumber the cells. When the photo count equals
        // the cell count, all of them fit and no button is added.
        boolean addShowAllButton = photos.size() > maxNumThumbs;

        // Example: a width of 1000 px and a thumbSize of 200 give 5 cells. With 7 photos, 4
        // thumbnails load and the button takes the fifth cell; with 3 photos, all 3 load and there
        // is no button.
        int numThumbsToLoad = addShowAllButton ? maxNumThumbs - 1 : photos.size();

        for (Asset photo : photos) {
            if (numThumbsToLoad == 0) {
                break;
            }

            PendingImageLayout photoThumb = (PendingImageLayout) layoutInflater.inflate(R.layout.photo_thumb_in_detail, gridLayout, false);

            // When the asset has no thumbnail URL, one is derived from its full asset URL instead.
            String thumbUrl = TextUtils.isEmpty(photo.getThumbnailUrl()) ?
                    BucketUtil.parseThumbBucketFlag(photo.getAssetUrl()) :
                    photo.getThumbnailUrl();

            //If we don't have a thumbnail url don't show the image and skip to the next available
            if (!TextUtils.isEmpty(thumbUrl)) {
                GlideImageLoader.loadImage(photoThumb.getImageView(), thumbUrl, com.pelnenix.bearing.R.drawable.icon_photo_error);
                // The asset is stored as the tag so that the one shared click listener knows which
                // photo to open.
                photoThumb.setTag(photo);
                photoThumb.setOnClickListener(getOnPhotoClickListener());
                gridLayout.addView(photoThumb);

                // The counter drops only when a thumbnail is actually added. A photo with no
                // usable URL therefore uses up no cell, and the next photo takes its place.
                numThumbsToLoad--;
            }
        }

        if (addShowAllButton) {
            View showAllButton = layoutInflater.inflate(R.layout.show_all_button_in_photo_thumb, gridLayout, false);

            showAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CompassUriBuilder compassUriBuilder = new CompassUriBuilder("nx://gallery");
                    compassUriBuilder.appendQueryParameter("galleryMode", String.valueOf(GalleryMode.GRID));
                    compassUriBuilder.appendQueryParameter("tableName", entityTableName);
                    compassUriBuilder.appendQueryParameter("oid", entityOid);

                    Bundle extras = new Bundle();
                    ArrayList<Asset> dataSource = new ArrayList<>();
                    dataSource.addAll(photos);
                    extras.putParcelableArrayList("allPhotos", dataSource);

                    IntentBuilder intentBuilder = new IntentBuilder();
                    Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), compassUriBuilder.toString());
                    intent.putExtras(extras);
                    view.getContext().startActivity(intent);
                }
            });

            gridLayout.addView(showAllButton);
        }
    }

    private View.OnClickListener getOnPhotoClickListener() {
        if (onPhotoClickListener == null) {
            onPhotoClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The instanceof check ignores views with no Asset tag. The viewer opens at
                    // the tapped asset, within the list loaded in setupPhotoThumbs.
                    if (v.getTag() instanceof Asset) {
                        fullScreenImageLoader.show((Asset) v.getTag());
                    }
                }
            };
        }
        return onPhotoClickListener;
    }

    @Override
    public int getItemCount() {
        // The whole grid is one row, however many photos there are.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        GridLayout gridLayout;

        public ViewHolder(View view) {
            super(view);
            gridLayout = (GridLayout) view.findViewById(R.id.photos_grid_layout);
        }

    }
}

/*
 * Builds a GridView of thumbnails for the photo list in the arguments, with auto-fit columns of
 * the thumbnail dimension's width. A tap hands the tapped photo to a single FullScreenImageLoader
 * already holding every photo, so the viewer can swipe across the whole set.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.PendingImageLayout;

import java.util.List;

/**
 * All the photos of an item as a grid of thumbnails (extra "allPhotos", under
 * "com.pelnenix.extraData" in the arguments); a tap opens that photo in the full-screen viewer.
 */
public class GalleryGridFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both the arguments and the nested extra-data bundle must be present, and the list
        // non-null, or this line or addAllAssets throws.
        final List<Asset> photos = getArguments().getBundle("com.pelnenix.extraData").getParcelableArrayList("allPhotos");
        final FullScreenImageLoader fullScreenImageLoader = new FullScreenImageLoader(getActivity());
        // Preloading all photos means show finds the tapped one present and opens at its index
        // instead of appending it.
        fullScreenImageLoader.addAllAssets(photos);

        GridView grid = new GridView(inflater.getContext());
        grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.thumbnail_size));
        grid.setNumColumns(GridView.AUTO_FIT);
        // Resource id 0 is never used because getView is overridden and inflates its own layout.
        grid.setAdapter(new ArrayAdapter<Asset>(inflater.getContext(), 0, photos)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A new view is inflated on every call; convertView is not reused.
                PendingImageLayout photoThumb = (PendingImageLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_thumb_in_detail, parent, false);
                Asset photo = getItem(position);
                // When the photo has no thumbnail URL, one is derived from its asset URL through
                // BucketUtil.
                String thumbUrl = TextUtils.isEmpty(photo.getThumbnailUrl()) ?
                        BucketUtil.parseThumbBucketFlag(photo.getAssetUrl()) :
                        photo.getThumbnailUrl();
                GlideImageLoader.loadImage(photoThumb.getImageView(), thumbUrl, com.pelnenix.bearing.R.drawable.icon_photo_error);
                return photoThumb;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is backed by this same list, so the grid position indexes photos
                // directly.
                fullScreenImageLoader.show(photos.get(position));
            }
        });
        return grid;
    }
}

/*
 * Builds its view in code as a single LoadableImageView. On each start it points the view at the
 * current banner URL from the event settings and hides it when the setting is empty.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;

/**
 * The selected event's banner (image at the url of event setting "banner_image_url"), shown along
 * the bottom of a guide screen. Without a banner the fragment shows nothing.
 */
public class BannerFragment extends Fragment
{
    public static final String BANNER_TAG = "banner_fragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LoadableImageView banner = new LoadableImageView(getActivity());
        banner.setAdjustViewBounds(true);
        banner.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Full width, with height taken from the image; adjustViewBounds keeps the image's aspect
        // ratio.
        banner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return banner;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LoadableImageView banner = (LoadableImageView) getView();
        // Read on every start, so a banner changed while the fragment was stopped shows on return.
        String url = EventSetting.settingValueForName("banner_image_url");
        if (TextUtils.isEmpty(url))
        {
            // Clears any earlier image before hiding the view.
            banner.setLoadable(null);
            banner.setVisibility(View.GONE);
        }
        else
        {
            banner.setLoadable(new ListLoadable(url));
            banner.setVisibility(View.VISIBLE);
        }
    }
}

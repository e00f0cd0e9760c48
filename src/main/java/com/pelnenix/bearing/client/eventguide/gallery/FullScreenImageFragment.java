/*
 * Fills the launch-area layout with the event's launch buttons and, when the event has a home
 * image URL, shows that image above them. A background task fetches the launch items and the image
 * setting. The main-thread step then adds one view per item and starts the bitmap load with this
 * fragment as callback. didLoad shows the bitmap only when it answers the request kept in
 * imageLoadable.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * A screen-filling image of the event (event setting "tablet_home_image_url"; none: the image is
 * hidden) with the event's launch buttons along its bottom. The buttons' clicks go to the host
 * activity (the guide), which opens the launch item.
 */
public class FullScreenImageFragment extends Fragment implements ILoadableHandler.Callback
{
    private ImageView image;
    /**
     * The outstanding image request; didLoad compares by identity, so a bitmap for any other
     * loadable is ignored.
     */
    private ILoadable imageLoadable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        image = (ImageView) view.findViewById(R.id.full_screen_image);
        // Stays hidden unless a real bitmap arrives, so a missing URL or failed load leaves no
        // empty image area.
        image.setVisibility(View.GONE);
        // Outside the guide activity a fresh BitmapHandler is used instead of the activity's
        // shared one.
        final ILoadableHandler handler = getActivity() instanceof GuideActivity ? ((GuideActivity) getActivity()).getBitmapHandler() : new BitmapHandler(null);
        final LaunchButtonDataSource source = new LaunchButtonDataSource(getActivity(), handler);
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // Runs off the main thread before onPostExecute reads getCount and inflateItem
                // from the same source; its return value is not used.
                source.getLaunchItems();
                return EventSetting.settingValueForName("tablet_home_image_url");
            }

            @Override
            protected void onPostExecute(String imageUrl)
            {
                // The view can be gone if the fragment was torn down while the task ran; then
                // nothing is touched.
                ViewGroup launchArea = getView() == null ? null : (ViewGroup) getView().findViewById(R.id.launch_area);
                if (launchArea == null)
                {
                    return;
                }
                // Clearing first keeps the buttons from doubling if the view is filled again.
                launchArea.removeAllViews();
                for (int i = 0; i < source.getCount(); i++)
                {
                    launchArea.addView(source.inflateItem(i, launchArea));
                }
                if (!TextUtils.isEmpty(imageUrl))
                {
                    imageLoadable = new ListLoadable(imageUrl);
                    ((ListLoadable) imageLoadable).setIcon(false);
                    handler.load(imageLoadable, FullScreenImageFragment.this);
                }
            }
        }.execute();
    }

    @Override
    public void didLoad(ILoadable loadable, Bitmap bitmap, boolean isDefault)
    {
        // A default bitmap (isDefault true) or null keeps the image hidden rather than showing a
        // placeholder.
        if (loadable == imageLoadable && bitmap != null && !isDefault && image != null)
        {
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Hosts the gallery in a FrameLayout it creates itself. It adds a GalleryGridFragment as a child
 * only when the "galleryMode" argument is the GRID name. Any other value, including none, logs a
 * warning and leaves the frame empty.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.util.CCLogger;

/**
 * The photo gallery screen UrlMap names for nx://gallery: for the "galleryMode" argument GRID it
 * shows GalleryGridFragment with the same arguments.
 */
public class GalleryDispatchActivity extends Fragment
{
    private static final String TAG = GalleryDispatchActivity.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id lets the child transaction and findFragmentById target this frame.
        frame.setId(R.id.gallery_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String mode = getArguments().getString("galleryMode");
        // String.valueOf(GRID) is "GRID"; a null mode fails the equals and takes the warning path.
        // getArguments() must not be null here.
        if (!String.valueOf(GalleryMode.GRID).equals(mode))
        {
            CCLogger.warn(TAG, "onViewCreated", "no gallery for mode " + mode);
        }
        else if (getChildFragmentManager().findFragmentById(R.id.gallery_container) == null)
        {
            Fragment grid = new GalleryGridFragment();
            grid.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.gallery_container, grid).commit();
        }
    }
}

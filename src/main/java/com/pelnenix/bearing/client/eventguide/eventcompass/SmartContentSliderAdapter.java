package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelnenix.bearing.client.eventguide.controller.ActivityFeedFragment;

/**
 * The pages of the activity feed's smart content slider: page 0 is the status card, page n shows
 * item n-1 of the slider model (ActivityFeedFragment.sliderModel). Pages are width pixels wide.
 */
public class SmartContentSliderAdapter extends FragmentStatePagerAdapter
{
    private final int width;

    public SmartContentSliderAdapter(FragmentManager fragmentManager, int width)
    {
        super(fragmentManager);
        this.width = width;
    }

    @Override
    public Fragment getItem(int position)
    {
        return SmartContentSliderItemFragment.newInstance(position, width);
    }

    @Override
    public int getCount()
    {
        SmartContentSliderModel model = ActivityFeedFragment.sliderModel;
        return 1 + (model == null ? 0 : model.getCount());
    }
}

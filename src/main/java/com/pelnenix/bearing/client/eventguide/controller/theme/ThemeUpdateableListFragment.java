package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.os.Bundle;

import com.pelnenix.bearing.client.global.controller.ListViewFragment;

/**
 * List fragment that colours itself from the current theme: updateTheme runs each time it resumes
 * and whenever a new theme is announced (ThemeUpdateableFragment.ACTION_THEME_UPDATED) while it is
 * resumed. Subclasses set their lists up themselves once the view exists.
 */
public abstract class ThemeUpdateableListFragment extends ListViewFragment
{
    private final ThemeUpdateableFragment.ThemeReceiver themeReceiver = new ThemeUpdateableFragment.ThemeReceiver(this::updateTheme);

    protected abstract void updateTheme();

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        themeReceiver.resume(getActivity());
    }

    @Override
    public void onPause()
    {
        themeReceiver.pause(getActivity());
        super.onPause();
    }
}

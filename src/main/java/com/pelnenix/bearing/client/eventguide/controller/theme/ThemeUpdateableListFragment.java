package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.global.controller.ListViewFragment;

/**
 * List fragment that colours itself from the current theme: updateTheme runs each time it resumes
 * and whenever a new theme is announced (ThemeUpdateableFragment.ACTION_THEME_UPDATED) while it is
 * resumed. Subclasses set their lists up themselves once the view exists.
 */
public abstract class ThemeUpdateableListFragment extends ListViewFragment
{
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTheme();
        }
    };

    protected abstract void updateTheme();

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver,
                new IntentFilter(ThemeUpdateableFragment.ACTION_THEME_UPDATED));
        updateTheme();
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
        super.onPause();
    }
}

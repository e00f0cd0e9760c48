package com.pelnenix.bearing.client.eventguide.controller.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fragment that colours itself from the current theme: updateTheme runs each time it resumes and
 * whenever a new theme is announced (local broadcast ACTION_THEME_UPDATED) while it is resumed.
 */
public abstract class ThemeUpdateableFragment extends Fragment
{
    public static final String ACTION_THEME_UPDATED = "com.pelnenix.themeUpdated";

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
    public void onResume()
    {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(themeReceiver, new IntentFilter(ACTION_THEME_UPDATED));
        updateTheme();
    }

    @Override
    public void onPause()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(themeReceiver);
        super.onPause();
    }
}

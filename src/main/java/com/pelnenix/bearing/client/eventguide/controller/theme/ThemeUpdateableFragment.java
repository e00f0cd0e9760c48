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

    private final ThemeReceiver themeReceiver = new ThemeReceiver(this::updateTheme);

    protected abstract void updateTheme();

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

    /**
     * Runs a fragment's theme update when the fragment resumes and at each ACTION_THEME_UPDATED
     * until it pauses.
     */
    static final class ThemeReceiver extends BroadcastReceiver
    {
        private final Runnable updateTheme;

        ThemeReceiver(Runnable updateTheme)
        {
            this.updateTheme = updateTheme;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateTheme.run();
        }

        void resume(Context context)
        {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_THEME_UPDATED));
            updateTheme.run();
        }

        void pause(Context context)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}

package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The app's small persistent flags, kept in the "bearing_preferences" SharedPreferences file.
 * Per-event values carry the event oid in their key.
 */
public final class PreferencesHelper
{
    private PreferencesHelper()
    {
    }

    private static SharedPreferences preferences()
    {
        return ApplicationDelegate.getContext().getSharedPreferences("bearing_preferences", Context.MODE_PRIVATE);
    }

    private static void putBoolean(String key, boolean value)
    {
        preferences().edit().putBoolean(key, value).commit();
    }

    public static boolean getIsAppStartupTaskFinished()
    {
        return preferences().getBoolean("app_startup_task_finished", false);
    }

    public static void setIsAppStartupTaskFinished(boolean finished)
    {
        putBoolean("app_startup_task_finished", finished);
    }

    public static int getAppDbVersion()
    {
        return preferences().getInt("app_db_version", 0);
    }

    public static void setAppDbVersion(int version)
    {
        preferences().edit().putInt("app_db_version", version).commit();
    }

    public static boolean getIsScreenshotMode()
    {
        return preferences().getBoolean("screenshot_mode", false);
    }

    public static void setIsScreenshotMode(boolean screenshotMode)
    {
        putBoolean("screenshot_mode", screenshotMode);
    }

    public static void setIsFirstLoad(boolean firstLoad)
    {
        putBoolean("first_load", firstLoad);
    }

    /**
     * The user last signed in to the event; "" after a log out.
     */
    public static void setLastUser(String userOid, String eventOid)
    {
        preferences().edit().putString("last_user_" + eventOid, userOid).commit();
    }

    /**
     * True until the player progress of the event has been reloaded once.
     */
    public static boolean shouldReloadPlayerProgress(String eventOid)
    {
        return preferences().getBoolean("reload_player_progress_" + eventOid, true);
    }

    public static void setReloadPlayerProgress(String eventOid, boolean reload)
    {
        putBoolean("reload_player_progress_" + eventOid, reload);
    }

    /**
     * A one-time flag of the event, e.g. that a hint was already shown; false until set.
     */
    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String name)
    {
        return preferences().getBoolean("one_time_" + eventOid + "_" + name, false);
    }

    public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String name, boolean value)
    {
        putBoolean("one_time_" + eventOid + "_" + name, value);
    }
}

/*
 * Loads the whole badge map once, when constructed, from the app setting. get, put and remove then
 * work on that in-memory JSONObject, and save writes it back as one string. Two instances do not
 * see each other's unsaved changes, and the later save overwrites the earlier one.
 */
package com.pelnenix.bearing.client.user;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users' cached badges: one JSON object in the app setting "my_badge_cache", keyed by user
 * ident. Changes stay in memory until save().
 */
public class MyBadgeCache
{
    private static final String TAG = MyBadgeCache.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;
    private static final String SETTING_NAME = "my_badge_cache";

    private JSONObject badges = new JSONObject();

    public MyBadgeCache()
    {
        String stored = AppSetting.settingValueForName(SETTING_NAME);
        // With no stored setting, or with JSON that fails to parse (caught below), the cache
        // starts empty.
        if (stored != null)
        {
            try
            {
                badges = new JSONObject(stored);
            }
            catch (JSONException e)
            {
                CCLogger.warn(TAG, "MyBadgeCache", "unreadable badge cache dropped", e);
            }
        }
    }

    /**
     * The badge kept for the user, or null.
     */
    public JSONObject get(String ident)
    {
        return badges.optJSONObject(ident);
    }

    public MyBadgeCache put(String ident, JSONObject badge) throws JSONException
    {
        // With org.json, a null badge removes the user's entry instead of storing null.
        badges.put(ident, badge);
        return this;
    }

    public MyBadgeCache remove(String ident)
    {
        if (ident != null)
        {
            badges.remove(ident);
            if (DEBUG) CCLogger.log(TAG, "remove", "badge of " + ident);
        }
        return this;
    }

    public void save()
    {
        // Replaces the whole stored setting, including entries another instance saved since this
        // one was built.
        AppSetting.saveSettingValueForName(badges.toString(), SETTING_NAME);
    }
}

package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * An app-wide setting: one name/value row of the app database's app_settings table.
 */
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends AttributeSetting
{
    public static final Parcelable.Creator<AppSetting> CREATOR = SyncObject.creatorFor(AppSetting.class);

    public static AppSetting settingForName(String name)
    {
        return settingForName(AppSetting.class, name);
    }

    /**
     * Null when no such setting is stored.
     */
    public static String settingValueForName(String name)
    {
        return settingValueForName(AppSetting.class, name);
    }

    public static boolean settingEnabledForKey(String name)
    {
        return settingEnabledForKey(AppSetting.class, name);
    }

    /**
     * Replaces the value of an existing setting or stores a new one.
     */
    public static void saveSettingValueForName(String value, String name)
    {
        settingWithValue(AppSetting.class, value, name).save();
    }

    public static void deleteSettingForName(String name)
    {
        deleteSettingForName(AppSetting.class, name);
    }
}

package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

/**
 * Reads a setting from the app database or from the selected event's database.
 */
public final class SettingsHelper
{
    private SettingsHelper()
    {
    }

    public static String settingValueForName(String name, DBContext.DBContextType dbContextType)
    {
        return dbContextType == DBContext.DBContextType.APP
                ? AppSetting.settingValueForName(name)
                : EventSetting.settingValueForName(name);
    }
}

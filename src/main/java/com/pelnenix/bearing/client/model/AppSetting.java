package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

/**
 * An app-wide setting: one name/value row of the app database's app_settings table. Values are
 * text; flags are stored as "true"/"false".
 */
@DBContext(DBContext.DBContextType.APP)
public class AppSetting extends SyncObject
{
    public static final Parcelable.Creator<AppSetting> CREATOR = SyncObject.creatorFor(AppSetting.class);

    public String getAttributeName()
    {
        return getString("attribute_name");
    }

    public void setAttributeName(String name)
    {
        setValue("attribute_name", name);
    }

    public String getAttributeValue()
    {
        return getString("attribute_value");
    }

    public void setAttributeValue(String value)
    {
        setValue("attribute_value", value);
    }

    public static AppSetting settingForName(String name)
    {
        return SyncObject.findFirstByField(AppSetting.class, "attribute_name", name);
    }

    /**
     * Null when no such setting is stored.
     */
    public static String settingValueForName(String name)
    {
        AppSetting setting = settingForName(name);
        return setting == null ? null : setting.getAttributeValue();
    }

    public static boolean settingEnabledForKey(String name)
    {
        String value = settingValueForName(name);
        return value != null && DatabaseQueryHelper.convertStringToBoolean(value);
    }

    /**
     * Replaces the value of an existing setting or stores a new one.
     */
    public static void saveSettingValueForName(String value, String name)
    {
        AppSetting setting = settingForName(name);
        if (setting == null)
        {
            setting = new AppSetting();
            setting.setAttributeName(name);
        }
        setting.setAttributeValue(value);
        setting.save();
    }

    public static void deleteSettingForName(String name)
    {
        AppSetting setting = settingForName(name);
        if (setting != null)
        {
            setting.delete();
        }
    }
}

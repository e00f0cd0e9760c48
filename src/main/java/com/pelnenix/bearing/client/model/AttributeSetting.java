package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

/**
 * A setting: one name/value row (attribute_name, attribute_value) of a settings table. Values are
 * text; flags are stored as "true"/"false". AppSetting and EventSetting say which table; the
 * lookups they share are here, for the class given.
 */
public abstract class AttributeSetting extends SyncObject
{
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

    static <T extends AttributeSetting> T settingForName(Class<T> clazz, String name)
    {
        return SyncObject.findFirstByField(clazz, "attribute_name", name);
    }

    /**
     * Null when no such setting is stored.
     */
    static String settingValueForName(Class<? extends AttributeSetting> clazz, String name)
    {
        AttributeSetting setting = settingForName(clazz, name);
        return setting == null ? null : setting.getAttributeValue();
    }

    static boolean settingEnabledForKey(Class<? extends AttributeSetting> clazz, String name)
    {
        String value = settingValueForName(clazz, name);
        return value != null && DatabaseQueryHelper.convertStringToBoolean(value);
    }

    /**
     * The stored setting of that name, or a new one, with the value set; not saved yet.
     */
    static <T extends AttributeSetting> T settingWithValue(Class<T> clazz, String value, String name)
    {
        T setting = settingForName(clazz, name);
        if (setting == null)
        {
            setting = SyncObject.newInstance(clazz);
            setting.setAttributeName(name);
        }
        setting.setAttributeValue(value);
        return setting;
    }

    static void deleteSettingForName(Class<? extends AttributeSetting> clazz, String name)
    {
        AttributeSetting setting = settingForName(clazz, name);
        if (setting != null)
        {
            setting.delete();
        }
    }
}

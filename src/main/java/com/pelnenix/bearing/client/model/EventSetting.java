package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * A setting of the selected event: one name/value row of the event database's event_settings
 * table. A setting saved as user data (clear_on_logout) is removed by cleanupOnLogout. Without a
 * selected event nothing is read or written.
 */
public class EventSetting extends SyncObject
{
    public static final Parcelable.Creator<EventSetting> CREATOR = SyncObject.creatorFor(EventSetting.class);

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

    public void setClearOnLogout(boolean clearOnLogout)
    {
        setValue("clear_on_logout", clearOnLogout);
    }

    private static EventSetting settingForName(String name)
    {
        return SyncObject.findFirstByField(EventSetting.class, "attribute_name", name);
    }

    public static String settingValueForName(String name)
    {
        EventSetting setting = settingForName(name);
        return setting == null ? null : setting.getAttributeValue();
    }

    public static boolean settingEnabledForKey(String name)
    {
        String value = settingValueForName(name);
        return value != null && DatabaseQueryHelper.convertStringToBoolean(value);
    }

    public static void saveSettingValueForName(String value, String name)
    {
        saveSettingValueForName(value, name, false);
    }

    /**
     * @param clearOnLogout true for a setting that belongs to the signed-in user, so that logging
     *                      out deletes it
     */
    public static void saveSettingValueForName(String value, String name, boolean clearOnLogout)
    {
        EventSetting setting = settingForName(name);
        if (setting == null)
        {
            setting = new EventSetting();
            setting.setAttributeName(name);
        }
        setting.setAttributeValue(value);
        setting.setClearOnLogout(clearOnLogout);
        setting.save();
    }

    public static void setEventSettingForName(String name, String value)
    {
        saveSettingValueForName(value, name);
    }

    public static void deleteSettingForName(String name)
    {
        EventSetting setting = settingForName(name);
        if (setting != null)
        {
            setting.delete();
        }
    }

    /**
     * Deletes the selected event's user settings.
     */
    public static void cleanupOnLogout()
    {
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings", "clear_on_logout = ?", new String[]{"1"});
    }
}

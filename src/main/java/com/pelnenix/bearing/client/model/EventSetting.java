package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * A setting of the selected event: one name/value row of the event database's event_settings
 * table. A setting saved as user data (clear_on_logout) is removed by cleanupOnLogout. Without a
 * selected event nothing is read or written.
 */
public class EventSetting extends AttributeSetting
{
    public static final Parcelable.Creator<EventSetting> CREATOR = SyncObject.creatorFor(EventSetting.class);

    public void setClearOnLogout(boolean clearOnLogout)
    {
        setValue("clear_on_logout", clearOnLogout);
    }

    public static String settingValueForName(String name)
    {
        return settingValueForName(EventSetting.class, name);
    }

    public static boolean settingEnabledForKey(String name)
    {
        return settingEnabledForKey(EventSetting.class, name);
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
        EventSetting setting = settingWithValue(EventSetting.class, value, name);
        setting.setClearOnLogout(clearOnLogout);
        setting.save();
    }

    public static void setEventSettingForName(String name, String value)
    {
        saveSettingValueForName(value, name);
    }

    public static void deleteSettingForName(String name)
    {
        deleteSettingForName(EventSetting.class, name);
    }

    /**
     * Deletes the selected event's user settings.
     */
    public static void cleanupOnLogout()
    {
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings", "clear_on_logout = ?", new String[]{"1"});
    }
}

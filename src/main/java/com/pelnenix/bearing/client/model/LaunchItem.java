package com.pelnenix.bearing.client.model;

import android.content.res.Resources;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

/**
 * A launch button of the event guide: one row of the event's launch_items table, naming its
 * title, icon and the nx:// URL it opens.
 */
public class LaunchItem extends SyncObject implements INavigable
{
    public static final Parcelable.Creator<LaunchItem> CREATOR = SyncObject.creatorFor(LaunchItem.class);

    public String getDisplayName()
    {
        return getString("display_name");
    }

    public String getIconName()
    {
        return getString("icon_name");
    }

    @Override
    public String getUrl()
    {
        return getString("url");
    }

    /**
     * The URL the item names for outside apps, if any.
     */
    public String getAppUrl()
    {
        return getString("app_url");
    }

    public boolean isBadgeable()
    {
        return getBoolean("badgeable");
    }

    /**
     * A locked item is opened through the drawer, which asks for access first.
     */
    public boolean isLocked()
    {
        return getBoolean("locked");
    }

    /**
     * The bundled drawable for an icon key: the one named by the key itself, else the fallback
     * name; null when the app has neither.
     */
    public static ILoadable getLoadable(String key, String fallbackName, Resources resources)
    {
        String packageName = ApplicationDelegate.getContext().getPackageName();
        int id = resources.getIdentifier(key, "drawable", packageName);
        if (id == 0)
        {
            id = resources.getIdentifier(fallbackName, "drawable", packageName);
        }
        return id == 0 ? null : new ResLoadable(id);
    }
}

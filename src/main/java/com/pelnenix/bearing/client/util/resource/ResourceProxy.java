/*
 * Serves the app's resources with the selected event's theme laid over them. Colour lookups go
 * through themedColor, themed and loadTheme, falling back to the base resources when the theme has
 * no usable value. Drawable lookups go through getLoadable: a themed URL becomes a ListLoadable
 * that is decoded from the device if present, and otherwise fetched by download, which refreshes
 * the view afterwards. The cached theme is shared between threads, filled on the first lookup for
 * an event, and dropped by the broadcast receiver or close().
 */
package com.pelnenix.bearing.client.util.resource;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ImageDownloader;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.IThemeable;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's resources with the selected event's theme on top: colours and drawables named in the
 * event database's theme_resources table (resource_type 'color' with a "#rrggbb" value, 'drawable'
 * with an image URL) replace the app's resources of the same name. The theme is read once and again
 * after the local broadcast "com.pelnenix.themeUpdated" or a change of event; close() stops that.
 */
public class ResourceProxy extends Resources implements IThemedResources, Closeable
{
    private static final String TAG = ResourceProxy.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;

    private static final String ACTION_THEME_UPDATED = "com.pelnenix.themeUpdated";

    /**
     * One event's theme: colour and drawable values by resource name.
     */
    private static final class ThemeValues
    {
        /**
         * Kept so that a lookup made after the active event changes loads the new event's theme
         * instead of using this one.
         */
        final String eventOid;
        final Map<String, String> colors = new HashMap<String, String>();
        final Map<String, String> drawables = new HashMap<String, String>();

        ThemeValues(String eventOid)
        {
            this.eventOid = eventOid;
        }
    }

    /**
     * Null means the theme has not been read yet; the next lookup loads it.
     */
    private volatile ThemeValues themeValues;

    private final BroadcastReceiver themeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only drops the cache; the theme is read again lazily on the next lookup, not here.
            themeValues = null;
        }
    };

    public ResourceProxy(Resources base)
    {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        // Resources made with this constructor load the drawable classes named in XML through the
        // system class loader; take the app's, as the resources the system makes for the app do.
        try
        {
            Field classLoader = Resources.class.getDeclaredField("mClassLoader");
            classLoader.setAccessible(true);
            classLoader.set(this, ResourceProxy.class.getClassLoader());
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            CCLogger.warn(TAG, "ResourceProxy", "drawable classes load through the system class loader - " + e);
        }
        // From here on, each themeUpdated broadcast empties the cache; close() must be called to
        // unregister the receiver.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(themeReceiver, new IntentFilter(ACTION_THEME_UPDATED));
    }

    @Override
    public void close()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(themeReceiver);
        // After close the proxy still answers lookups and reloads the theme on the next one, but
        // update broadcasts no longer reset it.
        themeValues = null;
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException
    {
        Integer color = themedColor(id);
        // A missing or unparseable themed colour falls back to the app's own colour.
        return color != null ? color : super.getColor(id, theme);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException
    {
        Integer color = themedColor(id);
        // A themed colour becomes a single-colour list, so any per-state colours of the app
        // resource are replaced by that one colour.
        return color != null ? ColorStateList.valueOf(color) : super.getColorStateList(id, theme);
    }

    @Override
    public ILoadable getLoadable(int resId)
    {
        String url = themed(resId, false);
        // Without a themed URL the resource itself is returned, which getDrawable(ILoadable, View)
        // draws straight from the base resources.
        return url != null ? new ListLoadable(null, url, DBContextType.EVENT, false) : new ResLoadable(resId);
    }

    @Override
    public Drawable getDrawable(ILoadable loadable, View view)
    {
        if (loadable == null)
            return null;
        if (loadable instanceof ResLoadable)
            return super.getDrawable(((ResLoadable) loadable).getResId(), null);
        if (loadable.exists())
        {
            Bitmap bitmap = new LocalLoadableProvider().bitmapFromLoadable(loadable, false);
            if (bitmap != null)
                return new BitmapDrawable(this, bitmap);
        }
        else if (view != null)
        {
            download(loadable, view, null);
        }
        // A themed image that is not on the device yet, or fails to decode, gives null; the
        // download is started only when there is a view to refresh.
        return null;
    }

    @Override
    public Drawable getDrawable(int resId, View view)
    {
        ILoadable loadable = getLoadable(resId);
        // A resource with no theme image goes straight to the base drawable, so the download path
        // is never taken for it.
        Drawable drawable = loadable instanceof ResLoadable ? null : getDrawable(loadable, view);
        return drawable != null ? drawable : super.getDrawable(resId, null);
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor)
    {
        // Slots whose image is missing are left null in the array handed to the processor, so the
        // processor has to accept null entries.
        Drawable[] drawables = new Drawable[loadables.length];
        for (int i = 0; i < loadables.length; i++)
        {
            if (loadables[i] != null && loadables[i].exists())
                drawables[i] = getDrawable(loadables[i], view);
            else if (loadables[i] != null && view != null)
                download(loadables[i], view, processor);
        }
        return processor.process(this, drawables);
    }

    /**
     * Fetches the theme image; the view takes its theme again once the image is there.
     */
    private void download(ILoadable loadable, final View view, IDrawableProcessor processor)
    {
        // With no asset URL there is nothing to fetch, and the view is never refreshed for this
        // loadable.
        if (loadable.getAssetUrl() == null)
            return;
        ImageDownloader.getInstance().download(loadable, processor, new ImageDownloader.Listener()
        {
            @Override
            public void onImageLoaded(ILoadable loaded, Bitmap bitmap)
            {
                // The view re-reads its theme only after a bitmap arrives; a failed load, or a
                // view that is not IThemeable, leaves it unchanged.
                if (bitmap != null && view instanceof IThemeable)
                    ((IThemeable) view).refreshThemeValues();
            }
        });
    }

    private Integer themedColor(int id)
    {
        String value = themed(id, true);
        if (value != null)
        {
            try
            {
                // parseColor accepts "#rrggbb" and "#aarrggbb"; for example "#ff0000" gives opaque
                // red, 0xFFFF0000.
                return Color.parseColor(value);
            }
            catch (IllegalArgumentException e)
            {
                CCLogger.warn(TAG, "themedColor", "bad colour " + value + " for " + getResourceEntryName(id));
            }
        }
        return null;
    }

    /**
     * The theme's value for an app resource of the given kind, or null.
     */
    private String themed(int id, boolean color)
    {
        // Android gives the app's own resources the package id 0x7f in the top byte, so framework
        // resources are never themed.
        if ((id >>> 24) != 0x7f)
            return null;
        String eventOid = StorageManager.getEventDatabaseOid();
        if (eventOid == null)
            return null;
        // The field is read once into a local so that a reset by the receiver during this call
        // cannot leave the map lookup below working on null.
        ThemeValues values = themeValues;
        if (values == null || !eventOid.equals(values.eventOid))
            themeValues = values = loadTheme(eventOid);
        Map<String, String> named = color ? values.colors : values.drawables;
        // An empty map skips looking up the resource's entry name; otherwise the theme is matched
        // by entry name, so "accent" themes R.color.accent.
        return named.isEmpty() ? null : named.get(getResourceEntryName(id));
    }

    private static ThemeValues loadTheme(String eventOid)
    {
        ThemeValues values = new ThemeValues(eventOid);
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(new DBContext.EventDb(eventOid),
                "SELECT resource_type, resource_name, value FROM theme_resources", null);
        for (ContentValues row : rows)
        {
            String type = row.getAsString("resource_type");
            if ("color".equals(type))
                values.colors.put(row.getAsString("resource_name"), row.getAsString("value"));
            else if ("drawable".equals(type))
                values.drawables.put(row.getAsString("resource_name"), row.getAsString("value"));
        }
        // Rows whose resource_type is neither 'color' nor 'drawable' are ignored and not counted
        // here.
        if (DEBUG) CCLogger.log(TAG, "loadTheme", eventOid + ": " + values.colors.size() + " colours, " + values.drawables.size() + " images");
        return values;
    }
}

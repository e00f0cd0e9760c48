/*
 * Builds the info window of a map location and handles a tap on it. The location's activities and
 * organizations are read once from the event database and cached. That list gives the window's
 * lines and decides where a tap goes: the detail page when there is exactly one item, the
 * items-at-location list otherwise. Inside a GuideActivity navigation goes through the drawer;
 * elsewhere it starts a new activity.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.List;

/**
 * The window of a map marker: the location's name and the items there (its sessions by start
 * time, then its organizations). Tapping the window opens the only item's page, or the list of
 * the items at the location.
 */
public class PopupHelper
{
    /**
     * The numbered parameter ?1 appears twice but binds the single location oid argument. The t
     * column holds each row's table name, which is later used to build the detail URL.
     */
    private static final String ITEMS = "SELECT 'activities' AS t, oid, name FROM activities WHERE location_oid = ?1"
            + " UNION ALL SELECT 'organizations', oid, name FROM organizations WHERE location_oid = ?1";

    private final Activity activity;
    private final LocationWrapperFactory.BaseLocation location;
    private List<ContentValues> items;

    public PopupHelper(Activity activity, LocationWrapperFactory.BaseLocation location)
    {
        this.activity = activity;
        this.location = location;
    }

    private List<ContentValues> items()
    {
        if (items == null)
        {
            // Ordering by t puts activities rows before organizations rows, each group sorted by
            // name. The result is cached so the window and the tap see the same list.
            items = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                    "SELECT * FROM (" + ITEMS + ") ORDER BY t, name", new String[]{location.getLocationOid()});
        }
        return items;
    }

    /**
     * @return the window: the location's title, then one line per item
     */
    public View getView()
    {
        LinearLayout popup = new LinearLayout(activity);
        popup.setOrientation(LinearLayout.VERTICAL);
        popup.setBackgroundColor(Color.WHITE);
        // 8 dp in pixels, e.g. 16 at a density of 2.0.
        int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        popup.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.BLACK);
        title.setText(location.getTitle());
        popup.addView(title);
        for (ContentValues item : items())
        {
            TextView line = new TextView(activity);
            line.setTextColor(Color.DKGRAY);
            line.setText(item.getAsString("name"));
            popup.addView(line);
        }
        return popup;
    }

    /**
     * Opens the page of the location's only item, else the list of its items.
     */
    public void navigateToDetail()
    {
        List<ContentValues> items = items();
        // No items, several items or an empty detail URL all fall back to the list URL, with the
        // oid URL-encoded.
        String url = items.size() == 1 ? NavigatorUrl.detailUrlWithTableNameAndOid(items.get(0).getAsString("t"), items.get(0).getAsString("oid")) : null;
        if (TextUtils.isEmpty(url))
        {
            url = "nx://itemsAtLocation?oid=" + Uri.encode(location.getLocationOid());
        }
        if (activity instanceof GuideActivity)
        {
            DrawerNavigationHelper.open(url, (GuideActivity) activity, null);
        }
        else
        {
            activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url));
        }
    }
}

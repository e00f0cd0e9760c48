/*
 * Builds the rows for one location straight from the event database with a single raw SQL query
 * and titles the screen from the location row. setupDataSource runs the parent's setup first and
 * then looks the location up by the "oid" argument, while queryRows returns the cursor the list
 * shows.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.os.Bundle;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.controller.CustomListFragment;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * What is at a location of the event map (nx://itemsAtLocation?oid=<location oid>): its sessions by
 * start, then its organizations by name, each under a header; the title is the location's name.
 */
public class ItemsAtLocationFragment extends CustomListFragment
{
    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        super.setupDataSource(intentExtras);
        // Arguments may be absent, and an unknown oid finds no location; in both cases the title
        // is left as it was.
        Location location = getArguments() == null ? null : SyncObject.findFirstByOid(Location.class, getArguments().getString("oid"));
        if (location != null)
            setTitle(location.getName());
    }

    @Override
    protected Cursor queryRows(Bundle arguments)
    {
        String location = arguments.getString("oid");
        // Without an "oid" argument no query runs and the list gets a null cursor.
        if (location == null)
            return null;
        String sessions = getString(com.pelnenix.appzKdGybuBUF.R.string.items_at_location_sessions);
        String organizations = getString(com.pelnenix.appzKdGybuBUF.R.string.items_at_location_organizations);
        // A correlated subquery giving each row the URL of its first main image by sequence
        // number; %s is filled with the quoted table name through String.format.
        String image = "(SELECT asset_url FROM assets s WHERE s.entity_table_name = %s AND s.entity_record_oid = t.oid"
                + " AND s.asset_type = 'IMAGE_MAIN' ORDER BY s.sequence_number LIMIT 1)";
        // sort_group 0 puts sessions before organizations. Sessions sort by start time and
        // organizations by name, both ignoring case, and the header column carries the localized
        // section text bound as a parameter. The strftime pattern is concatenated outside
        // String.format, so its % signs are not read as format specifiers.
        String sql = "SELECT * FROM ("
                + "SELECT 0 AS sort_group, start_datetime AS sort_key, oid, 'activities' AS table_name, name AS title,"
                + " strftime('%Y-%m-%d %H:%M', start_datetime) AS subtitle, " + String.format(image, "'activities'") + " AS asset_url, ? AS header"
                + " FROM activities t WHERE location_oid = ?"
                + " UNION ALL "
                + "SELECT 1, name, oid, 'organizations', name, NULL, " + String.format(image, "'organizations'") + ", ?"
                + " FROM organizations t WHERE location_oid = ?"
                + ") ORDER BY sort_group, sort_key COLLATE NOCASE";
        // The bound values must follow the order of the four placeholders: session header,
        // location, organization header, location.
        return StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT, sql,
                new String[]{sessions, location, organizations, location});
    }
}

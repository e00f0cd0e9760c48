package com.pelnenix.bearing.beacons;

import android.content.ContentValues;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the selected event's beacon regions (table beacon_regions): the beacons whose sightings
 * count for the event (nx://beaconTriggers).
 */
public class BeaconRegionsActivity extends BaseToolbarActivity
{
    @Override
    protected int specifyContentViewId()
    {
        return R.layout.flow_beacon_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(com.pelnenix.bearing.R.string.flow_beacon_regions);
        showUpButton();
        List<String> lines = new ArrayList<>();
        for (ContentValues region : loadRegions())
        {
            lines.add(region.getAsString("name") + "\n" + describe(region.getAsString("proximity_uuid"), region.getAsInteger("major"), region.getAsInteger("minor")));
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    /**
     * The selected event's regions, by name.
     */
    static List<ContentValues> loadRegions()
    {
        return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                "SELECT name, proximity_uuid, major, minor FROM beacon_regions ORDER BY name", null);
    }

    /**
     * "uuid major/minor"; a null major or minor stands for any.
     */
    static String describe(String uuid, Integer major, Integer minor)
    {
        return uuid + " " + (major == null ? "*" : major) + "/" + (minor == null ? "*" : minor);
    }
}

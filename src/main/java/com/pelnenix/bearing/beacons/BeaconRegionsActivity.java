package com.pelnenix.bearing.beacons;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the selected event's beacon regions (table beacon_regions): the beacons whose sightings
 * count for the event (nx://beaconTriggers).
 */
public class BeaconRegionsActivity extends BeaconListActivity
{
    @Override
    protected int getTitleId()
    {
        return com.pelnenix.bearing.R.string.flow_beacon_regions;
    }

    @Override
    protected List<String> loadLines()
    {
        List<String> lines = new ArrayList<>();
        for (ContentValues region : loadRegions())
        {
            lines.add(region.getAsString("name") + "\n" + describe(region.getAsString("proximity_uuid"), region.getAsInteger("major"), region.getAsInteger("minor")));
        }
        return lines;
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

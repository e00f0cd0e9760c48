/*
 * Builds one list line per stored sighting, keeping the stored newest-first order. Each line holds
 * the matched region's name, the beacon as uuid major/minor, the local date and time, and the
 * signal strength.
 */
package com.pelnenix.bearing.beacons;

import android.content.ContentValues;
import android.text.format.DateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the beacons BeaconMonitoringService has seen, newest first, each named by the selected
 * event's region it belongs to when there is one (nx://beacons, nx://beaconHistory).
 */
public class BeaconHistoryActivity extends BeaconListActivity
{
    @Override
    protected int getTitleId()
    {
        return com.pelnenix.bearing.R.string.flow_beacon_history;
    }

    @Override
    protected List<String> loadLines()
    {
        // Regions are read once and matched against every sighting.
        List<ContentValues> regions = BeaconRegionsActivity.loadRegions();
        JSONArray sightings = BeaconMonitoringService.getSightings(this);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < sightings.length(); i++)
        {
            JSONObject sighting = sightings.optJSONObject(i);
            String beacon = BeaconRegionsActivity.describe(sighting.optString("uuid"), sighting.optInt("major"), sighting.optInt("minor"));
            String region = regionName(regions, sighting);
            // A sighting matched to region Hall A shows Hall A, then the uuid with 1/7, then date,
            // time and for example -65 dBm on three lines; without a match the first line is
            // omitted.
            lines.add((region != null ? region + "\n" : "") + beacon + "\n"
                    + DateFormat.getDateFormat(this).format(new Date(sighting.optLong("time"))) + " "
                    + DateFormat.getTimeFormat(this).format(new Date(sighting.optLong("time")))
                    + "  " + sighting.optInt("rssi") + " dBm");
        }
        return lines;
    }

    private static String regionName(List<ContentValues> regions, JSONObject sighting)
    {
        // Regions come sorted by name, so when several match, the alphabetically first one wins.
        for (ContentValues region : regions)
        {
            Integer major = region.getAsInteger("major");
            Integer minor = region.getAsInteger("minor");
            // UUIDs compare ignoring case, and a null major or minor in the region matches any
            // value: a region with major 1 and no minor matches sightings 1/7 and 1/8 but not 2/7.
            if (sighting.optString("uuid").equalsIgnoreCase(region.getAsString("proximity_uuid"))
                    && (major == null || major == sighting.optInt("major"))
                    && (minor == null || minor == sighting.optInt("minor")))
            {
                return region.getAsString("name");
            }
        }
        // No region matches, so the line shows only the beacon.
        return null;
    }
}

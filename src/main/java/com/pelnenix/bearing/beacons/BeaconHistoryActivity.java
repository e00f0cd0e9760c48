package com.pelnenix.bearing.beacons;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the beacons BeaconMonitoringService has seen, newest first, each named by the selected
 * event's region it belongs to when there is one (nx://beacons, nx://beaconHistory).
 */
public class BeaconHistoryActivity extends BaseToolbarActivity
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
        setTitle(com.pelnenix.bearing.R.string.flow_beacon_history);
        showUpButton();
        List<ContentValues> regions = BeaconRegionsActivity.loadRegions();
        JSONArray sightings = BeaconMonitoringService.getSightings(this);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < sightings.length(); i++)
        {
            JSONObject sighting = sightings.optJSONObject(i);
            String beacon = BeaconRegionsActivity.describe(sighting.optString("uuid"), sighting.optInt("major"), sighting.optInt("minor"));
            String region = regionName(regions, sighting);
            lines.add((region != null ? region + "\n" : "") + beacon + "\n"
                    + DateFormat.getDateFormat(this).format(new Date(sighting.optLong("time"))) + " "
                    + DateFormat.getTimeFormat(this).format(new Date(sighting.optLong("time")))
                    + "  " + sighting.optInt("rssi") + " dBm");
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    private static String regionName(List<ContentValues> regions, JSONObject sighting)
    {
        for (ContentValues region : regions)
        {
            Integer major = region.getAsInteger("major");
            Integer minor = region.getAsInteger("minor");
            if (sighting.optString("uuid").equalsIgnoreCase(region.getAsString("proximity_uuid"))
                    && (major == null || major == sighting.optInt("major"))
                    && (minor == null || minor == sighting.optInt("minor")))
            {
                return region.getAsString("name");
            }
        }
        return null;
    }
}

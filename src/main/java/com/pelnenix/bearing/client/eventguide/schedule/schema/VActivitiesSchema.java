package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The view of all activities with their location, track, image and My Schedule state
 * (a_v_activity_tracks in the event schema).
 */
public class VActivitiesSchema implements IGeneratedScheduleView
{
    private static final Map<String, String> FIELDS;

    static
    {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", "activity_name");
        fields.put("location_name", "location_name");
        fields.put("track_name", "track_name");
        fields.put("track_color", "track_color");
        fields.put("asset_url", "asset_url");
        fields.put("start", "start_datetime");
        fields.put("end", "end_datetime");
        fields.put("schedule_item_oid", "schedule_item_oid");
        FIELDS = Collections.unmodifiableMap(fields);
    }

    @Override
    public String getTableName()
    {
        return "a_v_activity_tracks";
    }

    @Override
    public Map<String, String> getFields()
    {
        return FIELDS;
    }
}

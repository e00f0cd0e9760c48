package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Map;

/**
 * The view of all activities with their location, track, image and My Schedule state
 * (a_v_activity_tracks in the event schema).
 */
public class VActivitiesSchema implements IGeneratedScheduleView
{
    private static final Map<String, String> FIELDS = IGeneratedScheduleView.fields("activity_name", "schedule_item_oid");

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

package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Map;

/**
 * The view of the user's schedule items (added activities and appointments) with their location,
 * track, image and invitation state (a_v_my_schedule_activity_tracks in the event schema).
 */
public class VMyScheduleSchema implements IGeneratedScheduleView
{
    private static final Map<String, String> FIELDS = IGeneratedScheduleView.fields("name", "oid");

    @Override
    public String getTableName()
    {
        return "a_v_my_schedule_activity_tracks";
    }

    @Override
    public Map<String, String> getFields()
    {
        return FIELDS;
    }
}

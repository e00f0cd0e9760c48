package com.pelnenix.bearing.client.eventguide.schedule.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A database view that lists schedule rows: its name and which of its columns holds each field
 * the schedule list shows ("name", "location_name", "track_name", "track_color", "asset_url",
 * "start", "end", "schedule_item_oid").
 */
public interface IGeneratedScheduleView
{
    String getTableName();

    Map<String, String> getFields();

    /**
     * The fields of a schedule view: the views name the columns of all fields alike but for the
     * name and the schedule item oid.
     */
    static Map<String, String> fields(String nameColumn, String scheduleItemOidColumn)
    {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("name", nameColumn);
        fields.put("location_name", "location_name");
        fields.put("track_name", "track_name");
        fields.put("track_color", "track_color");
        fields.put("asset_url", "asset_url");
        fields.put("start", "start_datetime");
        fields.put("end", "end_datetime");
        fields.put("schedule_item_oid", scheduleItemOidColumn);
        return Collections.unmodifiableMap(fields);
    }
}

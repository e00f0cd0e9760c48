package com.pelnenix.bearing.client.eventguide.schedule.schema;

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
}

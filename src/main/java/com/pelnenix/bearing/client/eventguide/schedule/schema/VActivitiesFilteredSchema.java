package com.pelnenix.bearing.client.eventguide.schedule.schema;

/**
 * The filter side of the activities view (a_v_activity_tracks): besides the schedule fields it has
 * one row per speaker, track and tag of an activity, in the columns speaker_oid, track_oid and
 * tag_oid, so a filter is one "column = ?" condition and the provider groups the rows by oid.
 */
public interface VActivitiesFilteredSchema
{
}

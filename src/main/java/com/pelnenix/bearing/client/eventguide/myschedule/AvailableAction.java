package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * The next action the schedule and check-in buttons of a session offer the user. Stored by name
 * (SessionDetailMainSection parcels it with valueOf).
 */
public enum AvailableAction
{
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    CHECKIN,
    CHECKED_IN,
    MARK_AS_ATTENDED,
    NO_AVAILABLE_ACTION
}

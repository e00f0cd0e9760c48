package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Opens the schedule for tests in other packages (package access to the schedule's fragments).
 */
public final class ScheduleTestAccess
{
    private ScheduleTestAccess()
    {
    }

    /** The schedule opened from the guide's Schedule launch item, its first day listed. */
    public static ScheduleActivity openScheduleDay1(GuideActivity guide)
    {
        ScheduleActivity schedule = ScheduleTest.openSchedule(guide);
        ScheduleTest.rows(ScheduleTest.shownScheduleFragment(schedule), "Welcome to Harbor Summit", null);
        return schedule;
    }
}

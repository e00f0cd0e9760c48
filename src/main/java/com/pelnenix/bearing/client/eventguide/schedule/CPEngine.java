package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentResolver;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The guide's schedule engine: changes to the user's schedule made from the schedule screens.
 */
public final class CPEngine
{
    private static final CPEngine INSTANCE = new CPEngine();

    private final ScheduleManager scheduleManager = new ScheduleManager();

    private CPEngine()
    {
    }

    public static CPEngine getInstance()
    {
        return INSTANCE;
    }

    public ScheduleManager getScheduleManager()
    {
        return scheduleManager;
    }

    /**
     * Adds sessions to and removes them from My Schedule (stored, and sent to the hub by
     * MyScheduleHandler), then tells the schedule lists of the selected event to reload.
     */
    public static final class ScheduleManager
    {
        private static final String TAG = ScheduleManager.class.getSimpleName();
        private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

        private ScheduleManager()
        {
        }

        /**
         * Runs on a worker thread (database and hub work).
         */
        public void setInUsersSchedule(String sessionOid, boolean inSchedule)
        {
            if (DEBUG) CCLogger.log(TAG, "setInUsersSchedule", sessionOid + " -> " + inSchedule);
            if (inSchedule)
            {
                MyScheduleHandler.addToSchedule("activities", sessionOid);
            }
            else
            {
                MyScheduleHandler.removeFromSchedule("activities", sessionOid);
            }
            Event event = Event.getSelectedEvent();
            if (event != null)
            {
                ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
                resolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
                resolver.notifyChange(EventContentProvider.buildListUri(event, "my-schedule").build(), null);
            }
        }
    }
}

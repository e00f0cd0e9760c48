package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which rows of the schedule list the user toggled in or out of My Schedule since the
 * list's cursor was loaded, so a row shows its new state until the list is reloaded. Each toggle
 * is handed to the listener, which does the change (or refuses it, e.g. to ask for sign-in first).
 */
public class ChangesTracker
{
    /**
     * Does the change of a toggle.
     */
    public interface OnToggleListener
    {
        /**
         * @param isInUsersSchedule true to add the session to the user's schedule, false to remove it
         * @return true when the change goes ahead
         */
        boolean onChange(boolean isInUsersSchedule, String sessionOid);
    }

    private final OnToggleListener listener;
    private final Set<Integer> changed = new HashSet<Integer>();

    public ChangesTracker(OnToggleListener listener)
    {
        this.listener = listener;
    }

    /**
     * True when the row at the position was toggled away from its loaded state.
     */
    public boolean has(int position)
    {
        return changed.contains(position);
    }

    /**
     * Toggles the row: its new state is the opposite of what it shows now.
     *
     * @param initAsEnabled whether the row was in the user's schedule when loaded
     * @return true when the listener did the change
     */
    public boolean toggle(int position, String oid, boolean initAsEnabled)
    {
        boolean shown = has(position) != initAsEnabled;
        if (listener == null || !listener.onChange(!shown, oid))
        {
            return false;
        }
        if (!changed.remove(position))
        {
            changed.add(position);
        }
        return true;
    }
}

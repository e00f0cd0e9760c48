package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * A person invited to an appointment: one row of the event's schedule_item_invitees table
 * (schedule_item_oid, ident of the invited attendee, state).
 */
public class ScheduleItemInvitee extends SyncObject
{
    public static final Parcelable.Creator<ScheduleItemInvitee> CREATOR = SyncObject.creatorFor(ScheduleItemInvitee.class);

    /**
     * The invitee's answer, stored as its text value ("pending", "accepted", "declined").
     */
    public enum State
    {
        PENDING("pending"),
        ACCEPTED("accepted"),
        DECLINED("declined"),
        UNKNOWN("unknown");

        private final String value;

        State(String value)
        {
            this.value = value;
        }

        /**
         * The state with this text in any case; UNKNOWN for any other text, including null.
         */
        public static State from(String value)
        {
            for (State state : values())
            {
                if (state.value.equalsIgnoreCase(value))
                {
                    return state;
                }
            }
            return UNKNOWN;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid)
    {
        return SyncObject.findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", new String[]{ident, scheduleItemOid});
    }

    /**
     * Null when no answer is stored.
     */
    public State getState()
    {
        String state = getString("state");
        return state == null ? null : State.from(state);
    }

    /**
     * Stores the invitee with the new answer.
     *
     * @return the row's pk, -1 on failure
     */
    public long saveWithState(State state)
    {
        setValue("state", state.toString());
        return save();
    }
}

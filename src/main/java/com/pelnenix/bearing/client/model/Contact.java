package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * Someone the user exchanged contact details with at the event: one row of the event's contacts
 * table (first_name, last_name, suffix, job_title, organization_name, avatar_url, status).
 */
public class Contact extends SyncObject
{
    public static final Parcelable.Creator<Contact> CREATOR = SyncObject.creatorFor(Contact.class);

    /**
     * Where the exchange stands: pending (received, not yet answered), accepted, or requested
     * (sent by the user, not yet answered). Stored by name in the status column.
     */
    public enum Status
    {
        pending,
        accepted,
        requested
    }

    /**
     * A contact without a known status is an accepted one.
     */
    public Status getStatusEnum()
    {
        String status = getString("status");
        for (Status value : Status.values())
        {
            if (value.name().equalsIgnoreCase(status))
            {
                return value;
            }
        }
        return Status.accepted;
    }

    public String fullNameWithSuffix()
    {
        return Attendee.fullNameWithSuffix(this);
    }

    public String getJobTitle()
    {
        return getString("job_title");
    }

    public String getOrganizationName()
    {
        return getString("organization_name");
    }

    public String getAvatarUrl()
    {
        return getString("avatar_url");
    }
}

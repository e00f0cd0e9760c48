package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * An exhibitor or sponsor of the event: one row of the event's organizations table.
 */
public class Organization extends SyncObject
{
    public static final Parcelable.Creator<Organization> CREATOR = SyncObject.creatorFor(Organization.class);

    public String getOrganizationName()
    {
        return getString("name");
    }
}

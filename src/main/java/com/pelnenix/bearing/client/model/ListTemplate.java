package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

/**
 * A list definition of the event: one row of the event's list_templates table. Its JavaScript
 * template builds the list's query cursor from the list's bind variables.
 */
public class ListTemplate extends SyncObject
{
    public static final Parcelable.Creator<ListTemplate> CREATOR = SyncObject.creatorFor(ListTemplate.class);

    public String getJavascriptTemplate()
    {
        return getString("javascript_template");
    }
}

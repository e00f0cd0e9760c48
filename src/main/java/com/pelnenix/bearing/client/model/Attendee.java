package com.pelnenix.bearing.client.model;

import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

/**
 * A registered attendee of the event as the attendee directory lists them: one row of the event's
 * attendees table (ident, first_name, last_name, suffix, job_title, organization_name, avatar_url,
 * messaging_id, contact_id).
 */
public class Attendee extends SyncObject
{
    public static final Parcelable.Creator<Attendee> CREATOR = SyncObject.creatorFor(Attendee.class);

    public String getIdent()
    {
        return getString("ident");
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

    /**
     * The avatar, or null when the attendee has none.
     */
    public ILoadable getIcon()
    {
        String url = getAvatarUrl();
        return TextUtils.isEmpty(url) ? null : new ListLoadable(url);
    }

    public String fullNameWithSuffix()
    {
        return fullNameWithSuffix(this);
    }

    /**
     * "First Last Suffix", leaving out missing parts, e.g. "Jane Doe" or "John Smith Jr.".
     */
    static String fullNameWithSuffix(SyncObject person)
    {
        StringBuilder name = new StringBuilder();
        for (String column : new String[]{"first_name", "last_name", "suffix"})
        {
            String part = person.getString(column);
            if (!TextUtils.isEmpty(part))
            {
                if (name.length() > 0)
                {
                    name.append(' ');
                }
                name.append(part.trim());
            }
        }
        return name.toString();
    }
}

package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A person presenting at a session: one row of the event's presenters table (activity_oid,
 * person_oid, role, sequence_number), carrying the person's name, title, organization and picture
 * read with it.
 */
public class Presenter extends SyncObject
{
    public static final Parcelable.Creator<Presenter> CREATOR = SyncObject.creatorFor(Presenter.class);

    public Presenter()
    {
    }

    public Presenter(ContentValues values)
    {
        super(values);
    }

    /**
     * The session's presenters in their order, each with its person's details.
     */
    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid)
    {
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                "SELECT pr.*, p.first_name, p.last_name, p.display_name, p.title, p.organization,"
                        + " (SELECT a.asset_url FROM assets a WHERE a.entity_table_name = 'people' AND a.entity_record_oid = p.oid"
                        + " AND a.asset_type = 'IMAGE_MAIN' ORDER BY a.sequence_number LIMIT 1) AS avatar_url"
                        + " FROM presenters pr JOIN people p ON p.oid = pr.person_oid"
                        + " WHERE pr.activity_oid = ? ORDER BY pr.sequence_number ASC",
                new String[]{activityOid});
        List<Presenter> presenters = new ArrayList<Presenter>();
        for (ContentValues row : rows)
        {
            presenters.add(new Presenter(row));
        }
        return presenters;
    }

    public String getPersonOid()
    {
        return getString("person_oid");
    }

    public String getRole()
    {
        return getString("role");
    }

    public String getAvatarUrl()
    {
        return getString("avatar_url");
    }

    /**
     * The person's display name, else first and last name joined.
     */
    public String getDisplayName()
    {
        String name = getString("display_name");
        if (TextUtils.isEmpty(name))
        {
            name = (nonNull(getString("first_name")) + " " + nonNull(getString("last_name"))).trim();
        }
        return name;
    }

    /**
     * The first letters of first and last name, e.g. "JD"; taken from the display name when
     * those are missing.
     */
    public String getInitials()
    {
        StringBuilder initials = new StringBuilder();
        String first = getString("first_name");
        String last = getString("last_name");
        if (TextUtils.isEmpty(first) && TextUtils.isEmpty(last))
        {
            for (String word : getDisplayName().split("\\s+"))
            {
                if (!word.isEmpty() && initials.length() < 2)
                {
                    initials.append(word.charAt(0));
                }
            }
        }
        else
        {
            if (!TextUtils.isEmpty(first))
            {
                initials.append(first.trim().charAt(0));
            }
            if (!TextUtils.isEmpty(last))
            {
                initials.append(last.trim().charAt(0));
            }
        }
        return initials.toString().toUpperCase();
    }

    /**
     * "Title, Organization", or whichever of the two exists; null when neither does.
     */
    public String getTitleAndCompany()
    {
        String title = getString("title");
        String company = getString("organization");
        if (TextUtils.isEmpty(title))
        {
            return TextUtils.isEmpty(company) ? null : company;
        }
        return TextUtils.isEmpty(company) ? title : title + ", " + company;
    }

    private static String nonNull(String value)
    {
        return value == null ? "" : value;
    }
}

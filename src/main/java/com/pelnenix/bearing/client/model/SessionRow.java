package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A session as a row of a detail page's session list, carrying its presenters' names.
 */
public class SessionRow extends Session
{
    public static final Parcelable.Creator<SessionRow> CREATOR = SyncObject.creatorFor(SessionRow.class);

    /**
     * Which sessions a list shows for an entity oid.
     */
    public enum SessionType
    {
        /** the sub-sessions of a session */
        SUBSESSION("a.parent_activity_oid = ?"),
        /** the sessions listed as related to a session */
        RELATED("a.oid IN (SELECT related_activity_oid FROM related_activities WHERE activity_oid = ?)"),
        /** the sessions a person presents at */
        PRESENTING("a.oid IN (SELECT activity_oid FROM presenters WHERE person_oid = ?)");

        private final String condition;

        SessionType(String condition)
        {
            this.condition = condition;
        }
    }

    public SessionRow()
    {
    }

    public SessionRow(ContentValues values)
    {
        super(values);
    }

    /**
     * The sessions of the given kind for the entity, in start order.
     */
    public static List<SessionRow> getSessions(SessionType type, String oid)
    {
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                "SELECT a.*, (SELECT group_concat(COALESCE(NULLIF(p.display_name, ''),"
                        + " TRIM(IFNULL(p.first_name, '') || ' ' || IFNULL(p.last_name, ''))), ', ')"
                        + " FROM presenters pr JOIN people p ON p.oid = pr.person_oid WHERE pr.activity_oid = a.oid) AS presenter_list"
                        + " FROM activities a WHERE " + type.condition + " ORDER BY a.start_datetime ASC",
                new String[]{oid});
        List<SessionRow> sessions = new ArrayList<SessionRow>();
        for (ContentValues row : rows)
        {
            sessions.add(new SessionRow(row));
        }
        return sessions;
    }

    /**
     * The presenters' names joined with ", "; null when the session has none.
     */
    public String getPresenterList()
    {
        return getString("presenter_list");
    }
}

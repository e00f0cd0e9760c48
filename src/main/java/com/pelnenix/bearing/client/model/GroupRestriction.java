package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * A visibility rule of the selected event: a group_restrictions row limits an entity to the
 * members of one group; the user's groups are the rows of user_groups. An entity without restrictions is
 * visible to everyone, one with restrictions only to members of at least one of those groups.
 */
public class GroupRestriction extends SyncObject
{
    public static final Parcelable.Creator<GroupRestriction> CREATOR = SyncObject.creatorFor(GroupRestriction.class);

    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityRecordOid)
    {
        // an item of no entity (an appointment) has no restrictions
        if (entityTableName == null || entityRecordOid == null)
        {
            return true;
        }
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT,
                "SELECT COUNT(r.pk), COUNT(g.pk) FROM group_restrictions r LEFT JOIN user_groups g ON g.group_oid = r.group_oid"
                        + " WHERE r.entity_table_name = ? AND r.entity_record_oid = ?",
                new String[]{entityTableName, entityRecordOid});
        if (cursor == null)
        {
            return true;
        }
        try
        {
            return !cursor.moveToFirst() || cursor.getInt(0) == 0 || cursor.getInt(1) > 0;
        }
        finally
        {
            cursor.close();
        }
    }
}

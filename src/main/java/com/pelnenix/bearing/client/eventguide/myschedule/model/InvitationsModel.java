/*
 * Reads the user's invitations from the event database by joining schedule items to their invitee
 * rows on the item oid. It keeps rows whose invitee ident is the signed-in user's and whose item
 * is neither the user's own (is_editable unset or false) nor deleted. query hands each row to
 * Invitation through itemFromCursor. getBadgeCount reuses the same FROM clause and adds a check on
 * the invitee state. Both return nothing when the user has no ident.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.List;

/**
 * The user's invitations: the appointments of others (schedule items not editable, not deleted)
 * that have an invitee row with the user's ident, earliest first.
 */
public class InvitationsModel extends CursorModel<List<Invitation>>
{
    /**
     * IFNULL makes a missing is_editable count as 0 and a missing status count as not deleted, so
     * such rows are still listed.
     */
    private static final String FROM = " FROM schedule_items i JOIN schedule_item_invitees v ON v.schedule_item_oid = i.oid"
            + " WHERE v.ident = ? AND IFNULL(i.is_editable, 0) = 0 AND IFNULL(i.status, '') != 'deleted'";

    @Override
    protected Cursor query(int limit, int offset)
    {
        // A signed-out user has no ident, so a null cursor is returned without querying.
        String ident = User.getInstance().getIdent();
        if (ident == null)
        {
            return null;
        }
        // The invitee_pk alias is the column Invitation reads as its id. Rows are ordered by
        // start, then by name.
        return StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT,
                "SELECT v.pk AS invitee_pk, i.oid, i.name, i.organizer, i.start_datetime, i.end_datetime" + FROM
                        + " ORDER BY i.start_datetime, i.name", new String[]{ident});
    }

    @Override
    protected Invitation itemFromCursor(Cursor cursor)
    {
        return new Invitation(cursor);
    }

    /**
     * The number of invitations the user has not answered yet (0 when signed out).
     */
    public static int getBadgeCount()
    {
        String ident = User.getInstance().getIdent();
        if (ident == null)
        {
            return 0;
        }
        // A missing state counts as pending, so a row without a state is counted as unanswered.
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT,
                "SELECT COUNT(*)" + FROM + " AND IFNULL(v.state, 'pending') = 'pending'", new String[]{ident});
        try
        {
            // An empty or null cursor gives 0.
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            // The cursor is closed even when getInt throws.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}

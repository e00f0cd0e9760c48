/*
 * Reads one achievement's completion title, text and points from the game content provider and
 * serves them from a ValueStore. load queries by event and uid and wraps the first matching row.
 * The getters read the stored columns, and getPoints turns a missing value into 0.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;

/**
 * One achievement of an event's game: a row of the achievements table.
 */
public class Achievement
{
    private final ValueStore values = new ValueStore();

    private Achievement(ContentValues row)
    {
        values.setValues(row);
    }

    /**
     * The event's achievement with this uid, or null when it is not stored.
     */
    public static Achievement load(ContentResolver contentResolver, String eventOid, String uid)
    {
        Achievement achievement = null;
        // Only the three columns the getters read are fetched, so other getters would need this
        // projection widened.
        Cursor cursor = contentResolver.query(GameContentProvider.getUri("achievements"),
                new String[]{"completion_title", "completion_text", "points"},
                "event_oid = ? AND uid = ?", new String[]{eventOid, uid}, null);
        if (cursor != null)
        {
            try
            {
                // When several rows match, only the first is used; with no row, or a null cursor,
                // load returns null.
                if (cursor.moveToFirst())
                {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    achievement = new Achievement(row);
                }
            }
            finally
            {
                // The cursor is closed even if copying the row throws.
                cursor.close();
            }
        }
        return achievement;
    }

    public String getCompletionTitle()
    {
        return values.getAsString("completion_title");
    }

    public String getCompletionText()
    {
        return values.getAsString("completion_text");
    }

    public int getPoints()
    {
        Integer points = values.getAsInteger("points");
        // A null points value counts as 0 rather than failing on unboxing.
        return points == null ? 0 : points;
    }
}

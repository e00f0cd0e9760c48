/*
 * Drives two content providers through a ContentResolver, as other components reach them: the
 * event provider, scoped to the guide's active event, and the game provider, keyed by table name.
 * The helper strings reads the first column of every row and closes the cursor. The helper
 * category builds a game category row for the made-up event EVX. One test covers queries, the
 * event provider's null insert, and the game provider's single and bulk inserts. The other covers
 * the answers for another event, an unknown list and an unknown table, and shows that a failing
 * bulk insert stores none of its rows.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * Content providers: the event's data and the game's tables answer through their
 * content:// URIs.
 */
public class ContentProvidersTest extends AppTest
{
    /**
     * Reads column 0 of each row in cursor order and closes the cursor, so callers pass a query
     * result straight in; a null cursor would throw on the first move.
     */
    static List<String> strings(Cursor cursor)
    {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext())
        {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    @Test
    public void providersAnswerQueriesAndInsertsThroughTheirUris()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        ContentResolver resolver = guide.getContentResolver();

        Uri activities = EventContentProvider.buildListUri(guide.getActiveEvent(), "activities").build();
        // Selection, arguments and sort order go to the provider as given: only activities
        // starting at or after that time come back, earliest first.
        assertEquals(Arrays.asList("Release Q&A", "Running the Venue Network"), strings(resolver.query(activities, new String[] {"name"},
                "start_datetime >= ?", new String[] {"2031-09-08 11:00:00.000"}, "start_datetime")));
        ContentValues session = new ContentValues();
        session.put("name", "Walk-in");
        // The event provider takes no inserts here: insert gives no URI back.
        assertNull(resolver.insert(activities, session));

        ContentValues first = category("GCX1", "Networker");
        // The returned URI ends in the new row id, which is used at the end to read the row back.
        Uri inserted = resolver.insert(GameContentProvider.getUri("categories"), first);
        // bulkInsert returns the number of rows stored, 2 for the two rows given.
        assertEquals(2, resolver.bulkInsert(GameContentProvider.getUri("categories"),
                new ContentValues[] {category("GCX2", "Speaker"), category("GCX3", "Visitor")}));
        // Ordered by uid, GCX1, GCX2 and GCX3 yield the three names in insert order.
        assertEquals(Arrays.asList("Networker", "Speaker", "Visitor"), strings(resolver.query(GameContentProvider.getUri("categories"),
                new String[] {"name"}, "event_oid = ?", new String[] {"EVX"}, "uid")));
        // Querying the item URI with its own row id finds only the first row.
        assertEquals(Arrays.asList("Networker"), strings(resolver.query(inserted, new String[] {"name"},
                "rowid = ?", new String[] {inserted.getLastPathSegment()}, null)));
    }

    @Test
    public void providersAnswerOnlyForTheActiveEventAndKnownTablesAndKeepBadBatchesOut()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        ContentResolver resolver = guide.getContentResolver();
        // A URI built by hand for an event other than the active one; the provider answers it with
        // a null cursor, not an error.
        Uri otherEvent = Uri.parse("content://" + EventContentProvider.AUTHORITY + "/EVBUNDLE01/activities");
        assertNull(resolver.query(otherEvent, new String[] {"name"}, null, null, null));
        // A list name the event provider does not serve also gives a null cursor.
        assertNull(resolver.query(EventContentProvider.buildListUri(guide.getActiveEvent(), "people").build(), null, null, null, null));

        try
        {
            // The game provider throws IllegalArgumentException for a table it does not know,
            // unlike the event provider's null.
            resolver.query(Uri.parse("content://com.pelnenix.appzKdGybuBUF.game.provider/game/scores/"), null, null, null, null);
            fail("unknown game table answered");
        }
        catch (IllegalArgumentException expected)
        {
        }
        ContentValues nameless = new ContentValues();
        nameless.put("event_oid", "EVX");
        nameless.put("uid", "GCX9");
        try
        {
            // The second row has no name, so storing the batch raises SQLException, and the first
            // row, GCX8, must not stay behind.
            resolver.bulkInsert(GameContentProvider.getUri("categories"), new ContentValues[] {category("GCX8", "Kept out"), nameless});
            fail("a row without its name was stored");
        }
        catch (SQLException expected)
        {
        }
        // No EVX rows remain: the whole batch was undone, not just the failing row.
        assertEquals(0, strings(resolver.query(GameContentProvider.getUri("categories"), new String[] {"uid"}, "event_oid = ?", new String[] {"EVX"}, null)).size());
    }

    /**
     * Every row built here belongs to EVX, so queries can pick out exactly this test's rows by
     * event_oid.
     */
    static ContentValues category(String uid, String name)
    {
        ContentValues values = new ContentValues();
        values.put("event_oid", "EVX");
        values.put("uid", uid);
        values.put("name", name);
        return values;
    }
}

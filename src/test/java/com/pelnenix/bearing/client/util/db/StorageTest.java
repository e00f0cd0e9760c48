/*
 * Checks that opening a guide leaves the asset directory with its .nomedia marker and gives
 * StorageManager the event's database name. It then runs insert, update, query and delete on the
 * tracks table through the database holder. The last steps show that the holder follows the event
 * oid: after the event's database is closed a writable one can still be fetched, while clearing
 * the oid leaves neither a name nor a database.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Storage: the asset file system is in place after start, and the active event's
 * database holder reads and writes its rows.
 */
public class StorageTest extends AppTest
{
    @Test
    public void theEventDatabaseHolderReadsAndWrites()
    {
        AppHost.openGuide("HUBEV01");
        assertTrue(new File(FileManager.getAssetAbsolutePath() + ".nomedia").exists());
        // The database file name is the event oid followed by .sqlite3.
        assertEquals("HUBEV01.sqlite3", StorageManager.getEventDBName());

        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        assertTrue(db.isOpen());
        ContentValues track = new ContentValues();
        track.put("oid", "HTX1");
        track.put("name", "Hallway");
        // Insert and update share one transaction; marking it successful before endTransaction
        // commits both, and without that mark both would roll back.
        db.beginTransaction();
        assertTrue(db.insert("tracks", null, track) > 0);
        track.put("name", "Hallway Track");
        assertEquals(1, db.update("tracks", track, "oid = ?", new String[] {"HTX1"}));
        db.setTransactionSuccessful();
        db.endTransaction();
        Cursor cursor = db.query("tracks", new String[] {"name"}, "oid = ?", new String[] {"HTX1"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Hallway Track", cursor.getString(0));
        cursor.close();
        // Deleting the row again leaves no test data in the event's table.
        assertEquals(1, db.delete("tracks", "oid = ?", new String[] {"HTX1"}));

        // Even after closing, getWritableDatabase hands back an open database for the event.
        StorageManager.getInstance().closeEventDatabase("HUBEV01");
        assertTrue(StorageManager.getInstance().getWritableDatabase().isOpen());
        // With no event oid there is nothing to open, so the name and the database both come back
        // null.
        StorageManager.setEventDatabaseOid(null);
        assertNull(StorageManager.getEventDBName());
        assertNull(StorageManager.getInstance().getWritableDatabase());
    }
}

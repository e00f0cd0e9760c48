/*
 * Keeps scanned leads in one local SQLite table and maps them to and from Scan objects. addScan
 * inserts a row and writes the new row id back into the Scan, and updateScan finds the row by that
 * id, so a scan must be added, or read back from the table, before it can be updated. values()
 * builds the columns for both writes, and the private scans() query turns rows back into Scans for
 * the pending and per-event lists.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.model.Scan;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanned leads, kept on the device (scans.db) until they are uploaded, and after that as the
 * list of the user's leads.
 */
public class ScansDatabase extends SQLiteOpenHelper
{
    private static final String TABLE = "scans";

    public ScansDatabase(Context context)
    {
        // onCreate runs only when scans.db does not exist yet; version 1 is the version the helper
        // checks against an existing file.
        super(context, "scans.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The id is autoincremented, so ordering by id follows insertion order; uploaded holds 0
        // or 1 and starts at 0, which makes a new row pending.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, raw_code TEXT, event_oid TEXT,"
                + " submit_url TEXT, first_name TEXT, last_name TEXT, organization_name TEXT, uploaded INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Stores the scan and gives it its row id (-1 when the insert failed).
     */
    public void addScan(Scan scan)
    {
        // The id is kept on the Scan because updateScan matches rows by it.
        scan.setId(getWritableDatabase().insert(TABLE, null, values(scan)));
    }

    /**
     * Writes the scan's names and upload state back to its row.
     */
    public void updateScan(Scan scan)
    {
        // values(scan) holds every column, so oid, code, event and URL are rewritten as well; a
        // scan whose id is -1 or missing from the table updates no row.
        getWritableDatabase().update(TABLE, values(scan), "id = ?", new String[]{String.valueOf(scan.getId())});
    }

    /**
     * Scans not uploaded yet, oldest first.
     */
    public List<Scan> getPendingScans()
    {
        // Ascending id gives the order the scans were added, so the oldest pending scan comes
        // first.
        return scans("uploaded = 0", null, "id");
    }

    /**
     * The scans made at the event, newest first.
     */
    public List<Scan> getScans(String eventOid)
    {
        // The list includes both uploaded and pending scans of that event.
        return scans("event_oid = ?", new String[]{eventOid}, "id DESC");
    }

    private List<Scan> scans(String selection, String[] args, String orderBy)
    {
        List<Scan> scans = new ArrayList<>();
        // Null columns selects every column, which the mapping below reads by name.
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, orderBy);
        try
        {
            while (cursor.moveToNext())
            {
                // The Scan constructor takes raw code, event oid, submit URL and oid in that
                // order, unlike the column order.
                Scan scan = new Scan(cursor.getString(cursor.getColumnIndex("raw_code")), cursor.getString(cursor.getColumnIndex("event_oid")),
                        cursor.getString(cursor.getColumnIndex("submit_url")), cursor.getString(cursor.getColumnIndex("oid")));
                scan.setId(cursor.getLong(cursor.getColumnIndex("id")));
                scan.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                scan.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                scan.setOrganizationName(cursor.getString(cursor.getColumnIndex("organization_name")));
                // Only a stored 1 counts as uploaded; values() writes 1 or 0.
                scan.setUploaded(cursor.getInt(cursor.getColumnIndex("uploaded")) == 1);
                scans.add(scan);
            }
        }
        finally
        {
            // The finally block closes the cursor even when mapping a row throws.
            cursor.close();
        }
        return scans;
    }

    private static ContentValues values(Scan scan)
    {
        ContentValues values = new ContentValues();
        values.put("oid", scan.getOid());
        values.put("raw_code", scan.getRawCode());
        values.put("event_oid", scan.getEventOid());
        values.put("submit_url", scan.getSubmitUrl());
        values.put("first_name", scan.getFirstName());
        values.put("last_name", scan.getLastName());
        values.put("organization_name", scan.getOrganizationName());
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        values.put("uploaded", scan.isUploaded() ? 1 : 0);
        return values;
    }
}

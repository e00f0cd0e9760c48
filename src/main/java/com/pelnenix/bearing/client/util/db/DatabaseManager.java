package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Builds databases from what the app ships or downloads: the app database from its bundled schema
 * (keeping the rows of the database it replaces), and an event's database from an event package.
 */
public class DatabaseManager
{
    private static final String TAG = DatabaseManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * Replaces the app database by a new one made from the bundled schema, then copies every row of
     * the old database into the tables and columns the new one still has (md_entities comes from
     * the schema only).
     *
     * @return true on success; the delegate hears progress, completion or the error
     */
    public boolean inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate)
    {
        delegate.processDidBeginTask(this, "inflating the app database");
        Context context = ApplicationDelegate.getContext();
        StorageManager storageManager = StorageManager.getInstance();
        File dbFile = context.getDatabasePath(AppDatabaseOpenHelper.DB_NAME);
        File oldFile = new File(dbFile.getPath() + ".old");
        try
        {
            synchronized (StorageManager.getMutexObject(DBContextType.APP))
            {
                storageManager.closeAppDatabase();
                context.deleteDatabase(oldFile.getName());
                if (dbFile.exists() && !dbFile.renameTo(oldFile))
                {
                    throw new DatabaseException("cannot move " + dbFile + " aside");
                }
                context.deleteDatabase(dbFile.getName());
                SQLiteDatabaseHolder newDb = storageManager.getAppDatabaseOpenHelper().getWritableDatabase();
                delegate.processDidUpdateToPercentComplete(this, 50);
                if (oldFile.exists())
                {
                    SQLiteDatabaseHolder oldDb = new SQLCipherDatabase(SQLiteDatabase.openOrCreateDatabase(oldFile, "", null));
                    boolean copied = false;
                    try
                    {
                        copyRows(oldDb, newDb);
                        copied = true;
                    }
                    finally
                    {
                        oldDb.close();
                        if (copied)
                        {
                            context.deleteDatabase(oldFile.getName());
                        }
                        else
                        {
                            storageManager.closeAppDatabase();
                            context.deleteDatabase(dbFile.getName());
                            oldFile.renameTo(dbFile);
                        }
                    }
                }
            }
            EntityMetadata.invalidateCache();
            delegate.processDidUpdateToPercentComplete(this, 100);
            delegate.processDidComplete(this, "app database ready");
            return true;
        }
        catch (RuntimeException e)
        {
            CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "failed", e);
            delegate.processDidError(this, e.getMessage(), e);
            return false;
        }
    }

    private static void copyRows(SQLiteDatabaseHolder from, SQLiteDatabaseHolder to)
    {
        to.beginTransaction();
        try
        {
            for (String table : tableNames(from))
            {
                Set<String> columns = columnNames(to, table);
                if ("md_entities".equals(table) || columns.isEmpty())
                {
                    continue;
                }
                Cursor cursor = from.query(table, null, null, null, null, null, null);
                try
                {
                    while (cursor.moveToNext())
                    {
                        ContentValues row = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, row);
                        row.keySet().retainAll(columns);
                        to.insertWithOnConflict(table, null, row, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                finally
                {
                    cursor.close();
                }
                if (DEBUG) CCLogger.log(TAG, "copyRows", "kept the rows of " + table);
            }
            to.setTransactionSuccessful();
        }
        finally
        {
            to.endTransaction();
        }
    }

    private static List<String> tableNames(SQLiteDatabaseHolder db)
    {
        List<String> names = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null);
        while (cursor.moveToNext())
        {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    private static Set<String> columnNames(SQLiteDatabaseHolder db, String table)
    {
        Set<String> names = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")", null);
        int nameIndex = cursor.getColumnIndex("name");
        while (cursor.moveToNext())
        {
            names.add(cursor.getString(nameIndex));
        }
        cursor.close();
        return names;
    }

    /**
     * Loads an event package ({"event": {...}, "tables": {"table": [rows]}}) into a new database
     * for the event, replacing any it had, and
     * stores the event in the app database as downloaded. Rows keep only the columns their table
     * has; tables the schema lacks are skipped.
     *
     * @return true on success; the delegate hears progress (by table), completion or the error
     */
    public boolean installEventPackage(JSONObject eventPackage, ILongRunningProcessDelegate delegate)
    {
        String eventOid = eventPackage.optJSONObject("event") == null ? null : eventPackage.optJSONObject("event").optString("oid", null);
        delegate.processDidBeginTask(this, eventOid);
        try
        {
            if (eventOid == null)
            {
                throw new DatabaseException("event package without event oid");
            }
            final JSONObject tables = eventPackage.optJSONObject("tables") == null ? new JSONObject() : eventPackage.getJSONObject("tables");
            final DBContext dbContext = new DBContext.EventDb(eventOid);
            final DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
            Context context = ApplicationDelegate.getContext();
            synchronized (StorageManager.getMutexObject(DBContextType.EVENT))
            {
                StorageManager.getInstance().closeEventDatabase(eventOid);
                context.deleteDatabase(StorageManager.getEventDBName(eventOid));
                final int tableCount = tables.length();
                final ILongRunningProcessDelegate progress = delegate;
                final Object runningObject = this;
                queryHelper.runInTransaction(dbContext, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int done = 0;
                        Iterator<String> names = tables.keys();
                        while (names.hasNext())
                        {
                            String table = names.next();
                            insertRows(queryHelper, dbContext, table, tables.optJSONArray(table));
                            progress.processDidUpdateToPercentComplete(runningObject, ++done * 90 / tableCount);
                        }
                    }
                });
            }
            EntityMetadata.invalidateCache();
            Event event = Event.fromJSON(eventPackage.getJSONObject("event"));
            event.setDownloaded(true);
            if (event.save() == -1)
            {
                throw new DatabaseException("cannot store event " + eventOid);
            }
            delegate.processDidUpdateToPercentComplete(this, 100);
            delegate.processDidComplete(this, eventOid);
            return true;
        }
        catch (JSONException | RuntimeException e)
        {
            CCLogger.error(TAG, "installEventPackage", "event " + eventOid, e);
            delegate.processDidError(this, e.getMessage(), e);
            return false;
        }
    }

    private static void insertRows(DatabaseQueryHelper queryHelper, DBContext dbContext, String table, JSONArray rows)
    {
        Set<String> columns = new HashSet<String>();
        for (ContentValues column : queryHelper.resultsForQuery(dbContext, "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")", null))
        {
            columns.add(column.getAsString("name"));
        }
        if (columns.isEmpty() || rows == null)
        {
            CCLogger.warn(TAG, "insertRows", "skipped table " + table);
            return;
        }
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && queryHelper.insert(dbContext, table, contentValuesForRow(row, columns)) == -1)
            {
                throw new DatabaseException("cannot insert row " + i + " of " + table);
            }
        }
    }

    /**
     * The row's values for the given columns: booleans as 1/0, nested objects and arrays as JSON
     * text.
     */
    public static ContentValues contentValuesForRow(JSONObject row, Set<String> columns)
    {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            if (!columns.contains(key))
            {
                continue;
            }
            Object value = row.opt(key);
            if (value == null || value == JSONObject.NULL)
            {
                values.putNull(key);
            }
            else if (value instanceof Boolean)
            {
                values.put(key, ((Boolean) value) ? 1 : 0);
            }
            else if (value instanceof Integer || value instanceof Long)
            {
                values.put(key, ((Number) value).longValue());
            }
            else if (value instanceof Number)
            {
                values.put(key, ((Number) value).doubleValue());
            }
            else
            {
                values.put(key, value.toString());
            }
        }
        return values;
    }
}

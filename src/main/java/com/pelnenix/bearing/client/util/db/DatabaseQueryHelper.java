/*
 * Resolves a database through StorageManager, either by context type or by a DBContext with an
 * event oid, and runs queries, raw SQL, inserts, updates, deletes and transactions on it. Each
 * public method picks the database with one of the two database overloads and passes it on. The
 * query, rawQuery, insert and delete workers turn a missing database or an SQLException into null,
 * -1 or 0. update only falls back on a missing database. The resultsForQuery overloads feed
 * rawQuery's cursor into results, which copies every row with cursorRowToContentValues and closes
 * it. deleteAll and runInTransaction throw DatabaseException instead of returning a fallback
 * value.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The one way to the databases: queries and writes on the app database, the active event's
 * database (DBContextType) or a named database (DBContext). Reads give null or an empty list when
 * the database is unavailable or the SQL fails; the failure is logged.
 */
public class DatabaseQueryHelper
{
    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();
    /**
     * Gates only the logging of each raw SQL string in rawQuery; other operations log only on
     * failure.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * Neither overload throws on a missing database. Each logs a warning and returns null, and
     * every caller tests for null to choose its own fallback.
     */
    private static SQLiteDatabaseHolder database(DBContextType type)
    {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(type);
        if (db == null)
        {
            CCLogger.warn(TAG, "database", "no database for " + type);
        }
        return db;
    }

    private static SQLiteDatabaseHolder database(DBContext dbContext)
    {
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabaseForDBContext(dbContext);
        if (db == null)
        {
            CCLogger.warn(TAG, "database", "no database for event " + dbContext.getEventOid());
        }
        return db;
    }

    // region queries

    public Cursor query(DBContextType type, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return query(database(type), distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(DBContext dbContext, boolean distinct, String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return query(database(dbContext), distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    /**
     * A null db means database() has already warned, so this returns null without logging again.
     * On success the caller owns the returned cursor and must close it.
     */
    private static Cursor query(SQLiteDatabaseHolder db, boolean distinct, String table, String[] columns, String selection,
                                String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        if (db == null)
        {
            return null;
        }
        try
        {
            return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }
        catch (SQLException e)
        {
            CCLogger.error(TAG, "query", "table " + table + ", selection " + selection, e);
            return null;
        }
    }

    /**
     * Runs the SQL on the active event's database.
     */
    public Cursor cursorForRawQuery(String sql)
    {
        // Passes no selection args, so the SQL must not contain "?" placeholders.
        return cursorForRawQuery(DBContextType.EVENT, sql, null);
    }

    public Cursor cursorForRawQuery(DBContextType type, String sql, String[] args)
    {
        return rawQuery(database(type), sql, args);
    }

    private static Cursor rawQuery(SQLiteDatabaseHolder db, String sql, String[] args)
    {
        if (db == null)
        {
            return null;
        }
        try
        {
            // The SQL is logged before it runs, so it appears in the log even when rawQuery then
            // throws.
            if (DEBUG) CCLogger.log(TAG, "rawQuery", sql);
            return db.rawQuery(sql, args);
        }
        catch (SQLException e)
        {
            CCLogger.error(TAG, "rawQuery", sql, e);
            return null;
        }
    }

    /**
     * Runs the SQL on the active event's database and gives its rows; statements without rows
     * (UPDATE ...) run too and give an empty list.
     */
    public List<ContentValues> resultsForQuery(String sql)
    {
        return resultsForQuery(DBContextType.EVENT, sql, null);
    }

    public List<ContentValues> resultsForQuery(DBContextType type, String sql, String[] args)
    {
        // rawQuery may return null, and results turns that into an empty list. An empty result can
        // therefore mean no rows, no database or a failed statement.
        return results(rawQuery(database(type), sql, args), sql);
    }

    public List<ContentValues> resultsForQuery(DBContext dbContext, String sql, String[] args)
    {
        return results(rawQuery(database(dbContext), sql, args), sql);
    }

    private static List<ContentValues> results(Cursor cursor, String sql)
    {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        if (cursor != null)
        {
            try
            {
                // A fresh cursor sits before its first row, so moveToNext visits each row once. An
                // empty result leaves the loop at once.
                while (cursor.moveToNext())
                {
                    ContentValues row = new ContentValues();
                    cursorRowToContentValues(cursor, row);
                    rows.add(row);
                }
            }
            catch (RuntimeException e)
            {
                CCLogger.error(TAG, "resultsForQuery", sql, e);
                // Clearing drops the rows copied before the failure, so callers get either every
                // row or none.
                rows.clear();
            }
            finally
            {
                // Closing in finally releases the cursor on success and on failure alike. Callers
                // of resultsForQuery never hold it.
                cursor.close();
            }
        }
        return rows;
    }

    public boolean isTableExists(String table, DBContextType type)
    {
        // For example, the table "feed_items" is bound to the placeholder. One matching
        // sqlite_master row gives a non-empty list and true. Views count as tables here. A missing
        // database or a failed query gives false.
        return !resultsForQuery(type, "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name = ?",
                new String[]{table}).isEmpty();
    }

    // endregion

    // region writes

    /**
     * @return the new row's pk, or -1 on failure
     */
    public long insert(DBContextType type, String table, ContentValues values)
    {
        return insert(database(type), table, values);
    }

    public long insert(DBContext dbContext, String table, ContentValues values)
    {
        return insert(database(dbContext), table, values);
    }

    private static long insert(SQLiteDatabaseHolder db, String table, ContentValues values)
    {
        if (db == null)
        {
            return -1;
        }
        try
        {
            // insertOrThrow reports constraint failures, such as a duplicate oid in a feed table,
            // as SQLException. They are logged with the table and values and returned as -1.
            return db.insertOrThrow(table, null, values);
        }
        catch (SQLException e)
        {
            CCLogger.error(TAG, "insert", "table " + table + ", values " + values, e);
            return -1;
        }
    }

    public int update(DBContextType type, String table, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabaseHolder db = database(type);
        // Returns 0 rows when no database resolves, otherwise the row count from db.update.
        return db == null ? 0 : db.update(table, values, where, whereArgs);
    }

    public int update(DBContext dbContext, String table, ContentValues values, String where, String[] whereArgs)
    {
        SQLiteDatabaseHolder db = database(dbContext);
        return db == null ? 0 : db.update(table, values, where, whereArgs);
    }

    public int delete(DBContextType type, String table, String where, String[] whereArgs)
    {
        return delete(database(type), table, where, whereArgs);
    }

    public int delete(DBContext dbContext, String table, String where, String[] whereArgs)
    {
        return delete(database(dbContext), table, where, whereArgs);
    }

    /**
     * A return of 0 covers both "nothing matched" and a missing database or failed delete.
     */
    private static int delete(SQLiteDatabaseHolder db, String table, String where, String[] whereArgs)
    {
        if (db == null)
        {
            return 0;
        }
        try
        {
            return db.delete(table, where, whereArgs);
        }
        catch (SQLException e)
        {
            CCLogger.error(TAG, "delete", "table " + table + ", where " + where, e);
            return 0;
        }
    }

    /**
     * @throws DatabaseException when the database is unavailable or the table can't be emptied,
     *                           e.g. because it does not exist
     */
    public int deleteAll(DBContextType type, String table)
    {
        SQLiteDatabaseHolder db = database(type);
        if (db == null)
        {
            throw new DatabaseException("no database for " + type);
        }
        try
        {
            // A null where clause removes every row, and the count of removed rows is returned.
            return db.delete(table, null, null);
        }
        catch (SQLException e)
        {
            // The SQLException is kept as the cause, so the caller sees SQLite's own message.
            throw new DatabaseException("cannot empty table " + table, e);
        }
    }

    /**
     * Runs the work in one transaction on the named database; an exception from it rolls the
     * transaction back and is passed on.
     */
    public void runInTransaction(DBContext dbContext, Runnable work)
    {
        SQLiteDatabaseHolder db = database(dbContext);
        if (db == null)
        {
            throw new DatabaseException("no database for event " + dbContext.getEventOid());
        }
        // beginTransaction is outside the try, so endTransaction never runs for a transaction that
        // was not begun.
        db.beginTransaction();
        try
        {
            work.run();
            // This line is reached only when work.run returns normally. Without the mark,
            // endTransaction rolls back.
            db.setTransactionSuccessful();
        }
        finally
        {
            // endTransaction commits if the transaction was marked successful and rolls it back
            // otherwise. An exception from work still propagates after this.
            db.endTransaction();
        }
    }

    /**
     * Creates a feed table (feed_items or unfiltered_feed_items) in the active event's database if it
     * is missing.
     */
    public void createFeedItemTable(String tableName)
    {
        SQLiteDatabaseHolder db = database(DBContextType.EVENT);
        if (db != null)
        {
            // IF NOT EXISTS makes repeated calls harmless. With no event database nothing is
            // created, and only database()'s warning records it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (pk INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, "
                    + "verb TEXT, published TEXT, actor TEXT, object TEXT, target TEXT, created_at TEXT, updated_at TEXT)");
        }
    }

    // endregion

    /**
     * Copies the cursor's current row into the values, each column with its stored type.
     *
     * @throws DatabaseException when the cursor is null, closed or not on a row
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values)
    {
        // This check runs before any column is read, so misuse fails with its own message rather
        // than the wrapped read error.
        if (cursor == null || cursor.isClosed())
        {
            throw new DatabaseException("cursor is null or closed");
        }
        try
        {
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                String column = cursor.getColumnName(i);
                // getType reports each value's storage class for this row, so one column can give
                // different Java types across rows. INTEGER 5 becomes Long 5, REAL becomes Double,
                // and the default branch handles text.
                switch (cursor.getType(i))
                {
                    case Cursor.FIELD_TYPE_NULL:
                        values.putNull(column);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        values.put(column, cursor.getLong(i));
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        values.put(column, cursor.getDouble(i));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        values.put(column, cursor.getBlob(i));
                        break;
                    default:
                        values.put(column, cursor.getString(i));
                        break;
                }
            }
        }
        catch (RuntimeException e)
        {
            // Wraps read failures, such as a cursor that is not on a row. DatabaseException is
            // unchecked, since no throws clause is declared, so the RuntimeException catch in
            // results handles it.
            throw new DatabaseException("cannot read cursor row", e);
        }
    }

    /**
     * "1", "true", "t", "yes" and "y" (any case) are true; everything else, null included, false.
     */
    public static boolean convertStringToBoolean(String value)
    {
        if (value == null)
        {
            return false;
        }
        // Trimming first makes " Yes " true. "2", "on" and "" all stay false.
        String trimmed = value.trim();
        return trimmed.equals("1") || trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("t")
                || trimmed.equalsIgnoreCase("yes") || trimmed.equalsIgnoreCase("y");
    }
}

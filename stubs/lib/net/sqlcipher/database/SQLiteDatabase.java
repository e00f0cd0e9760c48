/*
 * Passes each call to a held android.database.sqlite.SQLiteDatabase and turns its SQLiteException
 * into this package's type only in openOrCreateDatabase, execSQL, insertOrThrow, update, delete
 * and the queries. insert, insertWithOnConflict, isOpen, close and the transaction calls pass
 * Android's behaviour through unchanged.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;

import net.sqlcipher.CursorIndexOutOfBoundsException;

import java.io.File;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, whose native library is built for
 * Android devices only and can't load on the JVM. It hands every call on to an
 * android.database.sqlite.SQLiteDatabase (which is final, so it is held, not extended). The
 * password is not applied: the file is a plain SQLite database, as SQLCipher makes for an empty
 * password. Failures come out as this package's SQLiteException, and cursors report reads out of
 * range with net.sqlcipher.CursorIndexOutOfBoundsException, as SQLCipher's do.
 */
public class SQLiteDatabase
{
    /**
     * Makes the cursors of queries; only null (the default cursor) is taken here.
     */
    public interface CursorFactory
    {
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db)
    {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory)
    {
        try
        {
            // Any password opens the same unencrypted file, unlike SQLCipher, which fails with
            // SQLiteException when the key does not fit the file.
            return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public boolean isOpen()
    {
        return db.isOpen();
    }

    public void close()
    {
        db.close();
    }

    public void execSQL(String sql)
    {
        try
        {
            db.execSQL(sql);
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public void beginTransaction()
    {
        db.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        db.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        db.endTransaction();
    }

    public boolean yieldIfContendedSafely()
    {
        return db.yieldIfContendedSafely();
    }

    public boolean inTransaction()
    {
        return db.inTransaction();
    }

    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
    {
        try
        {
            return db.insertOrThrow(table, nullColumnHack, values);
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm)
    {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        try
        {
            return db.update(table, values, whereClause, whereArgs);
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        try
        {
            return db.delete(table, whereClause, whereArgs);
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy)
    {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy, String limit)
    {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy, String limit)
    {
        try
        {
            return new BoundsCheckedCursor(db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        try
        {
            return new BoundsCheckedCursor(db.rawQuery(sql, selectionArgs));
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    /**
     * Reports reads outside the rows with SQLCipher's exception type.
     */
    private static class BoundsCheckedCursor extends CursorWrapper
    {
        /**
         * getShort and getFloat are not overridden here, so a read outside the rows through them
         * still throws Android's CursorIndexOutOfBoundsException.
         */
        BoundsCheckedCursor(Cursor cursor)
        {
            super(cursor);
        }

        private static CursorIndexOutOfBoundsException translated(android.database.CursorIndexOutOfBoundsException e)
        {
            return new CursorIndexOutOfBoundsException(e.getMessage());
        }

        @Override
        public String getString(int columnIndex)
        {
            try
            {
                return super.getString(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public int getInt(int columnIndex)
        {
            try
            {
                return super.getInt(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public long getLong(int columnIndex)
        {
            try
            {
                return super.getLong(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public double getDouble(int columnIndex)
        {
            try
            {
                return super.getDouble(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public byte[] getBlob(int columnIndex)
        {
            try
            {
                return super.getBlob(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public int getType(int columnIndex)
        {
            try
            {
                return super.getType(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }

        @Override
        public boolean isNull(int columnIndex)
        {
            try
            {
                return super.isNull(columnIndex);
            }
            catch (android.database.CursorIndexOutOfBoundsException e)
            {
                throw translated(e);
            }
        }
    }
}

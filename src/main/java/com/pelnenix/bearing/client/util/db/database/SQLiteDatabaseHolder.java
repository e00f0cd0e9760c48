/*
 * Declares the calls that a wrapped SQLite-style database must support: transactions, raw SQL,
 * inserts, updates, deletes and queries. Code can then use a wrapped instance without depending on
 * its concrete class. get returns the underlying object itself, typed as Object.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Common interface for wrapped database instances.
 *
 */
@Deprecated
public interface SQLiteDatabaseHolder
{

	public Object get();
	public boolean isOpen();
	public void close();
	public void execSQL(String str);
	/**
	 * Callers are expected to call beginTransaction, then setTransactionSuccessful, then
	 * endTransaction, matching the wrapped database's own transaction order.
	 */
	public void beginTransaction();
	public void setTransactionSuccessful();
	public void endTransaction();
	public boolean yieldIfContendedSafely();
	public boolean inTransaction();
	
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values);
	public int delete(String table, String whereClause, String[] whereArgs);
	public Cursor query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);
		public Cursor query (String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);
		public Cursor rawQuery(String sql, String[] selectionArgs);
		public Cursor query (boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy,String having, String orderBy, String limit);
	public int update (String table, ContentValues values, String whereClause, String[] whereArgs);
	public long insert(String table, String nullColumnHack, ContentValues values);
	/**
	 * conflictAlgorithm is an int conflict-mode constant, which implementations pass through as it
	 * is.
	 */
	public long insertWithOnConflict(String table,
			String nullColumnHack, ContentValues initialValues, int conflictAlgorithm);
}

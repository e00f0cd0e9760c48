/*
 * Wraps a SQLCipher encrypted database so callers can use it through the SQLiteDatabaseHolder
 * interface. Each method passes its call to the wrapped database, and when that database is null
 * it does nothing and returns 0, false or null. Inserts, updates, deletes and execSQL go through
 * New Relic's SQLiteInstrumentation when the wrapped object is also an Android framework
 * SQLiteDatabase. Queries always go straight to the wrapped database.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class SQLCipherDatabase implements SQLiteDatabaseHolder {
	
	/**
	 * Only the constructor sets this field, and it may be null, which is why every method checks
	 * it first.
	 */
	private SQLiteDatabase db;
	
	public SQLCipherDatabase(SQLiteDatabase db) {
		this.db = db;
	}

	@Override
	public Object get() {
		// Returned as Object, so a caller must cast it back to the SQLCipher SQLiteDatabase before
		// using it.
		return db;
	}
	
	@Override
	public boolean isOpen() {
	    return (db != null && db.isOpen());
	}

	@Override
	public void close() {
        // Does nothing when no database was wrapped.
        if (db != null)
        {
            db.close();
        }
	}

	@Override
	public void execSQL(String sql) {
		if (db != null){
			//Adding NewRelic hook
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
				// Casting through Object lets the compiler accept a cast between the two
				// SQLiteDatabase classes, and the instanceof check just before it prevents a
				// ClassCastException.
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, sql);
			}else {
				db.execSQL(sql);
			}
		}
	}

	@Override
	public void beginTransaction() {
		// With a null database, the begin, setTransactionSuccessful and end calls all do nothing,
		// so a caller's transaction block still runs but has no effect.
		if (db!=null)
			db.beginTransaction();
	}

	@Override
	public void setTransactionSuccessful() {
		if (db != null){
			db.setTransactionSuccessful();
		}
	}

	@Override
	public void endTransaction() {
		if (db != null){
			db.endTransaction();
		}
	}

	@Override
	public boolean yieldIfContendedSafely() {
		if (db != null){
			return db.yieldIfContendedSafely();
		}
		// With no database there is nothing to yield to, so the caller keeps going.
		return false;
		
	}

	@Override
	public boolean inTransaction() {
		if (db != null){
			return db.inTransaction();
		}
		
		return false;
	}

	@Override
	public long insertOrThrow(String table, String nullColumnHack,
			ContentValues values) {
		// When no database is wrapped this returns 0 and throws nothing.
		long value = 0;
		if (db != null){
			//Adding NewRelic hook
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
				value =   SQLiteInstrumentation.insertOrThrow((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
			}else {
				value =  db.insertOrThrow(table, nullColumnHack, values);
			}
		}
		
		return value;
	}

	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		int value = 0;
		if (db != null){
			//Adding NewRelic hook
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
				value =SQLiteInstrumentation.delete((android.database.sqlite.SQLiteDatabase) (Object) db, table, whereClause, whereArgs);
			}else {
				value =db.delete(table, whereClause, whereArgs);
			}
		}
		return value;
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		// Null when no database is wrapped, so callers must check the cursor before reading it.
		Cursor value = null;
		if (db != null){
			value =  db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		return value;
	}

	@Override
	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy) {
		return (db!=null) ? db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy) : null;
	}

	@Override
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return (db!=null) ? db.rawQuery(sql, selectionArgs) : null;
	}

	@Override
	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return (db!=null) ? db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit) : null;
	}

	@Override
	public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
		int value = 0;
		// Only SQLiteException is caught; other runtime exceptions reach the caller.
		try {
			if (db != null){
                //Adding NewRelic hook
                if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
                    value = SQLiteInstrumentation.update((android.database.sqlite.SQLiteDatabase) (Object) db, table, values, whereClause, whereArgs);
                }else {
                    value = db.update(table, values, whereClause, whereArgs);
                }
			}
		} catch (SQLiteException ex) {
			// The exception is thrown before value is assigned, so the caller gets 0, the same
			// count as an update that matched no rows.
			CCLogger.error(SQLCipherDatabase.class.getSimpleName(), "update", "Error updating database table " + table + ".  Error: ", ex);
		} 
		return value;
	}

	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		long value = 0;
		if (db != null){
			//Adding NewRelic hook
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
				value =SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values);
			}else {
				value =db.insert(table, nullColumnHack, values);
			}
		}
		return value;
	}
	
	@Override
	public long insertWithOnConflict(String table, String nullColumnHack,
			ContentValues values, int conflictAlgorythm) {
		// conflictAlgorythm is passed unchanged to whichever insertWithOnConflict is called.
		long value = 0;
		if (db != null){

			//Adding NewRelic hook
			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase){
				value =SQLiteInstrumentation.insertWithOnConflict((android.database.sqlite.SQLiteDatabase) (Object) db, table, nullColumnHack, values, conflictAlgorythm);
			}else {
				value =db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorythm);
			}
		}
		return value;
	}

}

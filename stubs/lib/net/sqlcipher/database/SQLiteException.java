package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (its native library can't load
 * on the JVM): the failure of a statement, carried over from android.database.sqlite.
 */
public class SQLiteException extends SQLException
{
    public SQLiteException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

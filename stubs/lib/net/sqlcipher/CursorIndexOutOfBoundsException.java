package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.CursorIndexOutOfBoundsException (its native library can't
 * load on the JVM): a cursor read at a position or column it does not have.
 */
public class CursorIndexOutOfBoundsException extends IndexOutOfBoundsException
{
    public CursorIndexOutOfBoundsException(String message)
    {
        super(message);
    }
}

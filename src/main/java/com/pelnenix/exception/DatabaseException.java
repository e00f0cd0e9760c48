package com.pelnenix.exception;

/**
 * Thrown when a database operation cannot be carried out, e.g. on a missing table or a closed cursor.
 */
public class DatabaseException extends RuntimeException
{
    public DatabaseException(String message)
    {
        super(message);
    }

    public DatabaseException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

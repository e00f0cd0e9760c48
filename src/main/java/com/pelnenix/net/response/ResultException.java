package com.pelnenix.net.response;

/**
 * A response that could not be read as a Result.
 */
public class ResultException extends Exception
{
    public ResultException()
    {
        super("Empty or unreadable response");
    }

    public ResultException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

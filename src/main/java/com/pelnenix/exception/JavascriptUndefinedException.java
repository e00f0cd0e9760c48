package com.pelnenix.exception;

/**
 * Thrown when a list template's JavaScript leaves a value undefined that has to be turned into JSON.
 */
public class JavascriptUndefinedException extends Exception
{
    public JavascriptUndefinedException(String message)
    {
        super(message);
    }
}

package com.pelnenix.exception;

/**
 * Thrown when an operation needs the selected event and none is selected.
 */
public class EventNotSelectedException extends RuntimeException
{
    public EventNotSelectedException()
    {
        super("No event is selected");
    }
}

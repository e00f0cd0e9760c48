package com.pelnenix.util.analytics;

/**
 * Where in the app a tracked action happened.
 */
public enum TrackedParameterContext
{
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_LIST("list"),
    ACTION_CONTEXT_EVENT_GUIDE("event_guide");

    private final String value;

    TrackedParameterContext(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}

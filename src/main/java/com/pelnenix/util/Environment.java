package com.pelnenix.util;

/**
 * The back end environment the app talks to. Non-production environments put their name into
 * some service hosts (see PlayerJSON.getUrl).
 */
public enum Environment
{
    PRODUCTION,
    DEVELOPMENT;

    /**
     * "prod" or "production" (any case) is PRODUCTION; any other name is a development back end.
     */
    public static Environment fromName(String name)
    {
        return "prod".equalsIgnoreCase(name) || "production".equalsIgnoreCase(name) ? PRODUCTION : DEVELOPMENT;
    }
}

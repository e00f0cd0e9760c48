package com.pelnenix.util;

/**
 * Name conversions between the underscored keys of JSON and SQL and Java property names.
 */
public final class JSONStringUtility
{
    private JSONStringUtility()
    {
    }

    /**
     * "starts_at" gives "startsAt"; a name without underscores is returned unchanged.
     */
    public static String camelizeString(String underscored)
    {
        if (underscored == null || underscored.indexOf('_') < 0)
        {
            return underscored;
        }
        StringBuilder builder = new StringBuilder(underscored.length());
        boolean upperNext = false;
        for (int i = 0; i < underscored.length(); i++)
        {
            char c = underscored.charAt(i);
            if (c == '_')
            {
                upperNext = builder.length() > 0;
            }
            else
            {
                builder.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return builder.toString();
    }
}

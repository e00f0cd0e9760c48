package com.pelnenix.bearing.client.util;

/**
 * Text for a count badge.
 */
public final class BadgeCounter
{
    private BadgeCounter()
    {
    }

    /**
     * null for no badge (count 0 or less), "99+" above 99, else the number.
     */
    public static String getCountString(int count)
    {
        if (count <= 0)
        {
            return null;
        }
        return count > 99 ? "99+" : String.valueOf(count);
    }
}

package com.pelnenix.util;

/**
 * Small string helpers shared across the app.
 */
public final class StringUtility
{
    private StringUtility()
    {
    }

    /**
     * True for null and for the empty string; whitespace counts as content.
     */
    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * True for null and for a value whose text is empty (e.g. a JSON value).
     */
    public static boolean isNullOrEmpty(Object value)
    {
        return value == null || value.toString().length() == 0;
    }

    /**
     * Formats the count into the singular pattern when it is exactly 1, otherwise into the plural
     * one. Example: (3, "%s min", "%s mins") gives "3 mins".
     */
    public static String getFormattedStringForPluralNumbers(long count, String singularFormat, String pluralFormat)
    {
        return String.format(count == 1 ? singularFormat : pluralFormat, count);
    }
}

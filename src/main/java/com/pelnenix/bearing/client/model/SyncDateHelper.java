package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between dates and the text form they are stored in ("yyyy-MM-dd HH:mm:ss.SSS"). Stored
 * text carries no zone, so the zone it was written in must be given to read it back.
 */
public final class SyncDateHelper
{
    private static final String TAG = SyncDateHelper.class.getSimpleName();

    private static final String DB_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Tried in order; the first that consumes the whole string wins. Patterns with a zone ignore
     * the given zone.
     */
    private static final String[] READ_PATTERNS = {
            DB_DATE_PATTERN,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd"};

    private SyncDateHelper()
    {
    }

    /**
     * Null or unreadable text gives null. A null zone means the device zone.
     */
    public static Date getDate(String text, TimeZone tz)
    {
        if (text == null || text.length() == 0)
        {
            return null;
        }
        for (String pattern : READ_PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            if (tz != null)
            {
                format.setTimeZone(tz);
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length())
            {
                return date;
            }
        }
        CCLogger.warn(TAG, "getDate", "unreadable date: " + text);
        return null;
    }

    /**
     * Null gives null. A null zone means the device zone.
     */
    public static String formatForDB(Date date, TimeZone tz)
    {
        if (date == null)
        {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_PATTERN, Locale.US);
        if (tz != null)
        {
            format.setTimeZone(tz);
        }
        return format.format(date);
    }
}

package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * Date constants shared by the date helpers (DateUtility implements this).
 */
public interface DateFormatterConstants
{
    TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");
}

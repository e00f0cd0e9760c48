package com.pelnenix.util.date;

import android.text.format.DateFormat;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.exception.EventNotSelectedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Purpose: Utility methods for all things date.  This is the main consolidatation class
 * for anything relating to date and time.
 */
public abstract class DateUtility implements DateFormatterConstants {
    
    /** default logging tag */
    private static final String TAG = DateUtility.class.getSimpleName();
    
    /** matches an ISO 8601 date and time string that has no timezone specifier */
    public static final Pattern DATE_PATTERN_NO_TIMEZONE = Pattern.compile("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}$");
    
    /** Formatter of "May 11, 3:45 PM" */
    public static final SimpleDateFormat MESSAGE_DATE_FORMATTER = new SimpleDateFormat("MMM d, h:mm a", Locale.US);
    
    /** Formatter for "yyyy-MM-dd" */
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Formatter for "yyyy-MM-dd", used to format dates in the device timezone.
     */
    public static final SimpleDateFormat DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    
    /** Formatter for "yyyy-MM-dd'T'HH:mm:ssZ" */
    public static final SimpleDateFormat ISO8601_FULL_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    
    /** Formatter for "yyyy-MM-dd HH:mm:ss" */
    public static final SimpleDateFormat DATE_TIME_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    
    /** Formatter for 'MM/dd/yyyy' */
    public static final SimpleDateFormat LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT = new
            SimpleDateFormat("MM/dd/yyyy", Locale.US);
    
    /** Pattern of 'EEE, MMM d h:mm' for readable datetime display on client */
    public static final SimpleDateFormat PATTERN_READABLE_DATETIME_DATEFORMAT = new
            SimpleDateFormat("EEE, MMM d h:mm", Locale.US);
    
    /** Pattern is 'h:mm a', ie 4:30 PM */
    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT = new
            SimpleDateFormat("h:mm a", Locale.US);

    /** Pattern is 'HH:mm', ie 4:30, 16:23, etc */
    public static final SimpleDateFormat PATTERN_READABLE_TIME_DATEFORMAT_24 = new
            SimpleDateFormat("HH:mm", Locale.US);
    
    /** Pattern is 'h a', ie 4 PM */
    public static final SimpleDateFormat PATTERN_SCHEDULE_HOUR_DATEFORMAT = new
            SimpleDateFormat("h a", Locale.US);

    /** Pattern for REST URL param datestring representation 'yyyy-MM-dd'T'HH:mm:ss'Z'' */
    public static final SimpleDateFormat PATTERN_REST_URL_DATETIME_DATEFORMAT = new
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    
    /** Pattern is 'MMMM yyyy' */
    public static final SimpleDateFormat PATTERN_MONTH_YEAR_DATEFORMAT = new SimpleDateFormat("MMMM yyyy", Locale.US);
    
    /** Pattern is 'EEE, MMM dd' */
    public static final SimpleDateFormat PATTERN_EVENT_DATES_HEADER = new SimpleDateFormat("EEE, MMM dd", Locale.US);

    /** Pattern is 'EEE, dd MMM' */
    public static final SimpleDateFormat PATTERN_NOTIFICATION_ELAPSED_TIME = new SimpleDateFormat("EEE, dd MMM", 
            Locale.US);
    
    /** generic formatter that is used for custom date pattern string formats */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);

    /** Pattern is 'EEE, MMM d', ie Wed, Aug 22 format for displaying medium weekday ABBREV, month ABBREV, and day of month */
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_WITH_DAY = new SimpleDateFormat("EEE, MMM d", Locale.US);
    
    /** Pattern is 'EEE', ie Wed format for displaying the day of the week */
    public static final SimpleDateFormat DATE_FORMAT_MEDIUM_DAY_ONLY = new SimpleDateFormat("EEE", Locale.US);
    
    /** Formatter of "yyyy-MM-dd HH:mm:ss.SSS" */
    public static final SimpleDateFormat HUB_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    
    /** Formatter of "yyyy-MM-dd HH:mm:ss.SSS" */
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    
    /** Formatter of "yyyy-MM-dd HH:mm:ss.SSS" */
    public static final SimpleDateFormat EVENT_DATE_FORMATTER_APPENDED_TIMEZONE = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    
    /** Formatter of "yyyy-MM-dd'T'HH:mm:ss'Z'" */
    public static final SimpleDateFormat ZULU_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    
    /** each of the defined patterns, tried in order when parsing. */
    public static final String[] DATE_PARSE_PATTERNS = {
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd zzz",
        "yyyy-MM-dd HH:mm:ss Z",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyy-MM-dd",
        "EEE MMM d HH:mm:ss yyyy",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE, dd MMM yyyy HH:mm:ss zzz"
    };

    /**
     * Start of the 100-year window in which two-digit years are placed when parsing, so "yy"
     * values land in 2000–2099 (for example, "99" becomes 2099, not 1999).
     */
    private static final Date DEFAULT_TWO_DIGIT_YEAR_START;
    static {
        final Calendar calendar = Calendar.getInstance();
        // The timezone is set before the fields so that they describe midnight UTC rather than
        // device-local midnight.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        // set(year, month, day, h, m, s) leaves the milliseconds of the current time in place, so
        // they are cleared separately.
        calendar.set(Calendar.MILLISECOND, 0);
        DEFAULT_TWO_DIGIT_YEAR_START = calendar.getTime();
    }

    /**
     * Formats the provided date using the PATTERN_REST_URL_DATETIME_DATEFORMAT
     * @param theDate
     * @return A string representation of the provided date pattern PATTERN_REST_URL_DATETIME_DATEFORMAT
     */
    public static String formatDatetimeForRESTURL(Date theDate) {
        // Output is in UTC with a literal trailing Z, for example 15:45 UTC becomes
        // "...T15:45:00Z". Null input gives null.
        return (theDate == null) ? null : localDateStringForDateAndFormat(theDate, PATTERN_REST_URL_DATETIME_DATEFORMAT, UTC_TZ);
    }
    
    /**
     * Formats the provided date for only time users.
     * @param theDate The Date to be formatted
     * @param tz The TimeZone in which to format the Date
     * @return A string representation of the provided date pattern "h:mm a", ie 4:30 PM
     */
    public static String formatTimeOnly(Date theDate, TimeZone tz) {
        // Always 12-hour, whatever the device setting.
        return formatTimeOnly(theDate, tz, false);
    }
    
    /** Formats the time only; uses 24 hour time when requested and enabled on the device */
    static String formatTimeOnly(Date theDate, TimeZone tz, boolean use24HourTime) {
        String toReturn = null;
        // Null for a null date or timezone. The 24-hour form needs both the caller's request and
        // the device setting.
        if (theDate != null && tz != null) {
        	
        	if(use24HourTime && isMilitaryTimeEnabled()) {
	            // Locked because the formatter is shared. setTimeZone and format must happen
	            // together.
	            synchronized (PATTERN_READABLE_TIME_DATEFORMAT_24) {
	                PATTERN_READABLE_TIME_DATEFORMAT_24.setTimeZone(tz);
	                toReturn = PATTERN_READABLE_TIME_DATEFORMAT_24.format(theDate);
	            }
        	}
        	else {
        		synchronized (PATTERN_READABLE_TIME_DATEFORMAT) {
                    PATTERN_READABLE_TIME_DATEFORMAT.setTimeZone(tz);
                    toReturn = PATTERN_READABLE_TIME_DATEFORMAT.format(theDate);
                }
        	}
        }
        
        return toReturn;
    }
    
    /**
     * Formats the provided date using the PATTERN_SCHEDULE_HOUR_DATEFORMAT
     * @param theDate
     * @return A string representation of the provided date using pattern PATTERN_SCHEDULE_HOUR_DATEFORMAT
     */
    public static String formatScheduleHour(Date theDate) {
        return (theDate == null) ? null : PATTERN_SCHEDULE_HOUR_DATEFORMAT.format(theDate);
    }
    
    /**
     * Parses the string with each of DATE_PARSE_PATTERNS in turn. NOTE: Parse failures return NULL
     * @param dateString The date in string format
     * @return A date object
     */
    public static Date stringToDate(String dateString) {
        // Null or empty input returns null without trying any pattern.
        if (dateString == null || dateString.length() == 0) {
            return null;
        }
        
        // A date and time without a timezone specifier is treated as UTC.
        Matcher matcher = DATE_PATTERN_NO_TIMEZONE.matcher(dateString);
        // A date-time with no zone gets a trailing "Z" so that a pattern ending in a zone can
        // consume it. The holder formats default to UTC, so the time is read as UTC. This check
        // runs before quotes are stripped, so a quoted value with no zone gets no "Z".
        if (matcher.matches()) {
            dateString = dateString + "Z";
        }

        // Strip surrounding single quotes, then return the result of the first pattern that
        // consumed any of the string.
        Date toReturn = null;
        // The length check keeps a lone "'" from being treated as both the opening and closing
        // quote, which would make substring(1, 0) throw.
        if (dateString.length() > 1
                && dateString.startsWith("'") && dateString.endsWith("'")) {
            dateString = dateString.substring(1, dateString.length() - 1);
        }
        // Order matters: the first pattern that parses wins, and any text after the matched part
        // is ignored. A failed parse leaves the ParsePosition index at 0, which is how a miss is
        // detected.
        for (String dateFormat : DATE_PARSE_PATTERNS) {
            // The format is cached per thread, so it needs no lock, unlike the shared static
            // formatters.
            SimpleDateFormat dateParser = DateFormatHolder.formatFor(dateFormat);
            // Set on every use because the cached format is reused by any caller on this thread.
            dateParser.set2DigitYearStart(DEFAULT_TWO_DIGIT_YEAR_START);
            ParsePosition pos = new ParsePosition(0);
            Date result = dateParser.parse(dateString, pos);
            if (pos.getIndex() != 0) {
                toReturn = result;
                break;
            }
        }
        return toReturn;
    }
    
    /**
     * All in 1 attempt to parse an incoming string into a date
     * @param stringToParse The string to attempt to parse
     * @param timeZone The timezone applied to the date
     * @param patterns An arary of SimpleDateFormat patterns
     * @return The date object. NOTE: This may return NULL if no pattern matches
     */
    public static Date stringToDate(String stringToParse, TimeZone timeZone, String... patterns) {
        Date toReturn = null;
        // Every failed pattern is logged by the overload it calls, and a summary is logged if all
        // of them fail. An empty pattern list gives null plus the summary.
        for (String pattern : patterns) {
            toReturn = stringToDate(pattern, stringToParse, timeZone, false);
            if (toReturn != null) {
                break;
            }
        }
        
        if (toReturn == null) {
            CCLogger.warn(String.format(
                    "DateUtility.stringToDate : failed to parse date.  patterns : %s, string to parse : %s, ", 
                    Arrays.toString(patterns), stringToParse));
        }
        
        return toReturn;
    }

    /**
     * Given a non null pattern, stringToParse, and timezone, attempt to parse
     * the string into a java Date.
     * @param pattern
     * @param stringToParse
     * @param timeZone
     * @return The Date parsed or null if parse failed
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone) {
        return stringToDate(pattern, stringToParse, timeZone, true);
    }
    
    /**
     * Given a non null pattern, stringToParse, and timezone, attempt to parse
     * the string into a java Date.  
     * @param pattern the pattern for parsing
     * @param stringToParse the string which is parsed according to the pattern
     * @param timeZone the timezone with which the string is assumed to be relative
     * @param logError unused; parse failures are always logged
     * @return The Date parsed or null if parse failed
     */
    public static Date stringToDate(String pattern, String stringToParse, TimeZone timeZone, boolean logError) {
        Date parsedDate = null;
        // Any null argument gives null without logging. A new formatter is built on each call, so
        // nothing is shared between threads.
        if (pattern != null && stringToParse != null && timeZone != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
            formatter.setTimeZone(timeZone);
            try {
                parsedDate = formatter.parse(stringToParse);
            } catch (ParseException e) {
                CCLogger.warn(String.format("DateUtility.stringToDate : pattern : %s, string to parse : %s, exception : %s", 
                        pattern, stringToParse, e.getMessage()));
            }
        }
        return parsedDate;
    }
    
    /**
     * Formats the provided date using format "MM/dd/yyyy" for inserting into database
     * @param theDate Date to be formatted
     * @return A string representation of the provided date in the defined database format
     */
    public static String formatSqlRepresentationOfDate(Date theDate) {
        if (theDate == null) {
            return null;
        }
        SimpleDateFormat dateFormatter = LOCAL_DATABASE_DATE_SHORT_STRING_DATEFORMAT;
        return dateFormatter.format(theDate);
    }
    
    /**
    * @brief      Returns a formatted date using the System's medium date format, converting the
    * String date to an actual date in the given timezone first.
    *
    * @param     date
    * @param     tz
    * @return    Formatted date string; null if input parameter <code>date</code> is nil/empty.
    */
    public static String formatMediumDate(String date, TimeZone tz) {
        if (StringUtility.isNullOrEmpty(date)) {
            return null;
        }

        Date dateAsDate = SyncDateHelper.getDate(date, tz);
        
        return formatMediumDate(dateAsDate, tz);
    }

   /**
    * @brief      Returns a date formatted with the System's medium date format. The timezone is
    * applied unless the date is the distant past.
    *
    * @param     date
    * @param     tz
    * @return
    */
    public static String formatMediumDate(Date date, TimeZone tz) {
        if (date == null) {
            return null;
        }

        // The timezone is applied only to real dates. The epoch is formatted with whatever
        // timezone the medium format already has.
        java.text.DateFormat mediumFormat = DateFormat.getMediumDateFormat(ApplicationDelegate.getContext());
        if (!isDistantPast(date))
            mediumFormat.setTimeZone(tz);
        return mediumFormat.format(date);
    }

   /**
    * @brief      Returns true if date represents UTC 1970-01-01
    *
    * @param     date
    * @return
    */
    public static boolean isDistantPast(Date date) {
        // Starts non-zero so that a null date gives false. Only the exact instant 0 ms matches,
        // not the rest of that day.
        int compare = 1;
        if (date != null)
            compare = date.compareTo(new Date(0));
        return compare == 0;

    }

   /**
    * @brief      Generates a date string using a date, a date format, and a timezone.
    *
    * @param     date The date
    * @param     dateFormat The dateformat
    * @param     timeZone The timezone
    * @return    The date string as dateFormat adjusted to timezone timezone.
    */
    public static String localDateStringForDateAndFormat(Date date, SimpleDateFormat dateFormat, TimeZone timeZone) {
        String toReturn = null;
        
        // A null date or format gives null. The timezone is left set on the passed-in format after
        // this returns.
        if (date != null && dateFormat != null) {
            //make sure the timezone is set on the dateFormat.
            dateFormat.setTimeZone(timeZone);
            toReturn = dateFormat.format(date);
        }
        
        return toReturn;
    }
    
    /**
     * @brief Given a string date and a date formatter, provide the date value formatted adhering to everything the formatter
     * requests.
     * @param inDate
     * @param dateFormat
     * @return the formatted date string
     */
    public static String formattedStringForDateStringUsingFormat(String inDate, java.text.DateFormat dateFormat) 
    {
        String formatted = null;
        if (inDate != null && dateFormat != null) 
        {
            // The string is read in the selected event timezone, but output uses dateFormat's own
            // timezone.
            Date columnValueDate = SyncDateHelper.getDate(inDate, Event.getSelectedEventTimeZone());
            if (columnValueDate != null) 
            {
                formatted = dateFormat.format(columnValueDate);
            }
        }
        return formatted;
    }

    /**
     * Formats the calendar's time using the given pattern in the selected event timezone.
     * @param pattern the pattern of the date to construct with the passed in date
     * @param dateToFormat the date to format
     * @return the string representing the full datestring using the passed in pattern
     */
    public static String formattedTimestamp(String pattern, Calendar dateToFormat) {
        // Only the instant is used. The calendar's own timezone is ignored in favour of the
        // selected event's.
        return dateToFormat != null ? formattedTimestamp(pattern, dateToFormat.getTime()) : null;
    }

    /**
     * Formats a date using a provided pattern string in the selected event timezone
     * @param pattern A non-null pattern to use in formatting the date
     * @param dateToFormat A Date object to format
     * @return The formatted date string or null if Date or pattern are not provided
     */
    public static String formattedTimestamp(String pattern, Date dateToFormat) {
        String formattedDate = null;
        if (pattern != null && dateToFormat != null) {
            
            // The date is on a global static formatter, and can easily be modified by various threads.
            // Therefore, there is an obvious need for a synchronized block
            synchronized (formatter) {
                formatter.applyPattern(pattern);
                formatter.setTimeZone(Event.getSelectedEventTimeZone());
                formattedDate = formatter.format(dateToFormat);
            }
        }
        return formattedDate;
    }

    /**
    * @brief      Given a date string start time, return a user-formatted day and time string
    *
    * @param       startTime
    * @return
    */
    public static String formatDisplayableStartDate(String startTime) {
        TimeZone tz = Event.getSelectedEventTimeZone();
        Date startDate = SyncDateHelper.getDate(startTime, tz);
        // The string is converted with the event timezone before the UTC fallback is applied, so
        // only formatting uses UTC when no event is selected.
        if (tz == null)
            tz = TimeZone.getTimeZone("UTC");
        StringBuilder duration = new StringBuilder();
        // Start date - Date, start time
        if (startDate != null && !DateUtility.isDistantPast(startDate)) {
            // Produces text such as "Wed at 4:30 PM", or "Wed, Aug 22, at 4:30 PM" when the start
            // is a week or more away. A missing or epoch start gives "?".
            duration.append(DateUtility.formatDisplayableDayOnly(startDate, tz)).
                    append(" at ");
            duration.append(DateUtility.formatTimeOnly(startDate, tz, false));
        }
        else
            duration.append("?");
        return duration.toString();
    }
    
    /**
     * Format the provided start and end date strings for display to user
     * @param startTime The start date of the object to be displayed
     * @param endTime The end date of the object to be displayed
     * @return A string representation of the start and end dates of an event
     */
    public static String formatDisplayableStartAndEndDate(String startTime, String endTime) {
        TimeZone tz = Event.getSelectedEventTimeZone();
        Date startDate = SyncDateHelper.getDate(startTime, tz);
        Date endDate = SyncDateHelper.getDate(endTime, tz);
        return formatDisplayableStartAndEndDate(startDate, endDate, tz);
    }
    
    /**
     * Format the provided start and end date strings for display to user
     * @param startDate The start date of the object to be displayed
     * @param endDate The end date of the object to be displayed
     * @param tz The timezone to which to convert the dates
     * @return A string representation of the start and end dates of an event
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz) {
    	// Always 12-hour, whatever the device setting.
    	return formatDisplayableStartAndEndDate(startDate, endDate, tz, false);
    }
    
    /**
     * Format the provided start and end date strings for display to user
     * @param startDate The start date of the object to be displayed
     * @param endDate The end date of the object to be displayed
     * @param tz The timezone to which to convert the dates
     * @param use24HourTime Whether or not the date should be formatted as military time
     * @return A string representation of the start and end dates of an event
     */
    public static String formatDisplayableStartAndEndDate(Date startDate, Date endDate, TimeZone tz, boolean use24HourTime) {
        // Produces text such as "Wed, Aug 22, 4:30 PM - 5:30 PM". If the end falls on another day
        // its date is shown too, and a missing or epoch side is shown as "?".
        if (tz == null)
            tz = TimeZone.getTimeZone("UTC");
        StringBuilder duration = new StringBuilder();
        // Start date - Date, start time
        if (startDate != null && !isDistantPast(startDate)) {
            duration.append(DateUtility.formatDisplayableDate(startDate, tz)).
                    append(", ");
            duration.append(DateUtility.formatTimeOnly(startDate, tz, use24HourTime));
        }
        else
            duration.append("?");
        duration.append(" - ");
        // end date - Date (this could be a next day format), end time
        if (endDate != null && !isDistantPast(endDate)) {
        	// Only show the end date when it falls on a different day than the start
        	if (isOnDifferentDay(startDate, endDate, tz))
        		duration.append(DateUtility.formatDisplayableDate(endDate, tz)).
        			append(", ");
        	duration.append(DateUtility.formatTimeOnly(endDate, tz, use24HourTime));
        }
        else
            duration.append("?");
        return duration.toString();
    }
    
    /**
     * @brief Returns a string representing the date and weekday combined in a ABBREV format
     * @param startDate starting date to format
     * @param tz TimeZone for which to use in the formatting
     * @return
     */
    static String formatDisplayableDate(Date startDate, TimeZone tz) {
        DATE_FORMAT_MEDIUM_WITH_DAY.setTimeZone(tz);
        return DATE_FORMAT_MEDIUM_WITH_DAY.format(startDate);
    }
    
    /**
     * @brief Returns a string representing the day of week in abbrev format for day-of-the-week-based 'time'
     * labels for such things as Schedule, Activities, etc.
     * @param startDate starting date to format
     * @param tz TimeZone for which to use in the formatting
     * @return
     */
    static String formatDisplayableDayOnly(Date startDate, TimeZone tz) {
        // The "today" calendar uses the same zone as the date, so the day count compares like with
        // like.
        Calendar todayCal = Calendar.getInstance(tz);
        // convert input date cal into a calender with the same timezone as the input
        Calendar startCal = Calendar.getInstance(tz);
        startCal.setTime(startDate);
        return formatDisplayableDayOnly(todayCal, startCal, tz);
    }

    /** Formats cal2 as weekday only, or with month and day when it is a week or more after cal1 */
    static String formatDisplayableDayOnly(Calendar cal1, Calendar cal2, TimeZone tz) {
        String formatted;
        // Days are counted by calendar day, not by 24-hour spans. A week or more ahead adds month
        // and day, while past dates give a negative count and so always show the weekday only. The
        // trailing comma is there for the " at " that callers append.
        if (DateUtility.getDaysAwayFromEachOther(cal1, cal2) >= 7) {
            DATE_FORMAT_MEDIUM_WITH_DAY.setTimeZone(tz);
            formatted = DATE_FORMAT_MEDIUM_WITH_DAY.format(cal2.getTime()) + ",";
        }
        else {
            DATE_FORMAT_MEDIUM_DAY_ONLY.setTimeZone(tz);
            formatted = DATE_FORMAT_MEDIUM_DAY_ONLY.format(cal2.getTime());
        }
        return formatted;
    }

    /**
     * Look at the passed in dates within the given timezone (or the device timezone if none), and
     * determine whether the calendar days differ.
     * @param startDate
     * @param endDate
     * @param tz
     * @return true if the dates fall on different days, or either is null
     */
    private static boolean isOnDifferentDay (Date startDate, Date endDate, TimeZone tz ) {
        // True whenever either date is null. With no timezone, the device default is used for
        // both.
        boolean isDifferentDay = true;
        if (startDate != null && endDate != null) {
            Calendar start = Calendar.getInstance();
            start.setTimeZone((tz != null) ? tz : TimeZone.getDefault());
            // convert input date cal into a calender with the same timezone as the input
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.setTimeZone((tz != null) ? tz : TimeZone.getDefault());
            end.setTime(endDate);
            if (isSameDay(start, end))
                isDifferentDay = false;
        }
        return isDifferentDay;
    }

   /**
    * @brief      Returns a formatted string representing a symbolic start and end time 
    *
    * @return     Returns a string in the form x:yy - z:yy, without dates
    */
    public static String formatDisplayableStartAndEndTime(Date startDate, Date endDate) {
        StringBuffer duration = new StringBuffer();
        // Start date - Date, start time
        if (startDate != null && !isDistantPast(startDate))
            duration.append(DateUtility.formatTimeOnly(startDate, Event.getSelectedEventTimeZone()));
        else
            duration.append("?");
        duration.append(" - ");
        // end date - Date (this could be a next day format), end time
        if (endDate != null && !isDistantPast(endDate))
            duration.append(DateUtility.formatTimeOnly(endDate, Event.getSelectedEventTimeZone()));
        else
            duration.append("?");
        return duration.toString();
    }
    
    /**
     * Determine whether the date represented is today
     * @param date The string representation of the date    
     * @return A bool indicating if date is the same as today
     */
    public static boolean isToday(String date, TimeZone timeZone) {
        // False for a null date or timezone. Only a leading yyyy-MM-dd is read; any text after it
        // is ignored.
        if (date == null || timeZone == null) { return false; }
        Calendar calendar = Calendar.getInstance(timeZone);
        boolean toReturn = false;
        Date time = stringToDate("yyyy-MM-dd", date, timeZone);
        if (time != null) {
            calendar.setTime(time);
            toReturn = isToday(calendar);
        }
        return toReturn;
    }

    /**
     * Returns null, after logging, when no event is selected, so every caller has to cope with
     * null.
     */
    private static Calendar getCalendarForSelectedEvent() {
        Calendar today = null;
        final TimeZone eventTZ = Event.getSelectedEventTimeZone();

        if(eventTZ == null) 
            CCLogger.error(TAG, "getCalendarForSelectedEvent", "Cannot determine timezone. No event selected.");
        else {
            today = Calendar.getInstance(eventTZ);
        }

        return today;
    }

    /**
     * Determines whether the provided date object is today, according to
     * the event timezone
     * @param calendar The date to examine
     * @return True if calendar represents today in event TZ
     */
    public static boolean isToday(Calendar calendar) {
        
        final Calendar today = getCalendarForSelectedEvent();
         
        return isSameDay(calendar, today);
    }

    /**
     * Determines whether the date is tomorrow, according to
     * the event timezone
     * @param calendar The date to examine
     * @return True if date is tomorrow in event TZ
     */
    public static boolean isTomorrow(Calendar calendar) {
        
        final Calendar tomorrow = getCalendarForSelectedEvent();

        // False when no event is selected. The same check is made in isYesterday.
        if(tomorrow == null) {
            return false;
        }
        
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        
        return isSameDay(calendar, tomorrow);
    }
    
    /**
     * Determine if the date is yesterday, according to the event timezone
     * @param calendar The date to examine
     * @return True if date is yesterday according to to calendar
     */
    public static boolean isYesterday(Calendar calendar) {     
        final Calendar yesterday = getCalendarForSelectedEvent();

        if (yesterday == null) {
            return false;
        }
        
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        
        return isSameDay(calendar, yesterday);
    }
    
    /**
     * Determine if the date is in the past, according to timezone
     * @param calendar The date to compare
     * 
     * @return True if date is before the current time
     */
    public static boolean isInPast(Calendar calendar) {
        final Calendar now = getCalendarForSelectedEvent();

        // Calendar.before returns false for a null argument, so this is false when no event is
        // selected. The same applies to after() in isInFuture.
        return calendar.before(now);
    }

    
    /**
     * Determine if the date is in the future, according to the event timezone
     * @param calendar Date to compare
     * @return True if date is after the current time
     */
    public static boolean isInFuture(Calendar calendar) {
    	final Calendar now = getCalendarForSelectedEvent();
        
        return calendar.after(now);
    }
    
    /**
     * Determine if two dates fall on the same day
     * @param cal1 Date to compare
     * @param cal2 Date to compare
     * 
     * @return True if both dates represent the same day
     */
    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // False if either calendar is null. Each calendar's fields are read in its own timezone,
        // so two calendars in different zones are compared by their own local days.
        boolean toReturn = cal1 != null && cal2 != null;
        
        if (toReturn) {
            toReturn = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) && 
            cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        }
        
        return toReturn;
    }
    
    /**
     * Determine if the date falls during the current hour
     * @param calendar the date to compare
     * 
     * @return True if the date falls in the current hour
     */
    public static boolean isCurrentHour(Calendar calendar) {
        boolean toReturn = true;
        
        final Calendar currentTime = getCalendarForSelectedEvent();
        
        // False when no event is selected. The hour is compared as HOUR_OF_DAY, so 4 AM and 4 PM
        // differ.
        if (calendar == null || currentTime == null) {
            return false;
        }
        
        if( calendar.get(Calendar.DAY_OF_MONTH) != currentTime.get(Calendar.DAY_OF_MONTH) || 
                calendar.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH) || 
                calendar.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR) ||
                calendar.get(Calendar.HOUR_OF_DAY) != currentTime.get(Calendar.HOUR_OF_DAY)) {
            
            toReturn = false;
        }
        
        return toReturn;
    }
    
    
    
    /**
     * @param calendar
     * @return appropriate TimeInterval for calendar's MINUTE
     */
    public static ScheduleItem.TimeInterval getTimeInterval(Calendar calendar) {
        
        ScheduleItem.TimeInterval timeInterval = null;
        
        // MINUTE is always 0–59, so one of the four quarter-hour buckets always matches: 0–14,
        // 15–29, 30–44 or 45–59.
        final int minute = calendar.get(Calendar.MINUTE);
        
        if(minute >= 0 && minute < 15) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_00;
        }
        else if(minute >= 15 && minute < 30) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_15;
        }
        else if(minute >= 30 && minute < 45) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_30;
        }
        else if(minute >= 45 && minute <= 59) {
            timeInterval = ScheduleItem.TimeInterval.INTERVAL_45;
        }
        
        return timeInterval;
    }
    
    /**
     * Return the time since creation
     * @param createdAt the creation date (should be UTC)
     * @return The number of seconds which have elapsed since createdAt
     * @throws InvalidParameterException if param is null
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt) {
        return getElapsedTimeInSecondsSinceCreation(createdAt,false);
    }
    
     /**
     * Return the time since creation
     * @param createdAt the creation date (should be UTC)
     * @param roundToNearestFiveSeconds indicates whether the elapsed seconds should be round up to the next 5 second multiple
     * @return The number of seconds which have elapsed (rounded up to the next 5 if requested) since createdAt
     * @throws InvalidParameterException if parameter is null
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date createdAt, boolean roundToNearestFiveSeconds) {
    	
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        
        final long notificationTime = createdAt.getTime();
        // getTimeInMillis is an epoch instant, so the UTC zone does not affect the difference. It
        // is only where "now" comes from.
        final long timeNow = getCalendarNowUTC().getTimeInMillis();
        
        // Integer division truncates, for example 9,999 ms gives 9 s.
        long duration = (timeNow - notificationTime) / (1000);
        
        // Rounds up to the next multiple of five: 12 s becomes 15, while 15 and 0 stay as they
        // are.
        if(roundToNearestFiveSeconds) {
        	long remainder = duration % (long)5;
        	if(remainder != (long)0) {
        		duration = duration + (long)5 - remainder;
        	}
        }
        
        return duration;
    }
    
    /**
     * Return the Calendar with the current time as set to UTC
     * @return Calendar with current time in UTC
     */
    private static Calendar getCalendarNowUTC() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Return the time since creation
     * @param createdAt the creation date (should be UTC)
     * @return The number of minutes which have elapsed since createdAt
     */
    public static long getElapsedTimeInMinutesSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        
        final long notificationTime = createdAt.getTime();
        final long timeNow = getCalendarNowUTC().getTimeInMillis();
        
         // Truncates to whole minutes: 119 s gives 1.
         return (timeNow - notificationTime) / (1000 * 60);
    }
    
    /**
     * Return the time since creation
     * @param createdAt the creation date (should be UTC)
     * @return The number of hours which have elapsed since createdAt
     */
    public static long getElapsedTimeInHoursSinceCreation(Date createdAt) {
        if (createdAt == null) {
            throw new InvalidParameterException("createdAt cannot be null.");
        }
        
        final long notificationTime = createdAt.getTime();
        final long timeNow = getCalendarNowUTC().getTimeInMillis();
        
            
        // Truncates to whole hours: 90 minutes gives 1.
        return (timeNow - notificationTime) / (1000 * 60 * 60);
    }
    
    /**
     * Get elapsed time in a string format, e.g. 1 min/3 mins/10 mins, 1 hour/2 hours, or a timestamp for a day or more
     * @param timestamp The time stamp to find how much time elapsed
     * @return  String of elapsed time
     */
    public static String getElapsedTimeInSmartFormat(Date timestamp) {
        String timeElapsed = "";
        final long minsElapsed = getElapsedTimeInMinutesSinceCreation(timestamp);
        
        // Under 60 minutes shows minutes, from 60 minutes up to 24 hours shows hours, and 24 hours
        // or more shows a timestamp. A null timestamp throws InvalidParameterException.
        if (minsElapsed < 60) {
            final String minsElapsedFormatSingluar = "%s min";
            final String minsElapsedFormatPlural = "%s mins";
            timeElapsed = StringUtility.getFormattedStringForPluralNumbers(minsElapsed, minsElapsedFormatSingluar, minsElapsedFormatPlural);
            
        } else if (minsElapsed >= 60) {
            final long hoursElapsed = getElapsedTimeInHoursSinceCreation(timestamp);
            
            if (hoursElapsed < 24) {
                final String hoursElapsedFormatSingluar = "%s hour";
                final String hoursElapsedFormatPlural = "%s hours";
                timeElapsed = StringUtility.getFormattedStringForPluralNumbers(hoursElapsed, hoursElapsedFormatSingluar, hoursElapsedFormatPlural);
            } else {
                timeElapsed = getTimestamp(timestamp);
            }
        }
        
        return timeElapsed;
    }
    
    /**
     * Method to get the timestamp based on the designated format:
     * Today: Time (01:34 AM)
     * Yesterday: Yesterday
     * Otherwise: MM/dd/yyyy
     * @param timestamp The time stamp to find how much time elapsed
     * @return  String of desired time
     */
    private static String getTimestamp(Date timestamp) {
        String timeElapsed;
        final TimeZone eventTZ = Event.getSelectedEventTimeZone();
        final Calendar calendar = Calendar.getInstance(eventTZ != null ? eventTZ : TimeZone.getDefault());
        calendar.setTime(timestamp);
        
        // Today shows the time in the event timezone, yesterday shows the fixed text "Yesterday",
        // and anything older shows MM/dd/yyyy.
        if (isToday(calendar)) {
            timeElapsed = formatTimeOnly(timestamp, Event.getSelectedEventTimeZone());
        }
        else if (isYesterday(calendar)) {
            timeElapsed = "Yesterday";
        }
        else {
            timeElapsed = formatSqlRepresentationOfDate(timestamp);
        }
        
        return timeElapsed;
    }
    
    /**
     * @param calendar The calendar from which to get days away from "now".
     * @return The number of days away the provided calendar is from now; negative if it is in the past
     * @throws InvalidParameterException if calendar is null
     * @throws EventNotSelectedException if no event is selected
     */
    public static int getDaysAwayFromToday(Calendar calendar) {
        if (calendar == null) {
            throw new InvalidParameterException("calendar cannot be null.");
        }
        
        final TimeZone eventTZ = Event.getSelectedEventTimeZone();
        if (eventTZ == null) {
            throw new EventNotSelectedException();
        }
        
        final Calendar nowCal = Calendar.getInstance(eventTZ);
        
        // The earlier calendar is always passed first and the sign is applied afterwards, so
        // future days are positive and past days negative. This counts calendar days in the event
        // timezone, not 24-hour spans, so a later time on the same day gives 0.
        return (nowCal.before(calendar)) ? getDaysAwayFromEachOther(nowCal, calendar) : -getDaysAwayFromEachOther(calendar, nowCal);

    }
    
     /**
     * @param cal1 one calendar (in the past)
     * @param cal2 other calendar (in the future)
     * @return the number of calendar days away cal2 is from cal1. Leap year is taken into account.
     * @throws InvalidParameterException if either calendar is null
     * @throws EventNotSelectedException if no event is selected
     */
    public static int getDaysAwayFromEachOther(Calendar cal1, Calendar cal2) {
        // The clone lets the loop below change YEAR without touching the caller's calendar. The
        // event check is a precondition of this method even though eventTZ is not used further.
        if (cal1 == null || cal2 == null) {
            throw new InvalidParameterException("Neither cal1 nor cal2 can be null.");
        }
        
        final Calendar cal1clone = (Calendar)cal1.clone();
        
        final TimeZone eventTZ = Event.getSelectedEventTimeZone();
        if (eventTZ == null) {
        	throw new EventNotSelectedException();
        }
        
        
        
        int cal1year = cal1clone.get(Calendar.YEAR);
        int cal1day = cal1clone.get(Calendar.DAY_OF_YEAR);
        
        int cal2year = cal2.get(Calendar.YEAR);
        int cal2day = cal2.get(Calendar.DAY_OF_YEAR);
        
        // add the length of each year from cal1's year up to cal2's year
        while (cal1year < cal2year) {
            cal2day += cal1clone.getActualMaximum(Calendar.DAY_OF_YEAR);
            cal1clone.set(Calendar.YEAR, ++cal1year);
        }
        
        return cal2day - cal1day;
    }
    
    /**
     * @param date An arbitrary date.
     * @param other An arbitrary date.
     * @return difference in minutes.
     * @throws InvalidParameterException if either date or other is null
     */
    public static int differenceInMinutes(Date date, Date other) {
        if (date == null || other == null) {
            throw new InvalidParameterException("Neither date nor other Date can be null");
        }
        final long differenceInMilliseconds = date.getTime() - other.getTime();
        // Order of the arguments does not matter because the absolute value is taken. The result
        // truncates to whole minutes, for example 90 s gives 1.
        return (int)(Math.abs(differenceInMilliseconds) / 60000);
    }
    
    /**
     * This convenience method sets a calendar to the end of day time.
     * @param cal the calendar that will have its HOUR, MINUTE, SECOND and MILLISECOND reset to the values within the enclosing method body.
     */
    public static void setEndOfDay(Calendar cal) {
        // HOUR_OF_DAY is used, not HOUR, so 23 is read on the 24-hour clock. The date fields are
        // left as they are, giving 23:59:59.999 in the calendar's own timezone.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }
    
    /**
     * @param currentDate current date and time
     * @param eventTimeZone target timezone
     * @return start date/time for a new custom activity based on current date/time
     */
    public static Date getCustomActivityStartDateTime(Date currentDate, final TimeZone eventTimeZone) {
        Calendar cal = Calendar.getInstance(eventTimeZone);
        cal.setTime(currentDate);
        
        // For today the current time is used. For any other day the time of currentDate is kept.
        // With no selected event, isToday is false.
        if(DateUtility.isToday(cal))
            cal.setTime(Calendar.getInstance(eventTimeZone).getTime());
        
        final int minute = cal.get(Calendar.MINUTE);  
        final int INTERVAL = 15;
        
        // Rounds up to the next quarter hour: minute 7 becomes 15, 15 stays 15, and 31 becomes 45.
        // Minute 45 or later moves to the next hour at :00, so 10:45 becomes 11:00. Seconds and
        // milliseconds are kept.
        if(minute >= 60 - INTERVAL) {
            cal.set(Calendar.HOUR, cal.get(Calendar.HOUR)+1);
            cal.set(Calendar.MINUTE, 0);
        } else {
            int remainder = minute / INTERVAL;
            if(minute % INTERVAL > 0)
                remainder++;
            
            cal.set(Calendar.MINUTE, remainder * 15);
        }
        
        return cal.getTime();  
    }
    
    /**
     * Formats and returns main section header text for Quick Lists in the app
     * @return String of main section text in format "Today, Mar 18"
     */
    public static String formatTodayDate() {
        Date today = new Date();
        StringBuilder todayDateStringBuilder = new StringBuilder(ApplicationDelegate.getContext().
                getString(R.string.today)).append(", ");
        // Uses the device timezone, not the event's.
        todayDateStringBuilder.append(DateUtility.formatMediumDate(today, TimeZone.getDefault()));  // this requires the timezone of the phone
        return todayDateStringBuilder.toString();
    }
    
    /**
     * Converts the date to yyyy-MM-dd format in the device's timezone
     * 
     * @param value The date to format
     * @return A date in yyyy-MM-dd format
     */
    public static String formatDateToDeviceTimezone(Date value){
        SimpleDateFormat formatter = DATE_ONLY_FORMATTER_DB_DEVICE_TIMEZONE;
        // The device default is read on each call, so a changed device timezone takes effect on
        // the next call.
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(value);
    }
    
    /**
     * Returns the end of day for a specific day.
     * 
     * @param date The date to retreive end of day for
     * @param timezone The timezone of the event
     * @return The end of day
     */
	public static Date endOfDay(Date date, TimeZone timezone) {
		// The end of day is taken in the given zone. For example, in a zone five hours behind UTC
		// it is 04:59:59.999 UTC on the following day.
		Calendar cal = new GregorianCalendar(timezone);
		cal.setTime(date);
		DateUtility.setEndOfDay(cal);
		return cal.getTime();
	}
    
    /** Returns true if the device is set to 24 hour time */
    public static boolean isMilitaryTimeEnabled() {
    	return DateFormat.is24HourFormat(ApplicationDelegate.getContext());
    }
    
    /** Returns true if comparedTo is at least the given number of minutes before date */
    public static boolean isBefore(Date comparedTo, Date date, int minutes) {
    	// For example, 15 minutes gives 900,000 ms. The result is true only when date is at least
    	// that long after comparedTo, so a comparedTo after date gives false for any non-negative
    	// span.
    	long minutesInMilliseconds = minutes * 60 * 1000;
		
    	long actualDifferenceInMilliseconds = date.getTime() - comparedTo.getTime();
		if (actualDifferenceInMilliseconds >= minutesInMilliseconds) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
     * Class which stores repository of date formats in a threadlocal.  This is done to avoid
     * issues with SimpleFormats being used across threads, leading to strange, inconsistent parsing and formatting
     * results.
     */
    static final class DateFormatHolder {

        /**
         * Each thread gets its own map, so a SimpleDateFormat is never shared between threads. The
         * SoftReference lets the garbage collector drop the map under memory pressure.
         */
        private static final ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>> THREADLOCAL_FORMATS
        = new ThreadLocal<SoftReference<Map<String, SimpleDateFormat>>>() {
            @Override
            protected SoftReference<Map<String, SimpleDateFormat>> initialValue() {
                return new SoftReference<Map<String, SimpleDateFormat>>(
                        new HashMap<String, SimpleDateFormat>());
            }
        };

        /**
         * Access the threadlocal specific instance of the requested pattern date format if possible.
         * All formats are created with the UTC time zone as the default time zone.
         */
        public static SimpleDateFormat formatFor(String pattern) {
            SoftReference<Map<String, SimpleDateFormat>> ref = THREADLOCAL_FORMATS.get();
            Map<String, SimpleDateFormat> formats = ref.get();
            // The map was reclaimed, so a fresh one is installed, and formats are rebuilt as they
            // are requested.
            if (formats == null) {
                formats = new HashMap<String, SimpleDateFormat>();
                THREADLOCAL_FORMATS.set(
                        new SoftReference<Map<String, SimpleDateFormat>>(formats));
            }

            SimpleDateFormat format = formats.get(pattern);
            if (format == null) {
                // New formats start in UTC. A caller that changes the timezone of a returned
                // format changes it for later callers on the same thread.
                format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                formats.put(pattern, format);
            }

            return format;
        }

    }
}

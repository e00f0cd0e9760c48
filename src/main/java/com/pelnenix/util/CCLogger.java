/*
 * Wraps android.util.Log in overloads that differ by level (debug, verbose, warn and error) and by
 * how the tag is given: none, so DEFAULT_TAG is used, a string, or a class whose simple name is
 * used. The overloads that take a method join it to the message through format. The rest pass the
 * message through String.valueOf, so a null message is logged as "null".
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger. Every entry goes to android.util.Log under the caller's tag; the method name,
 * when given, is put in front of the message. Callers gate their own debug output with the flags
 * in DebugConstants; warnings and errors are always written.
 */
public final class CCLogger
{
    /**
     * Tag for the overloads that are called without one.
     */
    private static final String DEFAULT_TAG = "Bearing";

    private CCLogger()
    {
    }

    public static void log(String message)
    {
        Log.d(DEFAULT_TAG, String.valueOf(message));
    }

    public static void log(String tag, String message)
    {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String method, String message)
    {
        Log.d(tag, format(method, message));
    }

    public static void verbose(String tag, String message)
    {
        Log.v(tag, String.valueOf(message));
    }

    public static void verbose(String tag, String method, String message)
    {
        Log.v(tag, format(method, message));
    }

    public static void warn(String message)
    {
        Log.w(DEFAULT_TAG, String.valueOf(message));
    }

    public static void warn(String tag, String message)
    {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String method, Object message)
    {
        Log.w(tag, format(method, message));
    }

    public static void warn(Class<?> source, String method, String message)
    {
        // The class's simple name becomes the tag.
        warn(source.getSimpleName(), method, message);
    }

    public static void warn(String tag, String method, String message, Throwable throwable)
    {
        Log.w(tag, format(method, message), throwable);
    }

    public static void error(String message)
    {
        Log.e(DEFAULT_TAG, String.valueOf(message));
    }

    public static void error(String tag, String message)
    {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        // This overload has no method argument, so its second string is the message, unlike
        // error(tag, method, message).
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void error(String tag, String method, String message)
    {
        Log.e(tag, format(method, message));
    }

    public static void error(Class<?> source, String method, String message)
    {
        error(source.getSimpleName(), method, message);
    }

    public static void error(String tag, String method, String message, Throwable throwable)
    {
        Log.e(tag, format(method, message), throwable);
    }

    private static String format(String method, Object message)
    {
        // format("sync", "done") gives "sync: done", format(null, "done") gives "done", and a null
        // message with a method gives "sync: null".
        return method == null ? String.valueOf(message) : method + ": " + message;
    }
}

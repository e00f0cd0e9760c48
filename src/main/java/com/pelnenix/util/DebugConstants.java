/*
 * Flags are compile-time constants, so a class that copies one into its own DEBUG constant keeps
 * the copied value until it is recompiled, and a block guarded by a false constant can be dropped
 * from the compiled code. Setting one area's flag affects only the classes that copy that flag.
 */
package com.pelnenix.util;

/**
 * Switches for debug logging, one per area of the app. Classes copy theirs into a DEBUG constant and
 * guard their CCLogger.log calls with it. All are off in a release build.
 */
public final class DebugConstants
{
    /**
     * Master switch, separate from the area flags: turning it on does not turn any area flag on.
     */
    public static final boolean DEBUG = false;

    /**
     * Per-area flags, each read on its own; enabling one leaves the others off.
     */
    public static final boolean DEBUG_APP_SPLASH = false;
    public static final boolean DEBUG_BEACONS = false;
    public static final boolean DEBUG_AUTHENTICATION = false;
    public static final boolean DEBUG_CONTACTS_EXPORT = false;
    public static final boolean DEBUG_CONTACT_LIST = false;
    public static final boolean DEBUG_DETAIL = false;
    public static final boolean DEBUG_DOWNLOADER = false;
    public static final boolean DEBUG_EVENT_DIRECTORY = false;
    public static final boolean DEBUG_EVENT_GUIDE = false;
    public static final boolean DEBUG_LAUNCH_ICONS = false;
    public static final boolean DEBUG_LIST = false;
    public static final boolean DEBUG_MESSAGING = false;
    public static final boolean DEBUG_MYACCOUNT_WEBVIEW = false;
    public static final boolean DEBUG_MY_EVENTS = false;
    public static final boolean DEBUG_NETWORK = false;
    public static final boolean DEBUG_NOTES = false;
    public static final boolean DEBUG_NOTIFICATION_LIST = false;
    public static final boolean DEBUG_PROVIDER = false;
    public static final boolean DEBUG_PUSH = false;
    public static final boolean DEBUG_REMINDERS = false;
    public static final boolean DEBUG_SCHEDULE = false;
    public static final boolean DEBUG_SMART_CONTENT = false;
    public static final boolean DEBUG_SQL = false;
    public static final boolean DEBUG_SURVEYS = false;
    public static final boolean DEBUG_SYNC = false;
    public static final boolean DEBUG_USER_SYNC = false;

    /**
     * Private constructor so the class is never instantiated; it only holds constants.
     */
    private DebugConstants()
    {
    }
}

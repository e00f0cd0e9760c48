/*
 * Logs recovered failures through CCLogger.warn, tagged with the reporting class's simple name,
 * and builds a toast from the installed package's version name and code.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Reports failures the app recovers from (logged as warnings under the reporting class's name)
 * and shows the build version on request.
 */
public final class ErrorTracker
{
    private ErrorTracker()
    {
    }

    public static void logSilentException(Class<?> source, Throwable throwable)
    {
        // Passes a null message, so the throwable's own message is logged.
        logSilentException(source, null, throwable);
    }

    public static void logSilentException(Class<?> source, String message, Throwable throwable)
    {
        // When message is null, throwable must not be null. String.valueOf turns a null
        // getMessage() into the text "null".
        CCLogger.warn(source.getSimpleName(), "logSilentException", String.valueOf(message != null ? message : throwable.getMessage()), throwable);
    }

    /**
     * A long toast such as "Version 1.0 (1)".
     */
    public static Toast getBuildVersionToast(Context context)
    {
        // These defaults are kept when the lookup fails, so the toast still shows, with an empty
        // name and code 0.
        String versionName = "";
        int versionCode = 0;
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The failure is only logged, and the default values are used.
            CCLogger.warn("ErrorTracker", "getBuildVersionToast", "no package info", e);
        }
        return Toast.makeText(context, context.getString(R.string.app_build_version, versionName, versionCode), Toast.LENGTH_LONG);
    }
}

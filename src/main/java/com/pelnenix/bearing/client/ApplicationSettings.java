package com.pelnenix.bearing.client;

import com.pelnenix.bearing.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app-wide feature switches. The features built into this app are listed in the string
 * array cc_app_features; any other name is off.
 */
public final class ApplicationSettings
{
    private static Set<String> enabledFeatures;

    private ApplicationSettings()
    {
    }

    public static synchronized boolean isFeatureEnabled(String feature)
    {
        if (enabledFeatures == null)
        {
            enabledFeatures = new HashSet<String>(Arrays.asList(
                    ApplicationDelegate.getContext().getResources().getStringArray(R.array.cc_app_features)));
        }
        return enabledFeatures.contains(feature);
    }
}

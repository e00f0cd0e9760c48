package com.pelnenix.util.analytics;

import java.util.HashMap;

/**
 * Parameters of one tracked action, keyed by parameter name (e.g. TrackedParameterType.VIEW_TITLE).
 */
public class TrackedParameterMap extends HashMap<String, String>
{
}

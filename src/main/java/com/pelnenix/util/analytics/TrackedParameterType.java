package com.pelnenix.util.analytics;

/**
 * Names and values of the page-view parameters callers set.
 */
public final class TrackedParameterType
{
    /** Key of the page title in a TrackedParameterMap. */
    public static final String VIEW_TITLE = "view_title";

    /** View types given to AnalyticsEngine.pageViewed. */
    public static final String VIEW_TYPE_LIST = "list";
    public static final String VIEW_TYPE_DETAIL = "detail";

    private TrackedParameterType()
    {
    }
}

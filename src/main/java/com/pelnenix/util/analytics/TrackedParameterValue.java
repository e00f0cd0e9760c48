/*
 * Holds string constants, grouped by prefix, used as values of tracked-action parameters: auth
 * actions, alert kinds and outcomes, and schedule-item type and actions.
 */
package com.pelnenix.util.analytics;

/**
 * Values recorded with tracked actions.
 */
public final class TrackedParameterValue
{
    public static final String AUTH_ACTION_SIGN_UP = "sign_up";
    public static final String AUTH_ACTION_IGNORE = "ignore";

    public static final String ALERT_POLL = "poll";
    public static final String ALERT_SURVEY = "survey";
    public static final String ALERT_TAPPED_ACTION = "tapped";
    public static final String ALERT_DISMISSED_ACTION = "dismissed";

    public static final String EVENT_SCHEDULE_ITEM_TYPE_ENTITY = "entity";
    public static final String EVENT_SCHEDULE_ITEM_ACTION_CREATED = "created";
    public static final String EVENT_SCHEDULE_ITEM_ACTION_CANCELED = "canceled";

    /**
     * Private constructor; the class only holds constants.
     */
    private TrackedParameterValue()
    {
    }
}

package com.pelnenix.util.analytics;

import java.util.Locale;

/**
 * The kinds of user action AnalyticsEngine records.
 */
public enum TrackedActionType
{
    EVENT_PAGE_VIEWED,
    EVENT_PHOTO_TAKEN,
    EVENT_BOOKMARK_CREATED,
    EVENT_ATTACHMENT_VIEWED,
    EVENT_EXTERNAL_WEB_PAGE_VIEWED,
    EVENT_EXTERNAL_LINK_VIEWED,
    EVENT_LAUNCH_ITEM_SELECTED,
    EVENT_DRAWER_OPENED,
    EVENT_TAG_TAPPED,
    EVENT_ALERT_ACTION,
    EVENT_SCHEDULE_ITEM,
    EVENT_APPOINTMENT,
    EVENT_MESSAGE_SENT,
    EVENT_LOCATION_NAVIGATED,
    EVENT_LEAD_ACTION,
    EVENT_NOTES_EXPORTED,
    EVENT_SURVEY_ACTION,
    AUTH_ACTION;

    /**
     * The name stored with each record, e.g. "event_page_viewed".
     */
    public String getValue()
    {
        return name().toLowerCase(Locale.US);
    }
}

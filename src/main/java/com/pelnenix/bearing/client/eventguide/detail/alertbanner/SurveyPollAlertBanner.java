/*
 * Decides whether a session's poll or survey banner shows, and records its dismissal in per-event
 * user preferences. shouldDisplay checks the dismissal flag first and then a time window that
 * depends on type. dismiss sets that same flag, keyed by type and session, so a session's poll
 * banner and survey banner are dismissed separately.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.Date;

/**
 * The banner of a session's polls (type 0: shown while the session runs) or surveys (type 1:
 * shown once the session has ended), until the user dismisses it for that session.
 */
public class SurveyPollAlertBanner implements AlertBannerActions
{
    /**
     * Any type other than 0 follows the survey rule.
     */
    private static final int TYPE_POLL = 0;

    private final String eventOid;
    private final String sessionOid;
    private final Date startDateTime;
    private final Date endDateTime;
    private final int type;

    private SurveyPollAlertBanner(Builder builder)
    {
        eventOid = builder.eventOid;
        sessionOid = builder.sessionOid;
        startDateTime = builder.startDateTime;
        endDateTime = builder.endDateTime;
        type = builder.type;
    }

    private String dismissedKey()
    {
        // Example: type 1 and session S1 give alertBannerDismissed_1_S1, stored under eventOid.
        return "alertBannerDismissed_" + type + "_" + sessionOid;
    }

    @Override
    public boolean shouldDisplay()
    {
        // Without an end time neither rule can be checked, so the banner stays hidden.
        if (endDateTime == null || PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(eventOid, dismissedKey()))
        {
            return false;
        }
        Date now = new Date();
        if (type == TYPE_POLL)
        {
            // Inclusive window: with start 9:00 and end 10:00 the banner shows from 9:00 through
            // 10:00; a missing start hides it.
            return startDateTime != null && !now.before(startDateTime) && !now.after(endDateTime);
        }
        // Surveys show from the end time onward, so at exactly 10:00 a poll banner and a survey
        // banner can both show.
        return !now.before(endDateTime);
    }

    @Override
    public void dismiss()
    {
        PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(eventOid, dismissedKey(), true);
    }

    public static class Builder
    {
        private String eventOid;
        private String sessionOid;
        private Date startDateTime;
        private Date endDateTime;
        /**
         * An unset type stays 0, the poll rule; unset dates stay null, and a null end date hides
         * the banner.
         */
        private int type;

        public Builder eventOid(String eventOid)
        {
            this.eventOid = eventOid;
            return this;
        }

        public Builder sessionOid(String sessionOid)
        {
            this.sessionOid = sessionOid;
            return this;
        }

        public Builder startDateTime(Date startDateTime)
        {
            this.startDateTime = startDateTime;
            return this;
        }

        public Builder endDateTime(Date endDateTime)
        {
            this.endDateTime = endDateTime;
            return this;
        }

        /**
         * 0 polls, 1 surveys.
         */
        public Builder type(int type)
        {
            this.type = type;
            return this;
        }

        public AlertBannerActions build()
        {
            return new SurveyPollAlertBanner(this);
        }
    }
}

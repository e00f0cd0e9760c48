/*
 * Checks when a banner built for a session should display, and that a dismissal carries over to a
 * banner built afresh with the same session and type. The dismissed state therefore lives outside
 * any one banner instance. Type 0 shows only while the session runs, and type 1 only once it has
 * ended.
 */
package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The poll banner shows while its session runs, the survey banner once it has ended; a dismissed
 * banner stays away for that session and kind only.
 */
public class SurveyPollAlertBannerTest extends AppTest
{
    private static final long HOUR = 3600000L;

    /**
     * Builds a banner for event EV whose start and end are millisecond offsets from now. For
     * example, a start of -HOUR and an end of HOUR give a session running now.
     */
    private static AlertBannerActions banner(String session, int type, long startFromNow, long endFromNow)
    {
        long now = System.currentTimeMillis();
        return new SurveyPollAlertBanner.Builder().eventOid("EV").sessionOid(session)
                .startDateTime(new Date(now + startFromNow)).endDateTime(new Date(now + endFromNow)).type(type).build();
    }

    @Test
    public void bannersFollowTheSessionTimesUntilDismissed()
    {
        assertTrue(banner("running", 0, -HOUR, HOUR).shouldDisplay());
        assertFalse(banner("later", 0, HOUR, 2 * HOUR).shouldDisplay());
        assertFalse(banner("over", 0, -2 * HOUR, -HOUR).shouldDisplay());
        assertFalse(banner("running", 1, -HOUR, HOUR).shouldDisplay());
        assertTrue(banner("over", 1, -2 * HOUR, -HOUR).shouldDisplay());

        banner("running", 0, -HOUR, HOUR).dismiss();
        assertFalse(banner("running", 0, -HOUR, HOUR).shouldDisplay());
        assertTrue(banner("other", 0, -HOUR, HOUR).shouldDisplay());
        banner("over", 1, -2 * HOUR, -HOUR).dismiss();
        assertFalse(banner("over", 1, -2 * HOUR, -HOUR).shouldDisplay());
        // A type 1 banner built with no start or end date does not display.
        assertFalse(new SurveyPollAlertBanner.Builder().eventOid("EV").sessionOid("none").type(1).build().shouldDisplay());
    }
}

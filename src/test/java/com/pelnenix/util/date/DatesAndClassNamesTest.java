/*
 * Checks that DateUtility reads and writes dates and that ClassUtility maps the sync layer's names
 * to model classes. It extends AppTest, so each test gets a fresh app that points at the hub. Two
 * tests set the JVM-wide default time zone to Los Angeles and put the device's zone back in a
 * finally block, so later tests are not affected even when an assertion fails. The second test
 * opens the guide for HUBEV01 first, because session HA1 only exists on the device once the splash
 * has fetched that event from the hub.
 */
package com.pelnenix.util.date;

import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Dates and class names: a session's time shows in the event's time zone whatever the
 * device's, and the sync layer's class names resolve to model classes; dates are read as written (a
 * time without zone is UTC) and an item over midnight shows both days.
 */
public class DatesAndClassNamesTest extends AppTest
{
    @Test
    public void datesParseAsWrittenAndAnItemOverMidnightShowsBothDays()
    {
        // The trailing Z marks UTC, so this is 07:00 UTC, and the REST form writes it back in UTC
        // with a Z.
        Date seven = DateUtility.stringToDate("2031-09-08T07:00:00Z");
        assertEquals("2031-09-08T07:00:00Z", DateUtility.formatDatetimeForRESTURL(seven));
        assertEquals(seven, DateUtility.stringToDate("2031-09-08T07:00:00"));
        // Single quotes around the text are accepted and give the same instant.
        assertEquals(seven, DateUtility.stringToDate("'2031-09-08T07:00:00Z'"));
        // Text that matches no known form gives null rather than an exception.
        assertNull(DateUtility.stringToDate("next tuesday"));

        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        // The zoned overload reads the wall-clock time in Berlin, which is UTC+2 in September, so
        // 23:00 there is 21:00 UTC and the end, 01:00 on the 9th, is 23:00 UTC on the 8th.
        Date lateStart = DateUtility.stringToDate("yyyy-MM-dd HH:mm", "2031-09-08 23:00", berlin);
        Date end = DateUtility.stringToDate("yyyy-MM-dd HH:mm", "2031-09-09 01:00", berlin);
        // Start and end fall on different days in Berlin, so the end repeats its weekday and date;
        // compare the keynote below, where only the end time is shown.
        assertEquals("Mon, Sep 8, 11:00 PM - Tue, Sep 9, 1:00 AM", DateUtility.formatDisplayableStartAndEndDate(lateStart, end, berlin));
        // A null start is shown as a question mark.
        assertEquals("? - Tue, Sep 9, 1:00 AM", DateUtility.formatDisplayableStartAndEndDate(null, end, berlin));
    }

    @Test
    public void datesShowInTheEventsTimeZoneAndClassNamesResolve()
    {
        TimeZone device = TimeZone.getDefault();
        // Los Angeles is UTC-7 in September, far enough from Berlin that a date formatted in the
        // device zone would give a different day or time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try
        {
            AppHost.openGuide("HUBEV01");
            Session keynote = SyncObject.findFirstByOid(Session.class, "HA1");
            // 07:00 UTC is 09:00 in Berlin but 00:00 in Los Angeles, so this text shows that the
            // passed event zone was used, not the default.
            assertEquals("Mon, Sep 8, 9:00 AM - 9:45 AM", DateUtility.formatDisplayableStartAndEndDate(
                    keynote.getStartDatetime(), keynote.getEndDatetime(), TimeZone.getTimeZone("Europe/Berlin")));
            // The string overload takes no zone and shows the written wall-clock times unchanged,
            // even with the device in Los Angeles.
            assertEquals("Mon, Sep 8, 9:00 AM - 9:45 AM", DateUtility.formatDisplayableStartAndEndDate("2031-09-08 09:00:00.000", "2031-09-08 09:45:00.000"));
            assertEquals("2031-09-08T07:00:00Z", DateUtility.formatDatetimeForRESTURL(keynote.getStartDatetime()));
        }
        finally
        {
            TimeZone.setDefault(device);
        }
        // The sync name Activity maps to the Session model, as does the table activities below.
        assertEquals(Session.class, ClassUtility.classWithRelativeString("Activity"));
        assertEquals(Notification.class, ClassUtility.classWithRelativeString("Notification"));
        // A .class suffix is dropped and the model package is put in front.
        assertEquals("com.pelnenix.bearing.client.model.Session", ClassUtility.classFullNameWithRelativeString("Session.class"));
        assertEquals("Session", ClassUtility.modelClassNameForTableName("activities"));
        assertNull(ClassUtility.classWithRelativeString("NoSuchModel"));
    }

    @Test
    public void aDateWithAnOffsetIsReadAtThatOffset()
    {
        // 09:00 at +0200 is 07:00 UTC, the same instant as the Z form.
        assertEquals(DateUtility.stringToDate("2031-09-08T07:00:00Z"), DateUtility.stringToDate("2031-09-08 09:00:00 +0200"));
    }

    @Test
    public void aMediumDateShowsTheDayInTheEventsTimeZone()
    {
        TimeZone device = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try
        {
            TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
            Date earlyStart = DateUtility.stringToDate("yyyy-MM-dd HH:mm", "2031-09-08 00:30", berlin);
            // 00:30 in Berlin is 22:30 UTC on Sep 7, which is 15:30 on Sep 7 in Los Angeles, so
            // Sep 8 shows that the event zone decides the day.
            assertEquals("Sep 8, 2031", DateUtility.formatMediumDate(earlyStart, berlin));
        }
        finally
        {
            TimeZone.setDefault(device);
        }
    }
}

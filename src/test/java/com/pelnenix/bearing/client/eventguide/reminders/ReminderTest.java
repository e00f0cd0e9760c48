/*
 * Checks the reminder round trip on a session page. Choosing an interval stores a Reminder and
 * schedules an alarm at its fire date. Firing that alarm posts a notification titled with the
 * session, and choosing the last option removes the reminder and the alarm again. pickInterval
 * wraps the button tap and dialog click, and waitForButton polls the button label.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.fragment.SessionDetailTest;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTestAccess;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Reminder button of a session's page sets a reminder, stored and set with
 * AlarmManager (when it goes off the session's reminder is shown), and "No reminder" takes it away;
 * the page's button reads "Reminder Set" and back "Reminder".
 */
public class ReminderTest extends AppTest
{
    /**
     * Taps the page's reminder button and clicks the dialog item at the given position; the dialog
     * is returned so callers can read its title, which the test expects to name the interval
     * already set.
     */
    private static AlertDialog pickInterval(DetailActivity detail, int item)
    {
        SessionDetailTest.view(detail, R.id.session_main_reminder).performClick();
        AppHost.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(item);
        return dialog;
    }

    private static void waitForButton(DetailActivity detail, String text)
    {
        // Polls for up to 15 seconds until the reminder button's text equals the expected label.
        AppHost.waitFor("the button to read " + text,
                () -> text.equals(((TextView) SessionDetailTest.view(detail, R.id.session_main_reminder)).getText().toString()), 15000);
    }

    @Test
    public void reminderIsSetWithAlarmManagerAndRemoved() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        DetailActivity detail = SessionDetailTest.openSession(ScheduleTestAccess.openScheduleDay1(guide), "Welcome to Harbor Summit");
        Session session = SyncObject.findFirstByOid(Session.class, "HA1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));

        // Item 0 is the 15-minutes-before interval, as the second dialog's title later confirms.
        pickInterval(detail, 0);
        AppHost.waitFor("the reminder's alarm", () -> alarms.peekNextScheduledAlarm() != null, 15000);
        waitForButton(detail, "Reminder Set");
        SimpleDateFormat berlin = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        // Session HA1 starts at 9:00 AM Berlin time on 2031-09-08, so 15 minutes before is 08:45
        // there; the stored fire date and the alarm trigger must both equal that instant.
        long fire = berlin.parse("2031-09-08 08:45").getTime();
        assertEquals(fire, Reminder.reminderForRemindable(session).getFireDate().getTime());
        assertEquals(fire, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The alarm's intent data is reminder: followed by the reminder's oid, which ties the
        // alarm back to its stored row.
        assertEquals("reminder:" + Reminder.reminderForRemindable(session).getOid(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getDataString());

        // Sending the alarm's pending intent by hand plays the alarm going off, and the first
        // posted notification must carry the session title.
        alarms.peekNextScheduledAlarm().operation.send();
        AppHost.settle();
        Notification shown = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Welcome to Harbor Summit", shadowOf(shown).getContentTitle().toString());

        // Item 3 is the No reminder choice, after which the stored reminder and the alarm are gone
        // and the label reads Reminder again.
        AlertDialog second = pickInterval(detail, 3);
        assertEquals("Reminder - 15 minutes before", shadowOf(second).getTitle().toString());
        AppHost.waitFor("the reminder gone", () -> !Reminder.reminderExistsFor(session), 15000);
        assertNull(alarms.peekNextScheduledAlarm());
        waitForButton(detail, "Reminder");
    }
}

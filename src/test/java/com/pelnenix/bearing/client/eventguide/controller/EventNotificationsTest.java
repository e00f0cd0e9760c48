/*
 * Drives the event guide's Notifications screen in Robolectric and checks hub messages together
 * with locally fired reminders. Each test opens a guide, saves Reminder rows with firedReminder,
 * taps the Notifications launch button and waits up to 15 seconds for the list to fill. Rows are
 * found by their text: position renders each adapter row to find a match and scrolls to it, and
 * click and longClick use that position to reach the row's on-screen child. The tests check read
 * state, ordering, the event time zone, which rows can be selected, deleting reminders, where a
 * tap leads and the empty list.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event notifications: the organisers' messages come from the hub, are listed with the
 * reminders that fired, marked read once shown, and fired reminders can be deleted.
 */
public class EventNotificationsTest extends AppTest
{
    /** A reminder of the session whose alarm has gone off. */
    static void firedReminder(String oid, String sessionOid)
    {
        // The reminder points at its session through the table name "activities" and the session
        // oid, with a fixed fire date that the notifications tests expect to show up as fired. No
        // alarm is scheduled here; only the model row is saved.
        Reminder reminder = new Reminder();
        reminder.setOid(oid);
        reminder.setValue("entity_table_name", "activities");
        reminder.setValue("entity_record_oid", sessionOid);
        reminder.setValue("fire_date", "2020-01-01 10:00:00.000");
        reminder.save();
    }

    /** The position of the row showing the text, scrolled into view. */
    static int position(ListView list, String text)
    {
        // Each row is built with getView(i, null, list) rather than read from the laid-out
        // children, so rows below the visible area are matched too.
        for (int i = 0; i < list.getCount(); i++)
        {
            if (AppHost.texts(list.getAdapter().getView(i, null, list)).contains(text))
            {
                // Scrolling to the row matters because click and longClick take the child at
                // position minus getFirstVisiblePosition(), which only exists for rows on screen.
                list.setSelection(i);
                AppHost.settle();
                return i;
            }
        }
        // When no row matches, the failure lists the texts of the visible children to help explain
        // why.
        throw new AssertionError("no row " + text + " in " + AppHost.texts(list));
    }

    @Test
    public void notificationsAreSyncedListedMarkedReadAndRemindersDeleted()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        firedReminder("HR1", "HA1");

        // a device in another zone still shows the session's start in the event's (Europe/Berlin)
        TimeZone device = TimeZone.getDefault();
        // The default zone changes before the fragment renders, so the start time asserted below
        // proves the list formats in the event's zone and not the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        EventNotificationsFragment notifications = (EventNotificationsFragment) EventGuideFixture.tapLaunchButton(guide, "Notifications");
        ListView list = notifications.getListView();
        AppHost.waitFor("the notifications", () -> AppHost.texts(list).contains("Welcome to Harbor Summit"), 15000);
        List<String> texts = AppHost.texts(list);
        // The device zone is restored straight after the texts are read, before any assertion can
        // fail.
        TimeZone.setDefault(device);
        assertTrue(texts.contains("Mon, Sep 8 at 9:00 AM"));
        // The first row is the "New" header, which puts the fired reminder above the hub messages.
        assertEquals("New", texts.get(0));
        assertTrue(texts.indexOf("The keynote moves to the Main Stage.") < texts.indexOf("Doors open at 8:30."));
        // Once the list has been shown, none of the three synced messages is still unread.
        assertEquals(0, Notification.NotificationState.UNREAD.getCount());
        assertEquals(3, Notification.NotificationState.READ.getCount());

        // Long-pressing the reminder starts the fragment's action mode, and the menu's delete
        // action removes the selection.
        longClick(list, "Welcome to Harbor Summit");
        assertTrue(notifications.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0));
        AppHost.waitFor("the reminder to go", () -> !AppHost.texts(list).contains("Welcome to Harbor Summit"), 15000);
        // Deleting removes the Reminder row itself, ends the action mode and takes the "New"
        // header away because no fired reminder is left, while the hub messages stay.
        assertNull(SyncObject.findFirstByOid(Reminder.class, "HR1"));
        assertNull(notifications.mActionMode);
        assertTrue(AppHost.texts(list).contains("Doors open at 8:30."));
        assertFalse(AppHost.texts(list).contains("New"));
    }

    @Test
    public void messagesOpenTheirLinksRemindersTheirSessionAndOnlyRemindersCanBeSelected()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // the next sync asks for what was published after the newest notification
        assertEquals("2031-09-08T07:00:01Z", EventSetting.settingValueForName("notificationLastSyncDate"));
        firedReminder("HR1", "HA1");
        firedReminder("HR2", "HA2");
        EventNotificationsFragment notifications = (EventNotificationsFragment) EventGuideFixture.tapLaunchButton(guide, "Notifications");
        ListView list = notifications.getListView();
        AppHost.waitFor("the notifications", () -> AppHost.texts(list).contains("Shipping Small Releases"), 15000);

        // A tap on a hub message follows its link, and here the started activity's data host is
        // "activities".
        click(list, "Doors open at 8:30.");
        assertEquals("activities", shadowOf(guide).getNextStartedActivity().getData().getHost());
        // Long-pressing a message starts no action mode, because only reminders can be selected.
        longClick(list, "Doors open at 8:30.");
        assertNull(notifications.mActionMode);

        // The long press selects the first reminder and the tap adds the second, which gives the
        // title "2 selected".
        longClick(list, "Welcome to Harbor Summit");
        click(list, "Shipping Small Releases");
        assertEquals("2 selected", notifications.mActionMode.getTitle().toString());
        // While selecting, a tap on a message neither joins the selection nor starts an activity.
        click(list, "The keynote moves to the Main Stage.");
        assertNull(shadowOf(guide).getNextStartedActivity());
        // Deselecting both reminders ends the action mode, so the next tap acts as a plain click
        // again.
        click(list, "Shipping Small Releases");
        click(list, "Welcome to Harbor Summit");
        assertNull(notifications.mActionMode);

        click(list, "Welcome to Harbor Summit");
        // Outside selection, a tap on a reminder opens the detail screen for its session, passed
        // as the "oid" extra.
        Intent session = shadowOf(guide).getNextStartedActivity();
        assertEquals("detail", session.getData().getHost());
        assertEquals("HA1", session.getStringExtra("oid"));
    }

    @Test
    public void anEventTheHubHasNoNotificationsForSaysThereAreNone()
    {
        // The empty text is read from the fragment's root view because the list itself has no rows
        // to search.
        GuideActivity guide = AppHost.openGuide("EVBUNDLE01");
        EventNotificationsFragment notifications = (EventNotificationsFragment) EventGuideFixture.tapLaunchButton(guide, "Notifications");
        AppHost.waitFor("the empty list", () -> AppHost.texts(notifications.getView()).contains("You have no notifications."), 15000);
        assertEquals(0, notifications.getListView().getCount());
    }

    private static void click(ListView list, String text)
    {
        int position = position(list, text);
        // The position is passed both as position and as id to performItemClick.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppHost.settle();
    }

    private static void longClick(ListView list, String text)
    {
        int position = position(list, text);
        // The long-click listener is called directly with the same child, position and id
        // arguments that click uses.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        AppHost.settle();
    }
}

/*
 * Drives two invitation flows against the hub through the app's UI and handlers. invite builds a
 * one-hour appointment owned by the signed-in user, stores a pending invitee for it and pushes it
 * with the My Schedule sync helper, so that a second user can receive it after signing in. The
 * first test switches users and waits for the invitation to sync down. It then opens My Schedule
 * through its deep link and taps the row's status twice, checking the list text, the stored
 * invitee state and the badge after each tap. The second test answers an invitation the hub never
 * received and checks that nothing changes locally.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ABaseCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.HttpResponse;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An attendee invited to another's appointment accepts, then declines, the invitation in
 * My Schedule's Invitations tab; the answer reaches the hub.
 */
public class InvitationTest extends AppTest
{
    /** An appointment of the signed-in user inviting the ident, stored and sent as the add form does. */
    static ScheduleItem invite(String name, String ident)
    {
        ScheduleItem item = new ScheduleItem();
        item.setName(name);
        // The appointment starts 15 hours after the selected event's start date (15 × 3600000 ms)
        // and ends one hour later, both set in the event's time zone, so a selected event must
        // already be open.
        item.setDate("start_datetime", new Date(Event.getSelectedEvent().getStartDate().getTime() + 15 * 3600000L), Event.getSelectedEventTimeZone());
        item.setDate("end_datetime", new Date(Event.getSelectedEvent().getStartDate().getTime() + 16 * 3600000L), Event.getSelectedEventTimeZone());
        item.setValue("is_editable", true);
        // The item is saved before the invitee is built because the invitee row needs the item's
        // oid.
        item.saveWithStatus(ScheduleItem.Status.added);
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.setValue("schedule_item_oid", item.getOid());
        invitee.setValue("ident", ident);
        invitee.saveWithState(ScheduleItemInvitee.State.PENDING);
        // Only this call sends the appointment and its invitee to the hub; settle lets the sync
        // finish before the caller switches users.
        MyScheduleSyncHelper.getInstance().addToSchedule(item);
        AppHost.settle();
        return item;
    }

    @Test
    public void invitationIsAcceptedThenDeclined() throws Exception
    {
        AppHost.signIn("planner@example.com");
        AppHost.openGuide("HUBEV01");
        ScheduleItem item = invite("Dock tour", "guest@example.com");

        // Signing in as the invitee and reopening the guide starts a sync that should bring the
        // invitation down, and the wait polls the local store for up to 20 seconds.
        AppHost.signIn("guest@example.com");
        AppHost.openGuide("HUBEV01");
        AppHost.waitFor("the invitation on the device", () -> ScheduleItemInvitee.findFirstByIdentAndScheduleItem("guest@example.com", item.getOid()) != null, 20000);
        // The deep link is limited to this app's package, so the launch resolves to its own
        // schedule screen.
        ScheduleActivity mySchedule = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nxappzkdgybubuf://mySchedule"))
                .setPackage(AppHost.app().getPackageName()));
        NestedMyScheduleTabsController tabs = (NestedMyScheduleTabsController) mySchedule.getSupportFragmentManager().findFragmentById(R.id.container);
        // One pending invitation shows as a badge count of 1 on the Invitations tab.
        AppHost.waitFor("the invitations badge", () -> "1".equals(((TextView) tabs.getView().findViewById(R.id.notifications_badge_count)).getText().toString()), 10000);
        ((FragmentTabHost) tabs.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppHost.settle();
        // After the tab host switches to index 1, its content fragment is the invitations list.
        InvitationsFragment invitations = (InvitationsFragment) tabs.getChildFragmentManager().findFragmentById(android.R.id.tabcontent);
        ListView list = invitations.getListView();
        // AppointmentTest.rows reads the list's texts; the row appears once the fragment has
        // loaded, and its status reads pending.
        AppHost.waitFor("the invitation row", () -> AppointmentTest.rows(list).contains("Dock tour"), 15000);
        assertTrue(AppointmentTest.rows(list).contains(mySchedule.getString(com.pelnenix.bearing.R.string.status_pending)));

        // Only one invitation exists, so its row is child 0, and tapping its status moves it from
        // pending to accepted.
        View status = list.getChildAt(0).findViewById(R.id.list_item_status);
        status.performClick();
        AppHost.waitFor("the acceptance", () -> AppointmentTest.rows(list).contains(mySchedule.getString(com.pelnenix.bearing.R.string.status_accepted)), 15000);
        assertEquals(ScheduleItemInvitee.State.ACCEPTED, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("guest@example.com", item.getOid()).getState());
        // With nothing left pending, the badge is hidden with GONE rather than showing 0.
        AppHost.waitFor("the badge to go", () -> tabs.getView().findViewById(R.id.notifications_badge_count).getVisibility() == View.GONE, 10000);

        // The child is looked up again because the list may have rebound its rows; a second tap on
        // an accepted invitation declines it.
        list.getChildAt(0).findViewById(R.id.list_item_status).performClick();
        AppHost.waitFor("the refusal", () -> AppointmentTest.rows(list).contains(mySchedule.getString(com.pelnenix.bearing.R.string.status_declined)), 15000);
        assertEquals(ScheduleItemInvitee.State.DECLINED, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("guest@example.com", item.getOid()).getState());
    }

    @Test
    public void answerTheHubDoesNotTakeChangesNothing() throws Exception
    {
        AppHost.signIn("loner@example.com");
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // The item is only stored locally and never passed to the sync helper, so the hub has no
        // such appointment to answer for.
        ScheduleItem item = new ScheduleItem();
        item.setName("Not on the hub");
        item.saveWithStatus(ScheduleItem.Status.added);
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.setValue("schedule_item_oid", item.getOid());
        invitee.setValue("ident", "loner@example.com");
        invitee.saveWithState(ScheduleItemInvitee.State.PENDING);

        // The two-slot array lets the anonymous callback record which path ran: slot 0 for success
        // and slot 1 for failure.
        final HttpResponse[] answers = new HttpResponse[2];
        new MyScheduleHandler().updateState(invitee.getId(), ScheduleItemInvitee.State.ACCEPTED, new ABaseCallback()
        {
            @Override
            public void reportHttpSuccess(HttpResponse response)
            {
                answers[0] = response;
            }

            @Override
            public void reportHttpFailure(HttpResponse response)
            {
                answers[1] = response;
            }
        }, guide);
        // The wait ends when the failure callback fires; success must not have run, the stored
        // state stays PENDING and the user sees the failed-request toast.
        AppHost.waitFor("the refused answer", () -> answers[1] != null, 15000);
        assertNull(answers[0]);
        assertEquals(ScheduleItemInvitee.State.PENDING, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("loner@example.com", item.getOid()).getState());
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.failed_request), ShadowToast.getTextOfLatestToast());
    }
}

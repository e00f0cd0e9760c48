/*
 * Tests the whole life of an appointment made from My Schedule. The test signs in, opens My
 * Schedule from its launch item and adds an appointment, choosing an invitee through the search
 * box. It then finds the appointment in the day tabs, opens its page and renames it from the edit
 * form. rows lays a view out at a fixed size so its row texts can be read. shown returns the
 * fragment in the container.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesSearchView;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An appointment is added from My Schedule with an invitee found by search, shown in My
 * Schedule's day list and edited from its page.
 */
public class AppointmentTest extends AppTest
{
    /**
     * A fixed 1080 by 4000 layout makes list views create their rows so their text can be read.
     */
    static List<String> rows(View list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return AppHost.texts(list);
    }

    static Fragment shown(Activity activity)
    {
        // The add form swaps fragments in the same container, so this returns whichever one is
        // shown now.
        return ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void appointmentIsAddedWithAnInviteeFoundBySearchAndEdited() throws Exception
    {
        AppHost.signIn("exhibitor");
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // Invitees are chosen from the attendee directory, so the test waits until attendee HD2
        // has synced.
        AppHost.waitFor("the attendee directory", () -> SyncObject.findFirstByOid(Attendee.class, "HD2") != null, 20000);
        // Launch item HI2 opens My Schedule.
        LaunchItem mySchedule = SyncObject.findFirstByOid(LaunchItem.class, "HI2");
        guide.navigateToLaunchItem(mySchedule.getUrl(), mySchedule);
        AppHost.settle();
        Activity schedule = AppHost.launchNext(guide);
        AppHost.settle();
        shadowOf(schedule).clickMenuItem(R.id.action_add);
        AppHost.settle();
        MyScheduleAddController add = AppHost.launchNext(schedule);

        // no name: not stored
        shadowOf(add).clickMenuItem(R.id.action_save);
        // Without a name, saving leaves the form open.
        assertTrue(!add.isFinishing());
        ((EditText) add.findViewById(R.id.add_appointment_name)).setText("Booth walkthrough");
        ((Spinner) add.findViewById(R.id.add_appointment_day)).setSelection(1);
        ((Spinner) add.findViewById(R.id.add_appointment_start)).setSelection(14 * 4);
        ((Spinner) add.findViewById(R.id.add_appointment_end)).setSelection(14 * 4 + 2);
        // This swaps the invitee picker into the form's container.
        add.findViewById(R.id.add_appointment_add_invitees).performClick();
        AppHost.settle();

        AddInviteesFragment invitees = (AddInviteesFragment) shown(add);
        ListView people = invitees.getListView();
        AppHost.waitFor("the attendees to invite", () -> rows(people).contains("Berg, Tom"), 15000);
        AddInviteesSearchView search = (AddInviteesSearchView) add.findViewById(R.id.search_view);
        // Inserting at the cursor changes the search text, which starts the search. Afterwards
        // "Lind, Mara" must be gone while "Berg, Tom" stays.
        search.getText().insert(search.getSelectionEnd(), "tom");
        AppHost.waitFor("the search result", () -> rows(people).contains("Berg, Tom") && !rows(people).contains("Lind, Mara"), 15000);
        // Position 1 is the "Berg, Tom" row.
        people.performItemClick(people.getChildAt(1), 1, 1);
        // In the picker, save only takes the chosen invitee back to the form. One invitation is
        // then held.
        shadowOf(add).clickMenuItem(R.id.action_save);
        AppHost.settle();
        assertEquals(1, add.getInvitations().size());

        // Back on the form, the invitee is shown as "Tom Berg".
        assertTrue(AppHost.texts(shown(add).getView()).contains("Tom Berg"));
        // The second save stores the appointment and closes the form.
        shadowOf(add).clickMenuItem(R.id.action_save);
        AppHost.settle();
        assertTrue(add.isFinishing());
        ScheduleItem item = SyncObject.findFirstByField(ScheduleItem.class, "name", "Booth walkthrough");
        assertNotNull(item);
        // The invitee is stored under the attendee's email as its ident, linked to the new item's
        // oid.
        assertNotNull(ScheduleItemInvitee.findFirstByIdentAndScheduleItem("tom@example.com", item.getOid()));

        // My Schedule's day list shows it; its row opens the appointment's page
        ScheduleActivity days = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nxappzkdgybubuf://mySchedule"))
                .setPackage(AppHost.app().getPackageName()));
        // My Schedule nests its tabs: the day tabs sit in a child fragment of the tabs controller.
        Fragment dayTabs = ((NestedMyScheduleTabsController) shown(days)).getChildFragmentManager().findFragmentById(android.R.id.tabcontent);
        ((FragmentTabHost) dayTabs.getView().findViewById(android.R.id.tabhost)).setCurrentTabByTag("2031-09-09");
        AppHost.settle();
        // The chosen day's list is another nested fragment inside the day tabs.
        ListView day = ((MyScheduleListFragment) dayTabs.getChildFragmentManager().findFragmentById(android.R.id.tabcontent)).getListView();
        AppHost.waitFor("the appointment in the day", () -> rows(day).contains("Booth walkthrough"), 15000);
        View row = null;
        // The loop takes the first row that holds a summary item view with a child, and clicks
        // that child.
        for (int i = 0; i < day.getChildCount() && row == null; i++)
        {
            SummaryScheduleItemView slot = AppHost.find(day.getChildAt(i), SummaryScheduleItemView.class);
            row = slot != null && slot.getChildCount() > 0 ? slot.getChildAt(0) : null;
        }
        row.performClick();
        // The row's click starts the appointment's page from the schedule activity.
        MyScheduleItemController page = AppHost.launchNext(days);
        // The page fills its title and invitee list after it loads, so the test waits for both.
        AppHost.waitFor("the appointment page", () -> AppHost.texts(page.findViewById(R.id.detail_title)).contains("Booth walkthrough")
                && rows(page.findViewById(R.id.detail_invitees)).contains("Tom Berg"), 15000);
        page.findViewById(R.id.detail_edit_button).performClick();
        MyScheduleAddController edit = AppHost.launchNext(page);
        EditText name = (EditText) edit.findViewById(R.id.add_appointment_name);
        assertEquals("Booth walkthrough", name.getText().toString());
        name.setText("Booth walkthrough with Tom");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        AppHost.settle();
        // Editing renames the same item, found again by its oid. No item with the old name is
        // left.
        assertEquals("Booth walkthrough with Tom", SyncObject.findFirstByOid(ScheduleItem.class, item.getOid()).getString("name"));
        assertNull(SyncObject.findFirstByField(ScheduleItem.class, "name", "Booth walkthrough"));
    }
}

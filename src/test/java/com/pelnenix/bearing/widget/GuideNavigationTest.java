/*
 * Drives the guide's screens by tapping adapter views found by their text, then checks which
 * intents are started and which access dialogs show. rowTexts and tap work on any AbsListView, so
 * the same helpers serve the grid of launch buttons and the side navigation list. tapMenuItem also
 * opens the settings part of the side navigation when the wanted row is not shown. The tests cover
 * the schedule buttons' links, signing in through the web page, the attendee list question before
 * a restricted action, and what each declined question still lets open.
 */
package com.pelnenix.bearing.widget;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guide navigation: launch buttons and side navigation items open their screens; a
 * restricted action asks the user to join the attendee list first.
 */
public class GuideNavigationTest extends AppTest
{
    /** The texts of all the adapter's rows, shown on screen or not. */
    static List<String> rowTexts(AbsListView list)
    {
        List<String> texts = new ArrayList<>();
        // Each row is built anew through getView with no recycled view, so rows that are off
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            texts.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Taps the view with that text among the adapter's views (launch buttons, side navigation rows). */
    public static void tap(AbsListView list, String text)
    {
        // Rows are built from the adapter rather than looked up among the list's children, because
        // off-screen rows have no child view.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View view = adapter.getView(i, null, list);
            if (AppHost.texts(view).contains(text))
            {
                // A row that holds a button, such as a launch tile, is tapped through that button;
                // a plain row goes through the list's item click, with the position also passed as
                // the id.
                Button button = AppHost.find(view, Button.class);
                if (button != null)
                {
                    button.performClick();
                }
                else
                {
                    list.performItemClick(view, i, i);
                }
                // Settle lets the click's handlers run before the caller looks for started
                // activities.
                AppHost.settle();
                return;
            }
        }
        // No row matched, so the error lists every row text to show what was there.
        throw new AssertionError(text + " not in " + rowTexts(list));
    }

    static ListView sideNavigation(GuideActivity guide)
    {
        // The side navigation list is looked up inside the left drawer.
        return AppHost.find(guide.findViewById(R.id.left_drawer), ListView.class);
    }

    /** Taps the side navigation's row with that text (the settings rows are opened first when needed). */
    public static void tapMenuItem(GuideActivity guide, int text)
    {
        ListView rows = sideNavigation(guide);
        // Settings rows are listed only after their header row is tapped, so a missing text means
        // that part is closed.
        if (!rowTexts(rows).contains(guide.getString(text)))
        {
            // the settings part opens from its header row: the user's name, or "Settings" when signed out
            tap(rows, AuthenticationHelper.isAuthenticated() ? User.getInstance().displayName()
                    : guide.getString(com.pelnenix.bearing.R.string.cc_settings));
        }
        // With the part open the row can be found now; if it is still missing, tap throws.
        tap(rows, guide.getString(text));
    }

    static AlertDialog accessDialog(GuideActivity guide)
    {
        // Access dialogs are held by a fragment tagged access_dialog, and the assertion fails the
        // test when none is up.
        DialogFragment dialog = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("access_dialog");
        assertNotNull("no access dialog", dialog);
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void launchButtonAndMenuItemOpenTheirScreensAndARestrictedActionAsksToRegisterFirst() throws Exception
    {
        EventGuideController guide = AppHost.openGuide("HUBEV01");

        tap(AppHost.find(guide.findViewById(R.id.container), GridView.class), "Schedule");
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is checked once.
        Intent schedule = shadowOf(guide).getNextStartedActivity();
        // The schedule button opens the app's own scheme with host activities, and resolving the
        // intent shows that ScheduleActivity handles that link.
        assertEquals("nxappzkdgybubuf://activities", schedule.getDataString());
        assertEquals(ScheduleActivity.class.getName(), schedule.resolveActivity(guide.getPackageManager()).getClassName());

        tapMenuItem(guide, com.pelnenix.bearing.R.string.cc_sign_in);
        AuthenticationController auth = AppHost.launchNext(guide);
        WebView web = AppHost.find(auth.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("/oauth/event_site/HUBEV01/authorize"));
        // A user name built from nanoTime makes each run a new account.
        String callback = AppHost.submitSignInForm(page, "guide" + System.nanoTime(), "pw");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        // The sign-in activity finishing marks the end of the round trip.
        AppHost.waitFor("the sign-in", auth::isFinishing, 15000);
        assertTrue(AuthenticationHelper.isAuthenticated());
        // The user is signed in but not yet on the attendee list, so a restricted action has to
        // ask first.
        assertFalse(NavigationAccessController.isUserOnAttendeeList());

        AccessHandler access = (AccessHandler) guide.getSupportFragmentManager().findFragmentByTag("access_handler");
        // handleAccess returns the step it chose, here registering as an attendee, and its dialog
        // shows once the main looper runs.
        assertEquals(NavigationAccessController.AuthenticationAction.REGISTER_AS_ATTENDEE,
                access.handleAccess(SyncableAction.SEND_MESSAGE, null, "nx://beacons", null));
        AppHost.settle();
        AlertDialog ask = accessDialog(guide);
        assertTrue(AppHost.texts(ask.getWindow().getDecorView()).contains(
                guide.getString(com.pelnenix.bearing.R.string.attendee_directory_restricted_access_dialog_title)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("the registration", () -> shadowOf(guide).peekNextStartedActivity() != null, 15000);

        assertTrue(User.getInstance().isRegisteredForSelectedEvent());
        Intent opened = shadowOf(guide).getNextStartedActivity();
        // The held link resolves to the beacon history screen.
        assertEquals(BeaconHistoryActivity.class.getName(), opened.resolveActivity(guide.getPackageManager()).getClassName());
    }

    @Test
    public void myScheduleButtonOpensTheScheduleOnItsTabWithTheActiveEvent()
    {
        // A second event is used to check that the active event travels with the intent.
        EventGuideController guide = AppHost.openGuide("EVBUNDLE01");

        tap(AppHost.find(guide.findViewById(R.id.container), GridView.class), "My Schedule");

        Intent schedule = shadowOf(guide).getNextStartedActivity();
        assertEquals("activities", schedule.getData().getHost());
        // The tab extra holds the tab's title text, and the event is passed as a parcelable under
        // com.pelnenix.activeEvent.
        assertEquals(guide.getString(com.pelnenix.bearing.R.string.tab_my_schedule), schedule.getStringExtra("tab"));
        assertEquals("EVBUNDLE01", ((Event) schedule.getParcelableExtra("com.pelnenix.activeEvent")).getOid());
        assertEquals(ScheduleActivity.class.getName(), schedule.resolveActivity(guide.getPackageManager()).getClassName());
    }

    /**
     * The attendee-list questions: "not now" on the required one opens nothing; "not now" on the
     * optional one is remembered for the event and still opens the link; the sign-in-to-sync
     * question is asked once per key.
     */
    @Test
    public void declinedAccessQuestionsOpenOnlyWhatTheirAnswerAllows() throws Exception
    {
        EventGuideController guide = AppHost.openGuide("HUBEV01");
        AccessHandler access = (AccessHandler) guide.getSupportFragmentManager().findFragmentByTag("access_handler");

        // Signed out, the sync question is asked the first time for this key, and true means its
        // dialog is up.
        assertTrue(access.redirectToLoginPage(true, "loginToSyncBookmarks", "nx://beacons", null));
        AppHost.settle();
        accessDialog(guide).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        // Once declined, the same key no longer asks, and nothing has been started.
        assertFalse(access.redirectToLoginPage(true, "loginToSyncBookmarks", "nx://beacons", null));
        assertNull(shadowOf(guide).getNextStartedActivity());

        // A newly signed-in user faces the required attendee question.
        AppHost.signIn("decline" + System.nanoTime());
        access.handleAccess(SyncableAction.SEND_MESSAGE, null, "nx://beacons", null);
        AppHost.settle();
        accessDialog(guide).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        // Declining the required question opens nothing and leaves the user unregistered.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertFalse(User.getInstance().isRegisteredForSelectedEvent());

        // The optional join question: declining it stores didAskUserToJoinAttendee for the event
        // and still opens the held link.
        access.showJoinAttendeeListDialog("nx://beacons", null, null);
        AppHost.settle();
        accessDialog(guide).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle();
        assertTrue(EventSetting.settingEnabledForKey("didAskUserToJoinAttendee"));
        assertFalse(User.getInstance().isRegisteredForSelectedEvent());
        Intent opened = shadowOf(guide).getNextStartedActivity();
        assertEquals(BeaconHistoryActivity.class.getName(), opened.resolveActivity(guide.getPackageManager()).getClassName());
    }
}

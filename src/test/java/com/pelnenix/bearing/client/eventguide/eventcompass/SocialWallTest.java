/*
 * Exercises the social wall of event HUBEV01 against the hub named by the bearing.hub.url system
 * property. Each test opens the wall through the guide's launch button, then taps views found by
 * their text. The outcome is checked against the feed as the hub serves it, through item, feed and
 * likedByMe, which read with the current user's access token. The tests cover likes, posts, the
 * filtered tab, the stored feed, a resent like after an expired sign-in, and the avatar link to an
 * attendee page.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.eventguide.controller.SocialFeedFragment;
import com.pelnenix.bearing.client.eventguide.dialog.GridDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social wall: opened from the guide's "Social Wall" launch button it lists the
 * event's feed; a like and a post reach the hub.
 */
public class SocialWallTest extends AppTest
{
    @Test
    public void wallListsTheFeedAndALikeAndAPostReachTheHub() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.signIn("tom@example.com");
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        View screen = guide.getWindow().getDecorView();
        assertTrue(AppHost.texts(screen).containsAll(Arrays.asList("See you at the Dock Room at 10!",
                "Shared from Shipping Small Releases", "Great start to #HarborSummit")));

        // like Mara's post
        View mara = EventGuideFixture.find(screen, "See you at the Dock Room at 10!");
        // The like button sits in the same item as the post's text, so it is found through the
        // text view's parent.
        View like = ((View) mara.getParent()).findViewById(R.id.cc_social_feed_like_button);
        // The expected count is the hub's total before the tap plus one, as the signed-in user
        // sees it.
        int likes = item("HF1").getJSONObject("object").getJSONObject("likes").getInt("totalItems") + 1;
        like.performClick();
        AppHost.waitFor("the like reaches the hub", () -> likedByMe("HF1"), 10000);
        AppHost.settle();
        // The label is singular only for exactly one like. A count of 0 before the tap gives "1
        // Like"; a count of 2 gives "3 Likes".
        assertTrue(AppHost.texts(screen).contains(likes == 1 ? "1 Like" : likes + " Likes"));

        // post a text through the add action
        SocialSharingDialog share = openTextPost(guide);
        // The dialog's positive button submits whatever social_sharing_message holds.
        AlertDialog dialog = (AlertDialog) share.getDialog();
        ((EditText) dialog.findViewById(R.id.social_sharing_message)).setText("Coffee at the Main Stage");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView wall = (ListView) guide.findViewById(android.R.id.list);
        // The new post may land below the visible rows, so shows scrolls to the end on every poll
        // within the 10 seconds.
        AppHost.waitFor("the post is on the wall", () -> shows(wall, "Coffee at the Main Stage"), 10000);
    }

    /** Signed out, a like asks to sign in and sends nothing; signed in, an empty post is refused. */
    @Test
    public void likeNeedsSignInAndAnEmptyPostIsRefused() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        View screen = guide.getWindow().getDecorView();
        int likes = item("HF1").getJSONObject("object").getJSONObject("likes").getInt("totalItems");
        View mara = EventGuideFixture.find(screen, "See you at the Dock Room at 10!");
        ((View) mara.getParent()).findViewById(R.id.cc_social_feed_like_button).performClick();
        AppHost.settle();
        // The tap must leave only a dialog showing, and the hub's count for HF1 must stay as read
        // before.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(likes, item("HF1").getJSONObject("object").getJSONObject("likes").getInt("totalItems"));

        EventGuideFixture.signIn("tom@example.com");
        // The feed length before the post; it is compared afterwards to prove nothing reached the
        // hub.
        int items = feed().length();
        SocialSharingDialog share = openTextPost(guide);
        AlertDialog dialog = (AlertDialog) share.getDialog();
        ((EditText) dialog.findViewById(R.id.social_sharing_message)).setText("   ");
        // A message of only spaces counts as empty. The dialog must stay added and show its error
        // text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(share.isAdded());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains("Write a message first."));
        assertEquals(items, feed().length());
    }

    /**
     * The feed tab leaves out outside networks and is shown again next time; when the hub cannot
     * be reached the wall shows the feed stored at its last load.
     */
    @Test
    public void filteredTabIsRememberedAndTheStoredFeedStandsInForTheHub() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        SocialFeedFragment wall = (SocialFeedFragment) EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        ((FragmentTabHost) wall.getView().findViewById(android.R.id.tabhost)).setCurrentTab(0);
        // Tab 0 is the filtered tab: the Dock Room post shows and the #HarborSummit post does not.
        AppHost.settle();
        View screen = guide.getWindow().getDecorView();
        assertTrue(AppHost.texts(screen).contains("See you at the Dock Room at 10!"));
        assertFalse(AppHost.texts(screen).contains("Great start to #HarborSummit"));

        guide.onBackPressed();
        AppHost.settle();
        // Points the event's common feeds URL at an event the hub lacks, so the next load fails.
        // The wall must fall back to its stored feed, still on the filtered tab.
        Event.getSelectedEvent().setValue("feeds", new JSONObject().put("common", System.getProperty("bearing.hub.url")
                + "/hub.eventguide.example/client/v3/events/NO_SUCH_EVENT/feeds").toString());
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        AppHost.waitFor("the stored feed", () -> AppHost.texts(screen).contains("See you at the Dock Room at 10!"), 5000);
        assertFalse(AppHost.texts(screen).contains("Great start to #HarborSummit"));
    }

    /** A like the hub refused (the sign-in had expired) is sent again at the next sync. */
    @Test
    public void refusedLikeIsSentAgainAtTheNextSync() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.signIn("ana@example.com");
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        // Logging this access token out at the hub makes the next like be refused while the app
        // still holds the old token.
        new URL(System.getProperty("bearing.hub.url") + "/accounts.eventguide.example/oauth/logout?access_token="
                + User.getInstance().getAccessToken()).openStream().close();
        View mara = EventGuideFixture.find(guide.getWindow().getDecorView(), "See you at the Dock Room at 10!");
        ((View) mara.getParent()).findViewById(R.id.cc_social_feed_like_button).performClick();
        AppHost.settle();

        // Signing in again gives a valid token. The like stays absent at the hub until the
        // synchronization service runs and resends it.
        EventGuideFixture.signIn("ana@example.com");
        assertFalse(likedByMe("HF1"));
        AppHost.app().startService(new Intent(AppHost.app(), SynchronizationService.class));
        AppHost.settle();
        assertTrue(likedByMe("HF1"));
    }

    /** Tapping the avatar on an event post opens the poster's attendee page. */
    @Test
    public void avatarOnAnEventPostOpensThePostersAttendeePage() throws Exception
    {
        EventGuideFixture.signIn("exhibitor");
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        // The attendee directory syncs after sign-in. The wait makes sure attendee HD1 is stored
        // before the avatar is tapped.
        AppHost.waitFor("the attendee directory", () -> SyncObject.findFirstByOid(Attendee.class, "HD1") != null, 20000);
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        View mara = EventGuideFixture.find(guide.getWindow().getDecorView(), "See you at the Dock Room at 10!");
        ((View) mara.getParent()).findViewById(R.id.cc_social_feed_attendee_thumbnail).performClick();
        AppHost.settle();
        Intent attendee = shadowOf(guide).getNextStartedActivity();
        assertNotNull(attendee);
        // The avatar must start a detail intent for table attendees and oid HD1.
        assertEquals("detail", attendee.getData().getHost());
        assertEquals("attendees", attendee.getStringExtra("tableName"));
        assertEquals("HD1", attendee.getStringExtra("oid"));
    }

    private static SocialSharingDialog openTextPost(GuideActivity guide)
    {
        // Clicks the menu's add action, then the first choice in the grid dialog the feed fragment
        // shows under tag alertDialog. The sharing dialog this opens is then looked up by tag in
        // the activity's fragment manager.
        shadowOf(guide).clickMenuItem(R.id.action_add);
        AppHost.settle();
        Fragment feed = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        GridDialogFragment choice = (GridDialogFragment) feed.getChildFragmentManager().findFragmentByTag("alertDialog");
        GridView grid = find(choice.getDialog().getWindow().getDecorView());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppHost.settle();
        return (SocialSharingDialog) guide.getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
    }

    /** Scrolls the wall to its end; whether it then shows the text. */
    private static boolean shows(ListView wall, String text)
    {
        // A ListView creates views only for rows in view. Selecting the last index scrolls to the
        // end before the texts are read.
        wall.setSelection(wall.getCount() - 1);
        AppHost.settle();
        return AppHost.texts(wall).contains(text);
    }

    /**
     * Searches depth first from root, root included, and returns the first GridView found, or null
     * if there is none.
     */
    private static GridView find(View root)
    {
        if (root instanceof GridView)
            return (GridView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
            {
                GridView g = find(((android.view.ViewGroup) root).getChildAt(i));
                if (g != null)
                    return g;
            }
        return null;
    }

    private static boolean likedByMe(String id)
    {
        try
        {
            // includesYou reflects the user whose token feed sends. Any fetch or JSON failure
            // becomes an AssertionError, so callers need no throws clause.
            return item(id).getJSONObject("object").getJSONObject("likes").getBoolean("includesYou");
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** The feed item as the hub serves it (to the signed-in user). */
    static JSONObject item(String id) throws Exception
    {
        JSONArray items = feed();
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString("id").equals(id))
                return items.getJSONObject(i);
        // An id missing from the feed fails the test instead of returning null.
        throw new AssertionError("no feed item " + id);
    }

    /** The event's whole feed as the hub serves it (to the signed-in user). */
    static JSONArray feed() throws Exception
    {
        String token = User.getInstance().getAccessToken();
        // The token is appended only when a user is signed in; otherwise the feed is read with no
        // user.
        URL url = new URL(System.getProperty("bearing.hub.url") + "/hub.eventguide.example/client/v3/events/HUBEV01/feeds/all"
                + (token == null ? "" : "?access_token=" + token));
        try (InputStream in = url.openStream())
        {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
        }
    }
}

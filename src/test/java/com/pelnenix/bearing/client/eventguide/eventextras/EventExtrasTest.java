/*
 * Opens the guide of event HUBEV01 and checks its side navigation, tablet home, search, Twitter
 * row and badge. rows builds every drawer row through the adapter to collect their texts, and
 * search types into the toolbar's search view. The tablet test runs under a large landscape
 * configuration, where the home fragment differs. Sign-ins change which rows the drawer lists, so
 * rows is read again after each one.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.controller.SocialFeedFragment;
import com.pelnenix.bearing.client.eventguide.controller.TabletSplashFragment;
import com.pelnenix.bearing.client.eventguide.controller.TwitterWebViewFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side navigation lists the event's launch items and the user's extras, then the
 * user's settings (after a sign-in, the launch items of the user's group); on a tablet the guide's home shows the event's launch buttons and searches
 * the event.
 */
public class EventExtrasTest extends AppTest
{
    /**
     * The seven launch items in the order the tablet home shows them; the phone drawer must
     * contain them all.
     */
    private static final List<String> LAUNCH_ITEMS = Arrays.asList("Schedule", "My Schedule", "Speakers", "Map", "Notifications", "Social Wall", "Find Releases");

    @Test
    public void sideNavigationListsLaunchItemsExtrasAndSettings() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        guide.openDrawer();
        AppHost.settle();
        List<String> rows = rows(guide);
        // The first eight rows come in this fixed order. Lead Scanning stays absent while signed
        // out.
        assertEquals(Arrays.asList("Harbor Summit", "My Items", "My Schedule", "My Messages", "My Contacts", "My Notes", "Twitter", "Event Guide"), rows.subList(0, 8));
        assertTrue(rows.containsAll(LAUNCH_ITEMS));
        assertFalse(rows.contains("Lead Scanning"));

        // Once Settings is tapped, the drawer must end with Sign In, Settings and Back to All
        // Events.
        EventGuideFixture.tapSideNavigation(guide, "Settings");
        rows = rows(guide);
        assertEquals(Arrays.asList("Sign In", "Settings", "Back to All Events"), rows.subList(rows.size() - 3, rows.size()));

        assertFalse(rows.contains("Staff Desk"));
        // Signing in as exhibitor adds Lead Scanning and the account rows checked below.
        EventGuideFixture.signIn("exhibitor");
        rows = rows(guide);
        assertTrue(rows.contains("Lead Scanning"));
        // the user's group, synced at sign-in, keeps its launch item; another group's stays hidden
        assertTrue(rows.contains("Staff Desk"));
        assertFalse(rows.contains("Press Room"));
        assertTrue(rows.containsAll(Arrays.asList("My Badge", "Sharing Settings", "Edit Profile Photo", "Sign Out", "Back to All Events")));
    }

    /**
     * The qualifiers give a smallest width of 800dp at 1280 by 800 in landscape. Under them the
     * home must be TabletSplashFragment, with a launch area listing the launch items in order.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeShowsLaunchButtonsAndSearchesTheEvent() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        Fragment home = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(home instanceof TabletSplashFragment);
        assertEquals(LAUNCH_ITEMS, AppHost.texts(home.getView().findViewById(R.id.launch_area)));

        guide.openDrawer();
        AppHost.settle();
        // The drawer's list is the first child of left_drawer.
        ListView drawer = (ListView) ((ViewGroup) guide.findViewById(R.id.left_drawer)).getChildAt(0);
        List<String> keys = new ArrayList<>();
        // Only laid-out children are visited, and icons without a key are skipped. That must leave
        // one key per launch item, in the same order, seven in all.
        for (int i = 0; i < drawer.getChildCount(); i++)
        {
            View icon = drawer.getChildAt(i).findViewById(R.id.list_item_async_image);
            if (icon instanceof LaunchIconImageView && ((LaunchIconImageView) icon).getKey() != null)
            {
                keys.add(((LaunchIconImageView) icon).getKey());
            }
        }
        assertEquals(Arrays.asList("schedule", "my_schedule", "speakers", "map", "notifications", "social", "search"), keys);

        // A search for zzz must swap the home for the search fragment showing "No results found.".
        // After going back, a search for release must find the two release sessions.
        search(guide, "zzz");
        Fragment results = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(results instanceof FullTextSearchFragment);
        assertTrue(AppHost.texts(results.getView()).contains("No results found."));
        guide.onBackPressed();
        AppHost.settle();
        search(guide, "release");
        results = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertEquals(Arrays.asList("Release Q&A", "Shipping Small Releases"), AppHost.texts(((FullTextSearchFragment) results).getListView()));

        guide.onBackPressed();
        AppHost.settle();
        EventGuideFixture.tapLaunchButton(guide, "Social Wall");
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof SocialFeedFragment);
    }

    /**
     * A launch item linking to the event's search shows its results; every guide screen a
     * link (e.g. a notification's) may name has an activity that takes it.
     */
    @Test
    public void searchLaunchItemShowsTheResultsAndLinkedScreensHaveAnActivity() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.tapLaunchButton(guide, "Find Releases");
        // The Find Releases launch item starts a CustomListActivity holding the search fragment;
        // its two results must arrive within 10 seconds.
        CustomListActivity search = AppHost.launchNext(guide);
        ListView results = ((FullTextSearchFragment) search.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        AppHost.waitFor("the results", () -> AppHost.texts(results).size() == 2, 10000);
        assertEquals(Arrays.asList("Release Q&A", "Shipping Small Releases"), AppHost.texts(results));

        for (String host : Arrays.asList("list", "listWithSearch", "notifications", "sessionDetail", "personDetail", "map", "mapToMappable",
                "eventCompass", "myBadge", "twitter", "leadScanner", "authentication"))
        {
            assertNotNull(host, new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, "nx://" + host).resolveActivity(guide.getPackageManager()));
        }
    }

    /** The Twitter row shows the public Twitter search for the event's query setting. */
    @Test
    public void twitterRowShowsTheEventsTwitterSearch() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.tapSideNavigation(guide, "Twitter");
        Fragment twitter = guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(twitter instanceof TwitterWebViewFragment);
        // The expected URL percent-encodes the event's query setting inside a Twitter search link.
        assertEquals("https://twitter.com/search?q=%23harborsummit%20OR%20%40harborsummit", shadowOf((WebView) twitter.getView()).getLastLoadedUrl());
    }

    /** My Badge shows the signed-in user's name, organization and the code lead scanning reads, also as a QR code. */
    @Test
    public void myBadgeShowsTheUsersBadgeWithAQrCode() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.tapSideNavigation(guide, "Settings");
        EventGuideFixture.signIn("exhibitor");
        EventGuideFixture.tapSideNavigation(guide, "My Badge");
        // The badge is found as the first MyBadgeDialogFragment among the activity's fragments.
        DialogFragment badge = (DialogFragment) guide.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyBadgeDialogFragment).findFirst().get();
        View view = badge.getDialog().getWindow().getDecorView();
        // The code the badge must show is the user's attendee oid for the selected event.
        String code = User.getInstance().getAttendeeOidForSelectedEvent();
        assertEquals(Arrays.asList("exhibitor", "Northwind", code), AppHost.texts(view));

        // Reads every pixel of the QR bitmap and decodes it with ZXing. The text must equal the
        // code, and the my_badge_cache setting must hold the code too.
        Bitmap qr = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.my_badge_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertTrue(AppSetting.settingValueForName("my_badge_cache").contains(code));
    }

    private static List<String> rows(GuideActivity guide)
    {
        AppHost.settle();
        ListView list = (ListView) ((ViewGroup) guide.findViewById(R.id.left_drawer)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        // Builds each row through the adapter with no recycled view, so rows beyond the visible
        // part are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            texts.addAll(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        return texts;
    }

    /** Types the text into the action bar's search and submits it. */
    private static void search(GuideActivity guide, String text)
    {
        Toolbar toolbar = (Toolbar) guide.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setQuery(text, false);
        // Only this second call submits the query; the first one only sets the text.
        searchView.setQuery(text, true);
        AppHost.settle();
    }
}

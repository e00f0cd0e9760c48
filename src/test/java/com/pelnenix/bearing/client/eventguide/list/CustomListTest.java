/*
 * Tests the screens that show a table or a list template as rows. Custom-list and multilevel-list
 * links are opened with a view intent, and the rows they show are compared in order. Rows are
 * clicked to check which activity or detail page each one opens. Each test opens the guide of the
 * same bundled event first, so its tables and list templates are loaded. Some tests save their own
 * tags and templates before opening a list that reads them.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom and multilevel lists: the event's list templates query its entries through
 * their JavaScript; custom lists list a table's entries.
 */
public class CustomListTest extends AppTest
{
    /**
     * Polls the list for up to 15 seconds until a row with the given text shows. It then reads all
     * row texts again, so the result holds every row loaded by that time, not only the first.
     */
    private static List<String> shownTexts(Activity list, String first)
    {
        AppHost.waitFor("the list to show " + first, () -> AppHost.texts(list.findViewById(android.R.id.list)).contains(first), 15000);
        return AppHost.texts(list.findViewById(android.R.id.list));
    }

    /**
     * The intent is limited to the app's own package, so the app's own activity handles the link.
     * The launched activity is returned as a CustomListActivity, and the test fails if something
     * else opens.
     */
    private static CustomListActivity open(String nxUrl)
    {
        return AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(nxUrl)).setPackage(AppHost.app().getPackageName()));
    }

    @Test
    public void speakersLaunchButtonAndCustomListLinkShowTheEventsEntries()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        EventGuideFixture.tapLaunchButton(guide, "Speakers");
        // Tapping the launch button only starts an intent on the guide; launchNext starts that
        // activity so the test can inspect it.
        CustomListActivity speakers = AppHost.launchNext(guide);

        List<String> texts = shownTexts(speakers, "Mara Lind");
        // Single-letter rows sit between the names, "B" before Tom Berg and "L" before Mara Lind.
        // Each name row is followed by its second line of text.
        assertEquals(List.of("B", "Tom Berg", "Network Engineer", "L", "Mara Lind", "Release Lead"), texts);
        assertEquals("Speakers", speakers.getTitle().toString());

        // A customList link needs only a table name. The title comes from the percent-decoded
        // title parameter.
        CustomListActivity sessions = open("nxappzkdgybubuf://customList?tableName=activities&title=All%20Sessions");
        texts = shownTexts(sessions, "Release Q&A");
        assertEquals(List.of("Release Q&A", "Running the Venue Network", "Shipping Small Releases", "Welcome to Harbor Summit"), texts);
        assertEquals("All Sessions", sessions.getTitle().toString());
    }

    @Test
    public void aRowOpensTheNextLevelWithItsBindVariablesAndAnEntryItsDetailPage()
    {
        AppHost.openGuide("HUBEV01");
        CustomListActivity tracks = open("nxappzkdgybubuf://multilevelList?listName=Tracks");
        // The Tracks template shows its rows in name order.
        assertEquals(List.of("Operations", "Product"), shownTexts(tracks, "Product"));

        ListView list = (ListView) tracks.findViewById(android.R.id.list);
        // Position 1 is the second row, "Product", whose values become the bind variables of the
        // next level.
        list.performItemClick(list.getChildAt(1), 1, 1);
        CustomListActivity sessions = AppHost.launchNext(tracks);
        // only the track's sessions, without its subsession (whereNull), under their day
        assertEquals(List.of("2031-09-08", "Welcome to Harbor Summit", "09:00 Product", "Shipping Small Releases", "10:00 Product"),
                shownTexts(sessions, "Shipping Small Releases"));

        ListView sessionList = (ListView) sessions.findViewById(android.R.id.list);
        sessionList.performItemClick(sessionList.getChildAt(1), 1, 1);
        // A row on the last level starts the detail page instead of another list. The extras name
        // the table and the oid of the clicked session.
        Intent detail = shadowOf(sessions).getNextStartedActivity();
        assertEquals("detail", detail.getData().getHost());
        assertEquals("activities", detail.getStringExtra("tableName"));
        assertEquals("HA1", detail.getStringExtra("oid"));
    }

    @Test
    public void longListsLoadPageByPageAndQuotesInValuesStayValues()
    {
        AppHost.openGuide("HUBEV01");
        // Thirty tags are more than one page, so the list must fetch a second page.
        for (int i = 1; i <= 30; i++)
        {
            Tag tag = new Tag();
            tag.setOid("T" + i);
            tag.setValue("name", String.format("tag %02d", i));
            tag.save();
        }
        // The pattern is upper case while the names are lower case, yet the test expects every tag
        // to match.
        template("AllTags", "return queryCursor({}, \"tags\", {whereLike: {name: \"TAG%\"}, orderBy: [\"name\"]},"
                + " function(row, item) { item.title = row.name; });");
        CustomListActivity tags = open("nxappzkdgybubuf://multilevelList?listName=AllTags");
        ListView list = (ListView) tags.findViewById(android.R.id.list);
        shownTexts(tags, "tag 01");
        // The first page holds 25 of the 30 tags.
        assertEquals(25, list.getCount());
        // Selecting the last loaded row makes the list fetch the next page, which brings the count
        // to 30.
        list.setSelection(24);
        AppHost.waitFor("the second page", () -> list.getCount() == 30, 15000);
        // The adapter item prints as JSON text. The regular expression takes its "title" value, so
        // item 29 must be "tag 30" in name order.
        assertEquals("tag 30", list.getAdapter().getItem(29).toString().replaceAll(".*\"title\":\"([^\"]*)\".*", "$1"));

        Tag quoted = new Tag();
        quoted.setOid("TQ");
        quoted.setValue("name", "Bob's Picks");
        quoted.save();
        // The apostrophe in the query value must come back as part of the value. Only the one tag
        // with that exact name is expected.
        template("Quoted", "return queryCursor({}, \"tags\", {whereEqualsAlpha: {name: \"Bob's Picks\"}}, function(row, item) { item.title = row.name; });");
        assertEquals(List.of("Bob's Picks"), shownTexts(open("nxappzkdgybubuf://multilevelList?listName=Quoted"), "Bob's Picks"));
    }

    @Test
    public void listsThatCannotBeMadeSayNoDataAndARoomListsWhatIsThere()
    {
        AppHost.openGuide("HUBEV01");
        // The three links are an unknown template, an unknown table and a customList link with no
        // table name at all. Each one must show only "No data." in the container.
        for (String link : new String[]{"multilevelList?listName=NoSuchList", "customList?tableName=no_such_table", "customList"})
        {
            CustomListActivity list = open("nxappzkdgybubuf://" + link);
            // There is no row text to wait for, so the test settles the looper and then reads the
            // container.
            AppHost.settle();
            assertEquals(link, List.of("No data."), AppHost.texts(list.findViewById(com.pelnenix.appzKdGybuBUF.R.id.container)));
        }
        // A location lists what is there grouped by table, each under its heading. Sessions show
        // their start time; the title is the room's name.
        CustomListActivity room = open("nxappzkdgybubuf://itemsAtLocation?oid=HL2");
        assertEquals(List.of("Sessions", "Shipping Small Releases", "2031-09-08 10:00", "Release Q&A", "2031-09-08 11:00", "Organizations", "Northwind"),
                shownTexts(room, "Northwind"));
        assertEquals("Dock Room", room.getTitle().toString());
    }

    /** A table without a name column lists its entries by oid. */
    @Test
    public void tableWithoutANameColumnListsItsEntriesByOid()
    {
        AppHost.openGuide("HUBEV01");
        CustomListActivity presenters = open("nxappzkdgybubuf://customList?tableName=presenters");
        assertEquals(List.of("HS1", "HS2", "HS3"), shownTexts(presenters, "HS1"));
    }

    /**
     * The oid and the name are both set to the given name, so a multilevelList link can find the
     * template by listName.
     */
    private static void template(String name, String javascript)
    {
        ListTemplate template = new ListTemplate();
        template.setOid(name);
        template.setValue("name", name);
        template.setValue("javascript_template", javascript);
        template.save();
    }
}

/*
 * Checks a person's detail page, reached through the guide's detail link. openDetail resolves that
 * link and returns the DetailActivity the guide launched, and DetailPageTest uses it too.
 * shownRows measures and lays out the page's RecyclerView again on each poll until an expected
 * text shows up, then returns every text it shows. The test asserts the title, the contact rows
 * and which social buttons are visible.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A person's page, opened by the guide's detail link, shows the person with contact rows
 * and social links.
 */
public class PersonDetailTest extends AppTest
{
    static DetailActivity openDetail(GuideActivity guide, String table, String oid)
    {
        // The table and oid are joined into the query string without encoding.
        DrawerNavigationHelper.open("nx://detail?tableName=" + table + "&oid=" + oid, guide, null);
        AppHost.settle();
        return AppHost.launchNext(guide);
    }

    static List<String> shownRows(final RecyclerView list, final String expected)
    {
        // Each poll repeats the measure and layout at 1080 by 6000 pixels, so rows bound after the
        // first pass are built before the texts are checked.
        AppHost.waitFor(expected, () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 6000);
            return AppHost.texts(list).contains(expected);
        }, 15000);
        return AppHost.texts(list);
    }

    @Test
    public void personPageShowsContactRowsAndSocialLinks()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        DetailActivity detail = openDetail(guide, "people", "HP1");
        AppHost.waitFor("the person page", () -> detail.findViewById(R.id.view_detail_main_recyclerview) != null
                && detail.findViewById(R.id.view_detail_main_recyclerview).getVisibility() == View.VISIBLE, 15000);
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.view_detail_main_recyclerview);
        // The wait ends once the person's phone row is shown, and the other rows are then checked
        // against that same list of texts.
        List<String> rows = shownRows(list, "+49 40 555 0101");
        System.out.println(rows);
        assertEquals("Mara Lind", detail.getTitle().toString());
        assertTrue(rows.containsAll(java.util.Arrays.asList("Mara Lind", "Release Lead", "Northwind", "mara@example.com", "https://example.com/mara")));
        // The LinkedIn and Twitter buttons are visible for this person, but Facebook's is hidden.
        assertEquals(View.VISIBLE, list.findViewById(R.id.detail_linkedin_button).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.detail_twitter_button).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.detail_facebook_button).getVisibility());
    }
}

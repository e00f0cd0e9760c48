/*
 * Checks InvitationListModel against attendees saved in the local store of an opened guide. The
 * test sets header replacements, exclusions and a query on the model, calls loadWithMore, then
 * reads the rows back through names, where bracketed strings are section headers and plain strings
 * are attendee records.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the invitee search list (a paged, sectioned CursorModel): sections by initial with
 * the screen's header replacements, exclusions, the query and paging.
 */
public class InvitationListModelTest extends AppTest
{
    /**
     * Saves one attendee whose ident is built from its oid; the first name, last name and
     * organization are what the query and the sections depend on.
     */
    private static void attendee(String oid, String first, String last, String organization)
    {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.setValue("ident", oid + "@example.com");
        attendee.setValue("first_name", first);
        attendee.setValue("last_name", last);
        attendee.setValue("organization_name", organization);
        attendee.save();
    }

    private static List<String> names(InvitationListModel model)
    {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < model.getCount(); i++)
        {
            Object row = model.getItem(i);
            // Items are JSONObject records, shown by ordered_display_name, or header values, put
            // in brackets so the two kinds can be told apart.
            rows.add(row instanceof JSONObject ? ((JSONObject) row).optString("ordered_display_name") : "[" + row + "]");
        }
        return rows;
    }

    @Test
    public void sectionsExclusionsQueryAndPaging()
    {
        AppHost.openGuide("EVBUNDLE01");
        attendee("T1", "Ann", "Able", "Acme");
        attendee("T2", "Bo", "", "Acme");
        attendee("T3", "Cy", "9th", "Other Co");
        attendee("T4", "Di", "Best", "Beacon");
        for (int i = 0; i < 30; i++)
        {
            attendee("P" + i, "Pat" + i, "Zed", "Paging Inc");
        }

        InvitationListModel model = new InvitationListModel();
        // An empty initial becomes "Other", and any initial outside the A-z range becomes "#", as
        // the 9th case shows.
        model.replaceHeader("", "Other");
        model.replaceHeader("[^A-z].*", "#");
        model.setExclusions(Arrays.asList("T4"));
        model.setQuery("Acme");
        model.loadWithMore(false);
        // "Bo" has no last name: section "Other"; T4 excluded; T3 does not match
        assertEquals(Arrays.asList("[Other]", "Bo", "[A]", "Able, Ann"), names(model));
        assertFalse(model.hasMore());

        model.setQuery("9th");
        model.loadWithMore(false);
        assertEquals(Arrays.asList("[#]", "9th, Cy"), names(model));

        model.setQuery("Paging");
        model.loadWithMore(false);
        // 26 rows are 25 records of the 30 matches plus one "[Z]" header, so a page holds 25
        // records; the second load adds the other 5, giving 31 rows, 30 of them data.
        assertEquals(26, model.getCount());
        assertTrue(model.hasMore());
        model.loadWithMore(true);
        assertEquals(31, model.getCount());
        assertEquals("[Z]", names(model).get(0));
        assertFalse(model.hasMore());
        assertEquals(30, model.getData().size());
    }
}

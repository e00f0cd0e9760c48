package com.pelnenix.bearing.client.eventguide.detail;

import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The generic detail page: a row of another table shows its name and details with a note button;
 * a signed-out user's note goes to the sign-in question, not the editor; a link to a row that is
 * not on the device says so.
 */
public class DetailPageTest extends AppTest
{
    @Test
    public void organizationPageAndItsRules()
    {
        GuideActivity guide = AppHost.openGuide("EVBUNDLE01");
        DetailActivity page = PersonDetailTest.openDetail(guide, "organizations", "OR1");
        AppHost.waitFor("the organization page", () -> page.findViewById(R.id.detail_progress).getVisibility() == View.GONE, 15000);
        List<String> texts = AppHost.texts(page.findViewById(android.R.id.content));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Acme Labs", "Gold sponsor.")));
        assertEquals("Acme Labs", page.getTitle().toString());
        assertEquals(View.GONE, page.findViewById(R.id.detail_send_message_button).getVisibility());

        page.findViewById(R.id.detail_note_button).performClick();
        AppHost.settle();
        Fragment detail = page.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNull(detail.getFragmentManager().findFragmentByTag("detail_edit_notes"));
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("access_dialog") instanceof AccessDialog);

        DetailActivity missing = PersonDetailTest.openDetail(guide, "attendees", "NOBODY");
        AppHost.waitFor("the missing row", () -> missing.findViewById(R.id.detail_progress).getVisibility() == View.GONE, 15000);
        assertTrue(AppHost.texts(missing.findViewById(R.id.detail_title)).contains(missing.getString(com.pelnenix.bearing.R.string.detail_item_not_found)));
    }
}

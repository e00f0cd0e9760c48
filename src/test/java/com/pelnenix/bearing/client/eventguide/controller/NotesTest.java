/*
 * Tests notes end to end: one written from a person's detail page, notes shown and edited in My
 * Notes, and the My Notes export. Notes are saved as CompassItem rows of type note, bound to a row
 * through a table name and a record oid, and looked up again through NoteFactory. rows forces a
 * fixed-size measure and layout so that a list in a test window has built its children before its
 * texts are read. hubNotes fetches the hub's notes list over HTTP, so a test can wait for a saved
 * note to appear on the hub and for a deleted one to leave it.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A note written on a person's page is saved, listed under My Notes and deleted there.
 */
public class NotesTest extends AppTest
{
    static List<String> rows(View list)
    {
        // The exact 1080 by 4000 pixel size gives the list room to lay out every row the tests
        // look for; rows that fall below that height would not be built.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return AppHost.texts(list);
    }

    static String hubNotes()
    {
        // The call blocks until the response arrives and returns the raw body, so callers can only
        // test whether the body contains some text.
        return CompassHttpClient.getInstance().synchronousGet(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL)
                .appendAccessToken().toString()).getResult().getContent();
    }

    @Test
    public void noteOnAPersonIsSavedListedAndDeleted() throws Exception
    {
        // The first test signs in before opening the guide, and checks that the note reaches the
        // hub.
        AppHost.signIn("noter@example.com");
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // The guide's detail link opens the page for the person with oid HP2.
        DrawerNavigationHelper.open("nx://detail?tableName=people&oid=HP2", guide, null);
        AppHost.settle();
        DetailActivity detail = AppHost.launchNext(guide);
        AppHost.waitFor("the person page", () -> detail.findViewById(R.id.view_person_detail_buttonbar_note) != null, 15000);
        // The page's list is laid out at the fixed size before the note button is clicked.
        rows(detail.findViewById(R.id.view_detail_main_recyclerview));
        detail.findViewById(R.id.view_person_detail_buttonbar_note).performClick();
        AppHost.settle();

        // On the person page, the note editor is a child of the container fragment and is found
        // under the tag "detail_edit_notes".
        DialogFragment editor = (DialogFragment) detail.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("detail_edit_notes");
        View dialog = editor.getDialog().getWindow().getDecorView();
        // saving without text is refused
        dialog.findViewById(R.id.edit_notes_save).performClick();
        // The refused save leaves the editor open and stores no note for the person.
        assertTrue(editor.isAdded());
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("people", "HP2"));

        ((EditText) dialog.findViewById(R.id.edit_notes_text)).setText("Ask about the venue network");
        dialog.findViewById(R.id.edit_notes_save).performClick();
        AppHost.settle();
        // A save with text stores the note locally right away, but reaching the hub can take a
        // while, so that check waits for it.
        assertEquals("Ask about the venue network", CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("people", "HP2").getMessage());
        AppHost.waitFor("the note on the hub", () -> hubNotes().contains("Ask about the venue network"), 15000);

        // My Notes opens through a view intent limited to this app's package, which carries the
        // guide's active event.
        CustomListActivity notes = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nxappzkdgybubuf://notes"))
                .setPackage(AppHost.app().getPackageName()).putExtra("com.pelnenix.activeEvent", guide.getActiveEvent()));
        MyNotesListFragment list = (MyNotesListFragment) notes.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView listView = list.getListView();
        AppHost.waitFor("the note in My Notes", () -> rows(listView).contains("Ask about the venue network"), 15000);
        assertTrue(rows(listView).contains("Tom Berg"));

        // A long press on the first row's text starts the list's action mode, and its delete item
        // is run through the MenuBuilder.
        listView.getChildAt(0).findViewById(R.id.cc_my_notes_text).performLongClick();
        AppHost.settle();
        MenuBuilder menu = (MenuBuilder) list.mActionMode.getMenu();
        menu.performItemAction(menu.findItem(R.id.action_delete), 0);
        AppHost.settle();
        // Deleting removes the local note and its row at once, and the hub copy is removed later.
        assertNull(CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid("people", "HP2"));
        assertTrue(rows(listView).toString(), !rows(listView).contains("Ask about the venue network"));
        AppHost.waitFor("the note gone from the hub", () -> !hubNotes().contains("Ask about the venue network"), 15000);
    }

    /** A tapped note in My Notes shows its text and its item, and is edited there. */
    @Test
    public void tappedNoteShowsItsTextAndItemAndIsEditedThere() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // The notes are saved straight into the local store, one on a person and one on a session,
        // with no sign-in and no hub sync.
        for (String[] note : new String[][]{{"people", "HP1", "Ask Mara about the release"}, {"activities", "HA2", "Bring the slides"}})
        {
            CompassItem item = new CompassItem();
            item.setOid("N-" + note[1]);
            item.setValue("item_type", "note");
            item.setValue("entity_table_name", note[0]);
            item.setValue("entity_record_oid", note[1]);
            item.setValue("message", note[2]);
            // Each note is saved with the current time as its update time.
            item.saveWithUpdatedAt(new java.util.Date());
        }
        CustomListActivity notes = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nxappzkdgybubuf://notes"))
                .setPackage(AppHost.app().getPackageName()).putExtra("com.pelnenix.activeEvent", guide.getActiveEvent()));
        ListView listView = ((MyNotesListFragment) notes.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        AppHost.waitFor("the notes in My Notes", () -> rows(listView).contains("Bring the slides"), 15000);
        // A tap on a note opens a second CustomListActivity that shows the item's title, the note
        // text and an Edit button.
        EventGuideFixture.find(listView, "Bring the slides").performClick();
        CustomListActivity detail = AppHost.launchNext(notes);
        assertEquals(Arrays.asList("Shipping Small Releases", "Bring the slides", "Edit"), AppHost.texts(detail.findViewById(R.id.container)));

        EventGuideFixture.find(detail.findViewById(R.id.container), "Edit").performClick();
        AppHost.settle();
        // Here the editor sits in the activity's own fragment manager, unlike on the person page,
        // where it is a child of the container fragment.
        DialogFragment editor = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("detail_edit_notes");
        View dialog = editor.getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_notes_text)).setText("Bring the slides and the demo");
        dialog.findViewById(R.id.edit_notes_save).performClick();
        AppHost.settle();
        // After a save, the detail screen shows the new text in place of the old one.
        assertEquals(Arrays.asList("Shipping Small Releases", "Bring the slides and the demo", "Edit"), AppHost.texts(detail.findViewById(R.id.container)));
    }

    /** Exporting My Notes mails each note's text as it was typed. */
    @Test
    public void exportedNoteKeepsItsTextAsTyped() throws Exception
    {
        AppHost.signIn("noter@example.com");
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        CompassItem item = new CompassItem();
        item.setOid("N-HA2");
        item.setValue("item_type", "note");
        item.setValue("entity_table_name", "activities");
        item.setValue("entity_record_oid", "HA2");
        // The ampersand and angle brackets test that the export keeps markup-like characters
        // instead of escaping them.
        item.setValue("message", "Q&A <draft>");
        item.saveWithUpdatedAt(new java.util.Date());
        CustomListActivity notes = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nxappzkdgybubuf://notes"))
                .setPackage(AppHost.app().getPackageName()).putExtra("com.pelnenix.activeEvent", guide.getActiveEvent()));
        ListView listView = ((MyNotesListFragment) notes.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        AppHost.waitFor("the note in My Notes", () -> rows(listView).contains("Q&A <draft>"), 15000);

        shadowOf(notes).clickMenuItem(R.id.action_export);
        // The export starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(notes).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Q&A <draft>"));
    }
}

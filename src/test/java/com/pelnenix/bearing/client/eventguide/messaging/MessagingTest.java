/*
 * Tests sending a chat message from an attendee's page all the way to the chat server.
 * provideMessagingService makes bindService connect to a real MessagingService instance. The test
 * must call it before any screen binds. The test signs in, waits for the attendee directory to
 * sync, opens the attendee's detail page and taps its send button. It then types and sends in the
 * conversation, and finally reads the server's channels back through MessagingAPI.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From an attendee's page a signed-in attendee opens the conversation; a message typed
 * there goes through the chat server and is shown.
 */
public class MessagingTest extends AppTest
{
    /** Lets bindService(MessagingService) connect to a real service, as the system would. */
    static void provideMessagingService()
    {
        // The same intent is used to create the service and to register its binder with the shadow
        // application, so a bindService with an equal intent gets that binder.
        Intent intent = new Intent(AppHost.app(), MessagingService.class);
        MessagingService service = Robolectric.buildService(MessagingService.class, intent).create().get();
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(AppHost.app(), MessagingService.class), service.onBind(intent));
    }

    static List<String> rows(ListView list)
    {
        // In a test the ListView has no size, so it creates no row views. An exact 1080 by 4000
        // measure and layout makes it create rows that texts can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return AppHost.texts(list);
    }

    @Test
    public void messageIsSentThroughTheChatServerAndShown() throws Exception
    {
        provideMessagingService();
        AppHost.signIn("exhibitor");
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        // The detail page can only offer messaging once attendee HD1 has synced, so the test waits
        // up to 20 seconds.
        AppHost.waitFor("the attendee directory", () -> SyncObject.findFirstByOid(Attendee.class, "HD1") != null, 20000);

        DrawerNavigationHelper.open("nx://detail?tableName=attendees&oid=HD1", guide, null);
        AppHost.settle();
        DetailActivity detail = AppHost.launchNext(guide);
        // The send button is created or shown only after the page has loaded, so the test waits
        // until it exists and is visible.
        AppHost.waitFor("the send button", () -> detail.findViewById(R.id.detail_send_message_button) != null
                && detail.findViewById(R.id.detail_send_message_button).getVisibility() == View.VISIBLE, 15000);
        detail.findViewById(R.id.detail_send_message_button).performClick();
        // The conversation may start later than the click, so the test polls for the next started
        // activity before launching it.
        AppHost.waitFor("the conversation to open", () -> shadowOf(detail).peekNextStartedActivity() != null, 15000);
        Activity conversation = AppHost.launchNext(detail);
        // The conversation's title is the other attendee's name.
        assertEquals("Mara Lind", conversation.getTitle().toString());

        ListView list = (ListView) conversation.findViewById(android.R.id.list);
        EditText text = (EditText) conversation.findViewById(R.id.message_content);
        // an empty message is not sent
        conversation.findViewById(R.id.send_button).performClick();
        AppHost.settle();
        assertTrue(rows(list).isEmpty());

        text.setText("See you at the booth?");
        conversation.findViewById(R.id.send_button).performClick();
        AppHost.waitFor("the message in the conversation", () -> rows(list).contains("See you at the booth?"), 15000);
        // A sent message clears the input field.
        assertEquals("", text.getText().toString());
        // the chat server has it, from the user's attendee
        org.json.JSONArray channels = new MessagingAPI().channels();
        String kept = "";
        // The messages of every channel are joined into one string, so the check does not depend
        // on which channel holds the conversation. The string also serves as the assertion's
        // failure message.
        for (int i = 0; i < channels.length(); i++)
        {
            kept += channels.getJSONObject(i).getJSONArray("messages").toString();
        }
        assertTrue(kept, kept.contains("See you at the booth?") && kept.contains(User.getInstance().getAttendeeOidForSelectedEvent()));
    }
}

/*
 * Tests MessagingService directly, without binding it. A main-looper Handler stands in for a
 * screen and records every message the service sends back. The test relies on the order of those
 * answers: not ready, then started after sign-in, then a history failure. sendMessage is only
 * checked for refusing a message from another user or for another event.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.model.User;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The chat service's rules: a screen registered while signed out waits until the user signs in;
 * a message for another user or event is refused; a channel the server does not know gives a
 * failed history naming the channel.
 */
public class MessagingServiceTest extends AppTest
{
    @Test
    public void serviceWaitsForSignInAndRefusesWhatItCannotDo() throws Exception
    {
        // The service is only created, so the test calls its methods directly instead of binding
        // to it.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        final List<Message> answers = new ArrayList<Message>();
        Handler screen = new Handler(Looper.getMainLooper(), msg ->
        {
            // The Looper recycles a Message after handling it, so a copy is kept for the later
            // checks.
            answers.add(Message.obtain(msg));
            return true;
        });

        service.registerClient("some-channel", screen);
        AppHost.settle();
        // Signed out, the service answers the registration at once with not-ready.
        assertEquals(MessagingService.MSG_NOT_READY, answers.get(0).what);

        AppHost.signIn("exhibitor");
        AppHost.openGuide("HUBEV01");
        // Signing in and opening the event lets the waiting registration start. The second answer
        // is that start.
        AppHost.waitFor("the start", () -> answers.size() > 1, 10000);
        assertEquals(MessagingService.MSG_STARTED, answers.get(1).what);

        String user = User.getInstance().getOid();
        // The sender is the signed-in user, but the event is not the open one, so the message is
        // refused.
        assertFalse(service.sendMessage("some-channel", "hi", user, "HD1", "OTHER-EVENT"));
        // Here the event is right but the sender is someone else, so it is refused as well.
        assertFalse(service.sendMessage("some-channel", "hi", "someone-else", "HD1", "HUBEV01"));

        MessagingService.FilterMessage filter = new MessagingService.FilterMessage();
        filter.channel = "unknown-channel";
        // A history request for a channel the server does not know comes back as a failure. The
        // failure carries the channel name as its obj.
        service.requestHistory(filter, screen);
        AppHost.waitFor("the history answer", () -> answers.size() > 2, 10000);
        assertEquals(MessagingService.MSG_HISTORY_FAILED, answers.get(2).what);
        assertEquals("unknown-channel", answers.get(2).obj);
    }
}

/*
 * All shared state lives in maps and sets guarded by the service's own monitor: handlers per
 * channel, handlers parked while signed out, channels that receive, message oids already seen per
 * channel, unread counts, and the channel currently open. A single scheduled worker thread runs
 * the polls, history fetches and sends in the order they are submitted. Polled and sent messages
 * both pass through deliver, which uses the seen oids so each message is handed out at most once
 * per channel. A history fetch marks its messages as seen, so later polls deliver only newer ones.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the chat server for the conversation screens bound to it (MessagingServiceConnection):
 * registers them per channel, fetches histories, sends messages and, for the channels that receive,
 * checks the server for new messages every POLL_SECONDS. Answers go to each screen's handler as
 * android.os.Message: what = MSG_*, obj = a Message, a HistoryMessage or the channel. Chat works
 * only while the user is signed in; screens registered before get MSG_NOT_READY, then MSG_STARTED.
 * New messages of a channel no screen has open are counted as pending (local broadcast
 * "com.pelnenix.messagingChange" when the counts change).
 */
public class MessagingService extends Service
{
    private static final String TAG = MessagingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
    /**
     * Used both as the first delay and as the gap between polls; with a fixed delay the next poll
     * starts ten seconds after the previous one ends, so a slow server stretches the interval.
     */
    private static final long POLL_SECONDS = 10;

    /**
     * The "what" codes of the replies; the screens' handlers must switch on these values.
     */
    static final int MSG_REGISTERED = 1;
    static final int MSG_NOT_READY = 2;
    static final int MSG_STARTED = 3;
    static final int MSG_HISTORY = 4;
    static final int MSG_HISTORY_FAILED = 5;
    static final int MSG_RECEIVED = 6;

    /**
     * Which part of a channel's history to fetch: filterType 0 = all of it, n > 0 = the last n
     * messages.
     */
    public static class FilterMessage
    {
        public String channel;
        /**
         * For example, with 35 messages on the server, filterType 20 yields the last 20 and any
         * value above 35 yields all of them.
         */
        public int filterType;
    }

    /**
     * A fetched history (obj of MSG_HISTORY).
     */
    public static class HistoryMessage
    {
        public MessageHistory history;
    }

    class LocalBinder extends Binder
    {
        MessagingService getService()
        {
            return MessagingService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Map<String, Set<Handler>> clients = new HashMap<String, Set<Handler>>();
    /**
     * Handlers registered while signed out are not added to clients. After MSG_STARTED they get
     * nothing until they call registerClient again.
     */
    private final Set<Handler> waiting = new HashSet<Handler>();
    private final Set<String> receiving = new HashSet<String>();
    /**
     * Oids of the messages per channel that were already handed out or seen in a fetched history.
     */
    private final Map<String, Set<String>> known = new HashMap<String, Set<String>>();
    /**
     * Unread count per channel; a missing key means zero.
     */
    private final Map<String, Integer> pending = new HashMap<String, Integer>();
    private String openChannel;
    private ScheduledExecutorService worker;
    private final BroadcastReceiver userReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AuthenticationHelper.isAuthenticated())
            {
                startWaitingClients();
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        // With a single thread, polls, fetches and sends never overlap, and their network calls
        // stay off the main thread.
        worker = Executors.newSingleThreadScheduledExecutor();
        worker.scheduleWithFixedDelay(this::poll, POLL_SECONDS, POLL_SECONDS, TimeUnit.SECONDS);
        // User changes matter here only for releasing the waiting handlers once someone is signed
        // in.
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, new IntentFilter("com.pelnenix.userChanged"));
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver);
        // shutdownNow drops tasks that have not started yet, so a send still queued at this point
        // never reaches the server.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    synchronized void registerClient(String channel, Handler client)
    {
        if (!AuthenticationHelper.isAuthenticated())
        {
            // The handler is parked and not added to the channel.
            waiting.add(client);
            client.obtainMessage(MSG_NOT_READY).sendToTarget();
            return;
        }
        Set<Handler> handlers = clients.get(channel);
        if (handlers == null)
        {
            handlers = new HashSet<Handler>();
            clients.put(channel, handlers);
        }
        handlers.add(client);
        // obj carries the channel so that a handler serving several channels can tell which
        // registration succeeded.
        client.obtainMessage(MSG_REGISTERED, channel).sendToTarget();
    }

    synchronized void unregisterClient(String channel, Handler client)
    {
        // Also removed from waiting, so a screen that leaves before sign-in never gets
        // MSG_STARTED.
        waiting.remove(client);
        Set<Handler> handlers = clients.get(channel);
        if (handlers != null)
        {
            handlers.remove(client);
        }
    }

    private synchronized void startWaitingClients()
    {
        for (Handler client : waiting)
        {
            client.obtainMessage(MSG_STARTED).sendToTarget();
        }
        waiting.clear();
    }

    void requestHistory(final FilterMessage filter, final Handler client)
    {
        worker.execute(() ->
        {
            // A null channel list and an unknown oid both end in MSG_HISTORY_FAILED.
            JSONObject channel = findChannel(new MessagingAPI().channels(), filter.channel);
            if (channel == null)
            {
                client.obtainMessage(MSG_HISTORY_FAILED, filter.channel).sendToTarget();
                return;
            }
            MessageHistory full = MessageHistory.fromChannel(channel);
            MessageHistory history = full;
            if (filter.filterType > 0)
            {
                MessageHistory last = new MessageHistory(history.getChannel());
                List<Message> messages = history.getMessages();
                // With 35 messages and filterType 20 this is subList(15, 35); Math.max keeps the
                // start at 0 when fewer messages exist.
                for (Message message : messages.subList(Math.max(0, messages.size() - filter.filterType), messages.size()))
                {
                    last.add(message);
                }
                history = last;
            }
            synchronized (MessagingService.this)
            {
                // Every oid of the full history is marked as known, not only the filtered part, so
                // the next poll does not hand older messages to the screens as new.
                for (Message message : full.getMessages())
                {
                    known(filter.channel).add(message.getOid());
                }
            }
            HistoryMessage answer = new HistoryMessage();
            answer.history = history;
            client.obtainMessage(MSG_HISTORY, answer).sendToTarget();
        });
    }

    /**
     * Sends the text to the channel for the signed-in user of the selected event; the message comes
     * back to the channel's screens once the server has it.
     *
     * @return false when it cannot be sent (no channel or text, another user or event, signed out)
     */
    boolean sendMessage(final String channel, final String text, String userOid, String partnerMessagingId, String eventOid)
    {
        // userOid and eventOid must match the current user and the selected event, so a screen
        // left over from another user or event cannot send. Returning true only means the send was
        // queued.
        if (channel == null || text == null || !AuthenticationHelper.isAuthenticated() || userOid == null
                || !userOid.equals(User.getInstance().getOid()) || eventOid == null || !eventOid.equals(Event.getSelectedEventOid()))
        {
            return false;
        }
        if (DEBUG) CCLogger.log(TAG, "sendMessage", channel + " -> " + partnerMessagingId);
        worker.execute(() ->
        {
            JSONObject sent = new MessagingAPI().send(channel, text);
            if (sent == null)
            {
                CCLogger.warn(TAG, "sendMessage", "not sent to " + channel);
                return;
            }
            // The server's copy goes through deliver like a polled message. It reaches the screens
            // only while the channel receives, and its oid becomes known, so polling does not
            // repeat it.
            deliver(channel, new Message(sent));
        });
        return true;
    }

    synchronized void startReceivingMessages(String channel)
    {
        receiving.add(channel);
    }

    synchronized void stopReceivingMessages(String channel)
    {
        receiving.remove(channel);
    }

    synchronized void directMessageOpen(String channel)
    {
        openChannel = channel;
    }

    synchronized void closeDirectMessage()
    {
        openChannel = null;
    }

    void resetPendingCountForChannel(String channel)
    {
        boolean changed;
        synchronized (this)
        {
            // The broadcast goes out only if a count existed, so resetting a channel with no
            // unread messages sends nothing.
            changed = pending.remove(channel) != null;
        }
        if (changed)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.messagingChange"));
        }
    }

    private void poll()
    {
        Set<String> channels;
        synchronized (this)
        {
            // The channels are copied under the lock, so the network calls below run without
            // holding the monitor and registrations are not blocked meanwhile.
            channels = new HashSet<String>(receiving);
        }
        if (channels.isEmpty() || !AuthenticationHelper.isAuthenticated())
        {
            return;
        }
        // One channel-list request per poll serves every receiving channel.
        JSONArray all = new MessagingAPI().channels();
        for (String oid : channels)
        {
            JSONObject channel = findChannel(all, oid);
            if (channel != null)
            {
                // Each poll passes the whole history along; deliver drops every message whose oid
                // is already known.
                for (Message message : MessageHistory.fromChannel(channel).getMessages())
                {
                    deliver(oid, message);
                }
            }
        }
    }

    /**
     * Hands a message the channel's screens have not had yet to them (when the channel receives),
     * counting it as pending unless its channel is open.
     */
    private void deliver(String channel, Message message)
    {
        boolean counted = false;
        synchronized (this)
        {
            // Set.add returns false for an oid already present, which is what stops duplicates. A
            // channel that does not receive returns before the oid is recorded.
            if (!receiving.contains(channel) || !known(channel).add(message.getOid()))
            {
                return;
            }
            Set<Handler> handlers = clients.get(channel);
            for (Handler client : handlers != null ? handlers : new HashSet<Handler>())
            {
                client.obtainMessage(MSG_RECEIVED, message).sendToTarget();
            }
            // For example, with channel A open, a message for B raises B's count from 0 to 1 and
            // triggers a broadcast, while a message for A reaches A's handlers and leaves the
            // counts as they are.
            if (!channel.equals(openChannel))
            {
                Integer count = pending.get(channel);
                pending.put(channel, count == null ? 1 : count + 1);
                counted = true;
            }
        }
        if (counted)
        {
            // The broadcast is sent after the lock is released.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.messagingChange"));
        }
    }

    /**
     * Callers must hold the service's monitor. The set is created on first use and kept
     * afterwards.
     */
    private Set<String> known(String channel)
    {
        Set<String> oids = known.get(channel);
        if (oids == null)
        {
            oids = new HashSet<String>();
            known.put(channel, oids);
        }
        return oids;
    }

    private static JSONObject findChannel(JSONArray channels, String oid)
    {
        for (int i = 0; channels != null && i < channels.length(); i++)
        {
            JSONObject channel = channels.optJSONObject(i);
            // optString gives an empty string for a missing oid, so the comparison never meets a
            // null receiver; a null oid argument matches no channel.
            if (channel != null && channel.optString("oid").equals(oid))
            {
                return channel;
            }
        }
        return null;
    }
}

/*
 * Connects a screen to the messaging service running in the same process. onServiceConnected takes
 * the service from its LocalBinder and runs the pending doAfterConnect callback once. Until then,
 * every forwarding method does nothing, and sendMessage returns false. Requests that expect
 * answers pass the main-looper handler, so the service's replies come back through dispatch, which
 * turns each what code into one MessagingListener call. doAfterConnect must be set before the
 * connection comes up; if it is set later, it waits for the next onServiceConnected.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A conversation screen's connection to the bound MessagingService. Calls made before the service
 * is connected do nothing (isConnected; setDoAfterConnect runs once it is). The service's answers
 * reach the listener on the main thread.
 */
public class MessagingServiceConnection implements ServiceConnection
{
    /**
     * Hears the service's answers.
     */
    public interface MessagingListener
    {
        /**
         * A new message of a receiving channel: msg.obj is a messaging Message.
         */
        void handleReceiveMessage(MessagingServiceConnection connection, Message msg);

        /**
         * Chat cannot start yet (the user is not signed in); handlePubnubStarted follows when it can.
         */
        void handlePubnubNotReady(MessagingServiceConnection connection);

        /**
         * Dispatched for MSG_STARTED.
         */
        void handlePubnubStarted(MessagingServiceConnection connection);

        /**
         * The channel (msg.obj) is registered.
         */
        void handleRegisterSuccess(MessagingServiceConnection connection, Message msg);

        /**
         * msg.obj: a MessagingService.HistoryMessage on success, else the channel.
         */
        void handleFetchHistory(boolean success, MessagingServiceConnection connection, Message msg);
    }

    /**
     * The same handler instance is handed to the service on every call. Because it runs on the
     * main looper, listener callbacks run on the UI thread whichever thread the service replies
     * from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this::dispatch);
    private MessagingService service;
    private MessagingListener listener;
    private Runnable doAfterConnect;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // A binder of any other type leaves service null, so the connection stays inert.
        if (binder instanceof MessagingService.LocalBinder)
        {
            service = ((MessagingService.LocalBinder) binder).getService();
            // The field is cleared before the callback runs, so the callback fires once per
            // setting. A callback that sets a new doAfterConnect keeps it for the next connection.
            Runnable after = doAfterConnect;
            doAfterConnect = null;
            if (after != null)
            {
                after.run();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // After a disconnect, calls become no-ops again. doAfterConnect is not re-armed here.
        service = null;
    }

    /**
     * Returning true marks the message handled. With no listener set, replies are swallowed rather
     * than kept for later.
     */
    private boolean dispatch(Message msg)
    {
        if (listener == null)
        {
            return true;
        }
        switch (msg.what)
        {
            case MessagingService.MSG_REGISTERED:
                listener.handleRegisterSuccess(this, msg);
                break;
            case MessagingService.MSG_NOT_READY:
                listener.handlePubnubNotReady(this);
                break;
            case MessagingService.MSG_STARTED:
                listener.handlePubnubStarted(this);
                break;
            case MessagingService.MSG_HISTORY:
                listener.handleFetchHistory(true, this, msg);
                break;
            case MessagingService.MSG_HISTORY_FAILED:
                listener.handleFetchHistory(false, this, msg);
                break;
            case MessagingService.MSG_RECEIVED:
                listener.handleReceiveMessage(this, msg);
                break;
            // Returning false leaves unknown codes to the Handler's own handleMessage.
            default:
                return false;
        }
        return true;
    }

    public boolean isConnected()
    {
        return service != null;
    }

    public void setListener(MessagingListener listener)
    {
        this.listener = listener;
    }

    public void setDoAfterConnect(Runnable doAfterConnect)
    {
        this.doAfterConnect = doAfterConnect;
    }

    public void registerClient(String channel)
    {
        if (service != null)
        {
            service.registerClient(channel, handler);
        }
    }

    /**
     * Passes the same handler instance that registerClient used.
     */
    public void unregisterClient(String channel)
    {
        if (service != null)
        {
            service.unregisterClient(channel, handler);
        }
    }

    /**
     * @return false when the message could not be handed to the service
     */
    public boolean sendMessage(String channel, String text, String userOid, String partnerMessagingId, String eventOid)
    {
        // The short-circuit returns false without calling anything while disconnected.
        return service != null && service.sendMessage(channel, text, userOid, partnerMessagingId, eventOid);
    }

    public void requestHistory(MessagingService.FilterMessage filter)
    {
        if (service != null)
        {
            service.requestHistory(filter, handler);
        }
    }

    public void startReceivingMessages(String channel)
    {
        if (service != null)
        {
            service.startReceivingMessages(channel);
        }
    }

    public void stopReceivingMessages(String channel)
    {
        if (service != null)
        {
            service.stopReceivingMessages(channel);
        }
    }

    public void directMessageOpen(String channel)
    {
        if (service != null)
        {
            service.directMessageOpen(channel);
        }
    }

    public void closeDirectMessage()
    {
        if (service != null)
        {
            service.closeDirectMessage();
        }
    }

    public void resetPendingCountForChannel(String channel)
    {
        if (service != null)
        {
            service.resetPendingCountForChannel(channel);
        }
    }
}

package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The messages of one chat channel, oldest first, without duplicates. Kept on the device per
 * event and conversation partner (files/messages/&lt;event oid&gt;/&lt;partner's messaging id&gt;.json)
 * so it can be shown offline.
 */
public class MessageHistory
{
    private static final String TAG = MessageHistory.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String channel;
    private final List<Message> messages = new ArrayList<Message>();

    public MessageHistory(String channel)
    {
        this.channel = channel;
    }

    public static MessageHistory emptyHistory(String channel)
    {
        return new MessageHistory(channel);
    }

    /**
     * The history in a channel object of the chat server ({"oid", "messages": [...]}).
     */
    public static MessageHistory fromChannel(JSONObject channel)
    {
        MessageHistory history = new MessageHistory(channel.optString("oid"));
        history.addAll(channel.optJSONArray("messages"));
        return history;
    }

    public String getChannel()
    {
        return channel;
    }

    public synchronized List<Message> getMessages()
    {
        return new ArrayList<Message>(messages);
    }

    /**
     * Adds the message unless the history has it already.
     *
     * @return true when it was added
     */
    public synchronized boolean add(Message message)
    {
        if (messages.contains(message))
        {
            return false;
        }
        messages.add(message);
        return true;
    }

    /**
     * Time of the first message, null when empty.
     */
    public synchronized Date getStart()
    {
        return messages.isEmpty() ? null : messages.get(0).getCreatedAt();
    }

    /**
     * Time of the last message, null when empty.
     */
    public synchronized Date getEnd()
    {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getCreatedAt();
    }

    /**
     * Reads the stored history of the conversation with the partner.
     *
     * @return false when none is stored for this channel or it cannot be read
     */
    public boolean read(String partnerMessagingId)
    {
        File file = file(partnerMessagingId);
        if (!file.exists())
        {
            return false;
        }
        try
        {
            JSONObject json = new JSONObject(new String(readAll(file), UTF8));
            if (!channel.equals(json.optString("channel")))
            {
                return false;
            }
            synchronized (this)
            {
                messages.clear();
            }
            addAll(json.optJSONArray("messages"));
            return true;
        }
        catch (IOException | JSONException e)
        {
            CCLogger.warn(TAG, "read", "cannot read " + file + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Stores the history as the conversation with the partner.
     */
    public void write(String partnerMessagingId) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        for (Message message : getMessages())
        {
            array.put(message.toJSON());
        }
        File file = file(partnerMessagingId);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
        {
            throw new IOException("cannot create " + file.getParent());
        }
        OutputStream out = new FileOutputStream(file);
        try
        {
            out.write(new JSONObject().put("channel", channel).put("messages", array).toString().getBytes(UTF8));
        }
        finally
        {
            out.close();
        }
    }

    private void addAll(JSONArray array)
    {
        List<Message> read = new ArrayList<Message>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            JSONObject json = array.optJSONObject(i);
            if (json != null)
            {
                read.add(new Message(json));
            }
        }
        Collections.sort(read, (a, b) -> Long.compare(time(a), time(b)));
        for (Message message : read)
        {
            add(message);
        }
    }

    private static long time(Message message)
    {
        return message.getCreatedAt() != null ? message.getCreatedAt().getTime() : 0;
    }

    private static File file(String partnerMessagingId)
    {
        File dir = new File(ApplicationDelegate.getContext().getFilesDir(), "messages/" + Event.getSelectedEventOid());
        return new File(dir, partnerMessagingId + ".json");
    }

    private static byte[] readAll(File file) throws IOException
    {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }
}

package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.Collections;
import java.util.List;

/**
 * The messages of the conversation shown: the latest PAGE_SIZE messages of its history, or more
 * with loadWithMore(true). New messages are added as they arrive.
 */
public class MessagingModel extends Model<List<Message>>
{
    private static final int PAGE_SIZE = 50;

    private MessageHistory history;
    private int shown;
    private volatile List<Message> messages = Collections.emptyList();

    public synchronized MessageHistory getHistory()
    {
        return history;
    }

    public synchronized void setHistory(MessageHistory history)
    {
        this.history = history;
        shown = 0;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        didStartLoad();
        synchronized (this)
        {
            shown = more ? shown + PAGE_SIZE : PAGE_SIZE;
            refresh();
        }
        didFinishLoad();
    }

    /**
     * Adds a message that arrived to the history and the messages shown.
     *
     * @return false when the conversation has it already
     */
    public synchronized boolean add(Message message)
    {
        if (history == null)
        {
            history = new MessageHistory(null);
        }
        if (!history.add(message))
        {
            return false;
        }
        shown++;
        refresh();
        return true;
    }

    private void refresh()
    {
        List<Message> all = history != null ? history.getMessages() : Collections.<Message>emptyList();
        messages = all.subList(Math.max(0, all.size() - shown), all.size());
    }

    @Override
    public boolean hasMore()
    {
        MessageHistory current = getHistory();
        return current != null && current.getMessages().size() > messages.size();
    }

    @Override
    public List<Message> getData()
    {
        return messages;
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int position)
    {
        return messages.get(position);
    }
}

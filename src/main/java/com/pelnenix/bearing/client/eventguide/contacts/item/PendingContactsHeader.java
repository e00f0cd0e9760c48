package com.pelnenix.bearing.client.eventguide.contacts.item;

/**
 * The first row of the contacts list while contact requests wait for an answer: their count; a
 * tap opens the pending contacts.
 */
public class PendingContactsHeader implements IContactItem
{
    private final int pendingCount;

    public PendingContactsHeader(int pendingCount)
    {
        this.pendingCount = pendingCount;
    }

    /**
     * @return the count as text, for the row's badge
     */
    public String getPendingCount()
    {
        return String.valueOf(pendingCount);
    }
}

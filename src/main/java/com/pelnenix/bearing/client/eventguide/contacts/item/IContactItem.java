package com.pelnenix.bearing.client.eventguide.contacts.item;

/**
 * A row of the contacts lists: a contact (ContactItem) or the pending contacts header.
 */
public interface IContactItem
{
}

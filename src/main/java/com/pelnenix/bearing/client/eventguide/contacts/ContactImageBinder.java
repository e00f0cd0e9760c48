package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

import android.text.TextUtils;

/**
 * Binds a contact's avatar (its avatar_url, downloaded into the event's images) to a row; the item
 * is a Contact or a ContactItem.
 */
public class ContactImageBinder extends ImageBinder
{
    public ContactImageBinder(int imageViewId)
    {
        super(imageViewId);
    }

    @Override
    public ILoadable getLoadable(Object item)
    {
        Contact contact = item instanceof ContactItem ? ((ContactItem) item).getContact() : item instanceof Contact ? (Contact) item : null;
        return contact == null || TextUtils.isEmpty(contact.getAvatarUrl()) ? null : new ListLoadable(contact.getAvatarUrl());
    }
}

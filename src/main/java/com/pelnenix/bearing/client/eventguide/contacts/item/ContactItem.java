/*
 * Wraps one Contact as a list row that can be put into a Bundle. writeToParcel stores the contact
 * as a nested Parcelable, and CREATOR reads it back into a new item. equals and hashCode both
 * defer to the contact, so items in sets and maps behave as their contacts do.
 */
package com.pelnenix.bearing.client.eventguide.contacts.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Contact;

/**
 * A contact row. Parcelable so a selection of rows survives recreation; rows of the same contact
 * (oid) are equal.
 */
public class ContactItem implements IContactItem, Parcelable
{
    private final Contact contact;

    public ContactItem(Contact contact)
    {
        this.contact = contact;
    }

    public Contact getContact()
    {
        return contact;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ContactItem && contact.equals(((ContactItem) other).contact);
    }

    @Override
    public int hashCode()
    {
        return contact.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The flags are passed through, so the nested contact is written under the same parcelling
        // rules as the item.
        dest.writeParcelable(contact, flags);
    }

    public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>()
    {
        @Override
        public ContactItem createFromParcel(Parcel in)
        {
            // Contact's class loader is passed because the framework's default loader may not find
            // app classes when unparcelling.
            return new ContactItem((Contact) in.readParcelable(Contact.class.getClassLoader()));
        }

        @Override
        public ContactItem[] newArray(int size)
        {
            return new ContactItem[size];
        }
    };
}

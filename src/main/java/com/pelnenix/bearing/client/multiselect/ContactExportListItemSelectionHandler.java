/*
 * Gives the generic selection handler its item type and the Parcelable plumbing it needs, adding
 * no selection behavior of its own. When Android rebuilds it, CREATOR calls the private
 * constructor, which lets the base class read the saved items.
 */
package com.pelnenix.bearing.client.multiselect;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;

/**
 * The contacts picked for export; confirming the selection starts the export.
 */
public class ContactExportListItemSelectionHandler extends AListItemMultiSelectHandler<IContactItem>
{
    public ContactExportListItemSelectionHandler()
    {
    }

    private ContactExportListItemSelectionHandler(Parcel in)
    {
        // The items are read back with ContactItem's class loader, so each saved IContactItem must
        // be a class that this loader can find.
        super(in, ContactItem.class.getClassLoader());
    }

    /**
     * Android looks up this public static field by name when it rebuilds the handler from a
     * Parcel.
     */
    public static final Parcelable.Creator<ContactExportListItemSelectionHandler> CREATOR =
            new Parcelable.Creator<ContactExportListItemSelectionHandler>()
            {
                @Override
                public ContactExportListItemSelectionHandler createFromParcel(Parcel in)
                {
                    return new ContactExportListItemSelectionHandler(in);
                }

                @Override
                public ContactExportListItemSelectionHandler[] newArray(int size)
                {
                    return new ContactExportListItemSelectionHandler[size];
                }
            };
}

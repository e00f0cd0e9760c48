/*
 * Keeps a selection of EventNotification items that can be written to a Parcel and read back, so
 * it can travel in a Bundle. A handler is made empty with the public constructor or restored
 * through CREATOR, which calls the private Parcel constructor.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;

import java.util.Collection;

/**
 * The reminders picked for deletion in the notification list. Confirming hands them to the
 * list's callback, which deletes them (EventNotificationsFragment.onConfirmAction).
 */
public class EventNotificationListItemDeletionHandler extends ListItemSelectionHandler<EventNotification>
{
    public EventNotificationListItemDeletionHandler()
    {
    }

    private EventNotificationListItemDeletionHandler(Parcel in)
    {
        // The superclass reads the items back from the parcel with EventNotification's class
        // loader. Reading the items needs a loader that can find the EventNotification class.
        super(in, EventNotification.class.getClassLoader());
    }

    /**
     * The body is empty, so calling this leaves the given items untouched.
     */
    @Override
    protected void deleteItems(Collection<EventNotification> items)
    {
    }

    /**
     * Android finds this public static CREATOR field when it rebuilds the handler from a Parcel.
     */
    public static final Parcelable.Creator<EventNotificationListItemDeletionHandler> CREATOR =
            new Parcelable.Creator<EventNotificationListItemDeletionHandler>()
            {
                @Override
                public EventNotificationListItemDeletionHandler createFromParcel(Parcel in)
                {
                    return new EventNotificationListItemDeletionHandler(in);
                }

                @Override
                public EventNotificationListItemDeletionHandler[] newArray(int size)
                {
                    return new EventNotificationListItemDeletionHandler[size];
                }
            };
}

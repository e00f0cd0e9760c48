package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;

/**
 * Reloads a contacts model (on the main thread) when the event's contacts change.
 */
public class ContactsContentObserver extends ContentObserver
{
    private final ContactsModel model;

    public ContactsContentObserver(ContactsModel model)
    {
        super(new Handler(Looper.getMainLooper()));
        this.model = model;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        if (model != null)
            model.loadWithMore(false);
    }
}

/*
 * Deletes the notes selected in a multi-select list, using the selection logic of
 * ListItemSelectionHandler. It is Parcelable through CREATOR and the private Parcel constructor.
 * That constructor passes CompassItem's class loader to the base class so the stored CompassItem
 * objects can be restored. deleteItems asks each note to delete itself and sync, with a callback
 * that logs when removal on the hub fails.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.net.httpclient.LoggingResultCallback;
import com.pelnenix.util.DebugConstants;

import java.util.Collection;

/**
 * The notes selected in the notes list; deleting them removes them from the device and, when the
 * user is signed in, from the hub's notes.
 */
public class CompassItemListItemDeletionHandler extends ListItemSelectionHandler<CompassItem>
{
    private static final String TAG = CompassItemListItemDeletionHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    public static final Parcelable.Creator<CompassItemListItemDeletionHandler> CREATOR = new Parcelable.Creator<CompassItemListItemDeletionHandler>()
    {
        @Override
        public CompassItemListItemDeletionHandler createFromParcel(Parcel in)
        {
            return new CompassItemListItemDeletionHandler(in);
        }

        @Override
        public CompassItemListItemDeletionHandler[] newArray(int size)
        {
            return new CompassItemListItemDeletionHandler[size];
        }
    };

    /**
     * The public no-argument constructor creates a new handler; the Parcel constructor is used
     * only by CREATOR.
     */
    public CompassItemListItemDeletionHandler()
    {
    }

    private CompassItemListItemDeletionHandler(Parcel in)
    {
        super(in, CompassItem.class.getClassLoader());
    }

    @Override
    protected void deleteItems(Collection<CompassItem> items)
    {
        for (CompassItem note : items)
        {
            // Each note gets its own callback, whose message names that note's oid. Failures go
            // only to the log and are not reported back to the caller.
            note.deleteNoteAndSync(new LoggingResultCallback(TAG, "deleteItems", DEBUG, "note " + note.getOid() + " not deleted on the hub: "));
        }
    }
}

package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.util.Collection;

/**
 * The notes selected in the notes list; deleting them removes them from the device and, when the
 * user is signed in, from the hub's notes.
 */
public class CompassItemListItemDeletionHandler extends ListItemSelectionHandler<CompassItem>
{
    private static final String TAG = CompassItemListItemDeletionHandler.class.getSimpleName();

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
        for (final CompassItem note : items)
        {
            note.delete();
            if (AuthenticationHelper.isAuthenticated())
            {
                CompassHttpClient.getInstance().delete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).appendPath(note.getOid())
                        .appendAccessToken().toString(), new HttpClientResultCallback()
                {
                    @Override
                    public void didStartRequest()
                    {
                    }

                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
                    {
                    }

                    @Override
                    public void didFinishWithError(HubError hubError)
                    {
                        CCLogger.warn(TAG, "deleteItems", "note " + note.getOid() + " not deleted on the hub: " + hubError.getHubErrorMessage());
                    }
                });
            }
        }
    }
}

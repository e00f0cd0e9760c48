/*
 * Requests a session's gallery from the hub and turns the JSON answer into a list of Asset objects
 * for the registered watchers. Callers add watchers and then call fetchPhotosFor. The anonymous
 * HTTP callback parses the answer with parsePhotos and calls photosFinishedDownloading on each
 * watcher; a failed request or an unparseable answer calls photosFinishedDownloadingWithError
 * instead. The watcher list is the only shared state, and each answer goes to every watcher
 * registered when it arrives.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches the photos the event's users shared of a session from the hub (the signed-in user's
 * gallery of the activity) and hands them, as IMAGE_USER assets, to its watchers.
 */
public class SessionUserPhotosFetcher
{
    private static final String TAG = SessionUserPhotosFetcher.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * Copy-on-write so a watcher can be added or removed while a callback is looping over the
     * list; the loop walks a snapshot and does not throw ConcurrentModificationException.
     */
    private final List<UserPhotosWatcher> watchers = new CopyOnWriteArrayList<UserPhotosWatcher>();

    public void addWatcher(UserPhotosWatcher watcher)
    {
        watchers.add(watcher);
    }

    public void removeWatcher(UserPhotosWatcher watcher)
    {
        watchers.remove(watcher);
    }

    /**
     * Each call starts its own request. Answers carry no session oid, so two fetches in flight
     * reach the same watchers in whatever order they finish.
     */
    public void fetchPhotosFor(String sessionOid)
    {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_GALLERY_URL);
        builder.appendPath(sessionOid).appendAccessToken();
        if (DEBUG) CCLogger.log(TAG, "fetchPhotosFor", builder.toString());
        CompassHttpClient.getInstance().get(builder.toString(), new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                List<Asset> photos;
                try
                {
                    // A null result becomes the string "null", which is not a JSON object, so it
                    // ends in the error path below.
                    photos = parsePhotos(new JSONObject(String.valueOf(result)));
                }
                catch (JSONException e)
                {
                    // A parse failure is routed through the same error callback, so each watcher
                    // gets one of the two calls per request.
                    didFinishWithError(HubError.fromException(e));
                    return;
                }
                for (UserPhotosWatcher watcher : watchers)
                {
                    watcher.photosFinishedDownloading(photos);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError)
            {
                for (UserPhotosWatcher watcher : watchers)
                {
                    watcher.photosFinishedDownloadingWithError(hubError.getMessage());
                }
            }
        });
    }

    /**
     * {"photos": [{"oid", "url", "thumbnail_url", "user_display_name", "created_at"}]}
     */
    static List<Asset> parsePhotos(JSONObject answer) throws JSONException
    {
        // A missing "photos" array throws and becomes an error. A field missing from a row only
        // leaves the matching Asset value null.
        JSONArray rows = answer.getJSONArray("photos");
        List<Asset> photos = new ArrayList<Asset>(rows.length());
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            Asset photo = new Asset();
            photo.setOid(row.optString("oid", null));
            photo.setAssetType("IMAGE_USER");
            photo.setAssetUrl(row.optString("url", null));
            photo.setValue("thumbnail_url", row.optString("thumbnail_url", null));
            photo.setValue("caption", row.optString("user_display_name", null));
            photo.setCreatedAt(SyncDateHelper.getDate(row.optString("created_at", null), TimeZone.getTimeZone("UTC")));
            photos.add(photo);
        }
        return photos;
    }
}

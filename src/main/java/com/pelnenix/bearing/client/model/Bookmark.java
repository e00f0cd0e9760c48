/*
 * Keeps bookmarks as local rows keyed by the pair of table name and record oid, and mirrors each
 * change to the hub when the user is signed in. isBookmark reads only the local table, so the
 * local row decides the bookmarked state and the hub request is sent without waiting for its
 * answer. A bookmark's oid is made on the device when it is created; the same oid is sent in the
 * create request and later names the bookmark in the delete URL.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.LoggingResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entity the user starred: one row of the event's bookmarks table (entity_table_name,
 * entity_record_oid). Changes are kept locally and, for a signed-in user, sent to the hub.
 */
public class Bookmark extends SyncObject
{
    private static final String TAG = Bookmark.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    public static final Parcelable.Creator<Bookmark> CREATOR = SyncObject.creatorFor(Bookmark.class);

    /**
     * Returns the first matching row, or null when the entity has no bookmark.
     */
    private static Bookmark find(String tableName, String oid)
    {
        return SyncObject.findFirstByCriteria(Bookmark.class, "entity_table_name = ? AND entity_record_oid = ?", new String[]{tableName, oid});
    }

    public static boolean isBookmark(String tableName, String oid)
    {
        return find(tableName, oid) != null;
    }

    /**
     * Bookmarks the entity if it is not, otherwise removes its bookmark.
     *
     * @return true if the entity is bookmarked afterwards
     */
    public static boolean toggleBookmark(String tableName, String oid)
    {
        if (isBookmark(tableName, oid))
        {
            // The result of the removal is not checked here; the method reports false after trying
            // to remove it.
            deleteBookmarkAndSync(tableName, oid);
            return false;
        }
        return createBookmarkAndSync(tableName, oid);
    }

    /**
     * @return true when the entity is bookmarked locally (already or now)
     */
    public static boolean createBookmarkAndSync(String tableName, String oid)
    {
        // An existing bookmark counts as success, with no second row and no hub request, so
        // repeated calls do not create duplicates.
        if (isBookmark(tableName, oid))
        {
            return true;
        }
        Bookmark bookmark = new Bookmark();
        bookmark.setOid(UUID.randomUUID().toString());
        bookmark.setValue("entity_table_name", tableName);
        bookmark.setValue("entity_record_oid", oid);
        // A failed insert reports -1; the hub is not contacted, so it never learns of a bookmark
        // the device does not hold.
        if (bookmark.save() == -1)
        {
            return false;
        }
        // Signed-out users keep the bookmark only on the device.
        if (AuthenticationHelper.isAuthenticated())
        {
            try
            {
                JSONObject row = new JSONObject();
                row.put("oid", bookmark.getOid());
                row.put("entity_table_name", tableName);
                row.put("entity_record_oid", oid);
                // The body has the form {"access_token": token, "bookmark": {"oid",
                // "entity_table_name", "entity_record_oid"}}.
                JSONObject body = new JSONObject();
                body.put("access_token", AuthenticationHelper.getLocalAccessToken());
                body.put("bookmark", row);
                CompassHttpClient.getInstance().post(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString(), body,
                        new LoggingResultCallback(TAG, "create", DEBUG, "bookmark sync failed: "));
            }
            catch (JSONException e)
            {
                // When the request cannot be built, only a log entry is made; the local bookmark
                // stays and true is still returned.
                CCLogger.error(TAG, "createBookmarkAndSync", "could not build the request", e);
            }
        }
        return true;
    }

    /**
     * @return true when a bookmark was removed
     */
    public static boolean deleteBookmarkAndSync(String tableName, String oid)
    {
        Bookmark bookmark = find(tableName, oid);
        // A delete count of zero or less counts as nothing removed, and then no hub request is
        // sent.
        if (bookmark == null || bookmark.delete() <= 0)
        {
            return false;
        }
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL);
            // Uses the oid made at creation so the hub can find the same bookmark.
            builder.appendPath(bookmark.getOid()).appendAccessToken();
            CompassHttpClient.getInstance().delete(builder.toString(), new LoggingResultCallback(TAG, "delete", DEBUG, "bookmark sync failed: "));
        }
        return true;
    }
}

package com.pelnenix.bearing.client.util.file;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Where downloaded assets (images, documents) are kept: one folder under the app's files, with one
 * subfolder per event.
 */
public final class FileManager
{
    private FileManager()
    {
    }

    /**
     * The asset root, ending in "/".
     */
    public static String getAssetAbsolutePath()
    {
        return ApplicationDelegate.getContext().getFilesDir().getAbsolutePath() + "/assets/";
    }

    /**
     * The active event's asset folder, without a trailing "/"; null when no event is active.
     */
    public static String getEventAssetAbsolutePath()
    {
        return getEventAssetAbsolutePath(StorageManager.getEventDatabaseOid());
    }

    /**
     * The event's asset folder, without a trailing "/"; null for a null oid.
     */
    public static String getEventAssetAbsolutePath(String eventOid)
    {
        return eventOid == null ? null : getAssetAbsolutePath() + eventOid;
    }
}

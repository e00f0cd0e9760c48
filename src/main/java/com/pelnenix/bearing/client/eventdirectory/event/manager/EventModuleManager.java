package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONObject;

import java.io.File;

/**
 * Installs and removes one event's module on the device: its database, its asset files and the
 * hub's record that this device has the event.
 */
public class EventModuleManager
{
    private static final String TAG = EventModuleManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DOWNLOADER;

    private final String eventOid;

    /** @param eventJson the event's record (Event.toJSON / the event list's object) */
    public EventModuleManager(JSONObject eventJson)
    {
        this.eventOid = eventJson.optString("oid");
    }

    /**
     * Builds the event database from a downloaded event package (which also stores the event as
     * downloaded) and registers the download with the hub.
     */
    public boolean installEvent(JSONObject eventPackage, ILongRunningProcessDelegate delegate)
    {
        boolean installed = new DatabaseManager().installEventPackage(eventPackage, delegate);
        if (installed)
        {
            new EventRegistration(eventOid).register();
        }
        if (DEBUG) CCLogger.log(TAG, "installEvent", eventOid + " installed: " + installed);
        return installed;
    }

    /**
     * Deletes the event's database and files, marks the event not downloaded and tells the hub the
     * device no longer has it.
     */
    public void removeEvent()
    {
        if (DEBUG) CCLogger.log(TAG, "removeEvent", eventOid);
        new EventRegistration(eventOid).unregister();
        StorageManager.getInstance().closeEventDatabase(eventOid);
        ApplicationDelegate.getContext().deleteDatabase(StorageManager.getEventDBName(eventOid));
        String assetPath = FileManager.getEventAssetAbsolutePath(eventOid);
        if (assetPath != null)
        {
            FilesystemUtil.deleteRecursively(new File(assetPath));
        }
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event != null)
        {
            event.setDownloaded(false);
            event.save();
        }
    }
}

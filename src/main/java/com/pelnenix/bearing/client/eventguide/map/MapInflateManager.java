package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.net.httpclient.VolleyByteArrayRequest;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Makes the selected event's floor-plan maps usable offline: once the event database is in place
 * (e.g. after a migration) it fetches the image files of the event's maps (assets of table "maps")
 * that are not on the device yet into the event's asset folder, where the map screens load them.
 */
public final class MapInflateManager
{
    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    private static MapInflateManager instance;

    /** Events whose maps are being fetched. */
    private final Set<String> running = new HashSet<>();

    private MapInflateManager()
    {
    }

    public static synchronized MapInflateManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new MapInflateManager();
        }
        return instance;
    }

    /**
     * Starts fetching the selected event's missing map images on a worker thread, unless that is
     * already running for the event.
     */
    public void startMapUnpack()
    {
        final String eventOid = Event.getSelectedEventOid();
        synchronized (running)
        {
            if (eventOid == null || !running.add(eventOid))
            {
                return;
            }
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    unpack(eventOid);
                }
                finally
                {
                    synchronized (running)
                    {
                        running.remove(eventOid);
                    }
                }
            }
        }, TAG).start();
    }

    private void unpack(String eventOid)
    {
        List<Asset> assets = SyncObject.findByCriteria(Asset.class, "entity_table_name = ?", new String[]{"maps"}, "sequence_number");
        for (Asset asset : assets)
        {
            if (TextUtils.isEmpty(asset.getAssetUrl()) || !eventOid.equals(Event.getSelectedEventOid()))
            {
                continue;
            }
            ListLoadable loadable = new ListLoadable(asset.getAssetPath(), asset.getAssetUrl(), DBContext.DBContextType.EVENT, false);
            if (loadable.exists() || !NetworkAvailabilityCheck.isNetworkAvailable())
            {
                continue;
            }
            RequestFuture<byte[]> future = RequestFuture.newFuture();
            NetworkQueue.getInstance().addToRequestQueue(new VolleyByteArrayRequest(Request.Method.GET, loadable.getAssetUrl(), future, future, null));
            try
            {
                byte[] data = future.get(30, TimeUnit.SECONDS);
                FilesystemUtil.saveDataToFile(data, loadable.getAssetPath());
                if (DEBUG) CCLogger.log(TAG, "unpack", "stored " + loadable.getAssetPath());
            }
            catch (InterruptedException | ExecutionException | TimeoutException e)
            {
                CCLogger.warn(TAG, "unpack", "map image not fetched: " + asset.getAssetUrl(), e);
            }
        }
    }
}

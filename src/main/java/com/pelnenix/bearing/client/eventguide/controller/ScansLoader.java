/*
 * An AsyncTaskLoader that remembers its last list in scans. On each start it hands that list back
 * at once and still reloads. A local "com.pelnenix.scansUploaded" broadcast calls
 * onContentChanged, which triggers a new load. The receiver is registered in the constructor and
 * unregistered in onReset.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the leads scanned at the selected event from the scans database, newest first: each time
 * the list is shown (a scan may have been added meanwhile) and when an upload has filled in their
 * names ("com.pelnenix.scansUploaded").
 */
public class ScansLoader extends AsyncTaskLoader<List<Scan>>
{
    /**
     * The last list loaded. It is kept while the loader is stopped and cleared on reset.
     */
    private List<Scan> scans;

    private final BroadcastReceiver uploadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // While started, onContentChanged forces a new load. While stopped, it only marks the
            // content as changed.
            onContentChanged();
        }
    };

    public ScansLoader(Context context)
    {
        super(context);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(uploadedReceiver, new IntentFilter("com.pelnenix.scansUploaded"));
    }

    @Override
    public List<Scan> loadInBackground()
    {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null)
        {
            // With no selected event the result is an empty list, not null.
            return new ArrayList<>();
        }
        ScansDatabase db = new ScansDatabase(getContext());
        try
        {
            return db.getScans(eventOid);
        }
        finally
        {
            // The database is closed even when getScans throws.
            db.close();
        }
    }

    @Override
    public void deliverResult(List<Scan> data)
    {
        // The list is stored even while the loader is stopped, so the next start can show it at
        // once.
        scans = data;
        if (isStarted())
        {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (scans != null)
        {
            deliverResult(scans);
        }
        // A load is forced on every start, even when a cached list was just delivered.
        forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        onStopLoading();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(uploadedReceiver);
        scans = null;
    }
}

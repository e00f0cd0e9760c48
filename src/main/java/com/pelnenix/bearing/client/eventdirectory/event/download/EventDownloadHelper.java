/*
 * Retains itself across configuration changes and listens for EventDownloadService's local
 * broadcasts on the application context. It filters them down to the events it started itself.
 * downloadEvent records an oid in the downloading set before starting the service, and the
 * receiver removes it on success or failure before telling the listener. The set is the only
 * record of work in progress, and isDownloading reads it. The single listener is set and cleared
 * by the fragment showing the list, so callbacks arriving while none is set are dropped.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.model.Event;

import java.util.HashSet;
import java.util.Set;

/**
 * Headless fragment (tag "download_manager") through which the event directory downloads events:
 * it starts EventDownloadService, keeps track of the downloads in progress and tells its listener
 * about their progress and outcome. Retained across configuration changes.
 */
public class EventDownloadHelper extends Fragment
{
    /** Told on the main thread about downloads started through this helper. */
    public interface Listener
    {
        void onEventDownloadProgress(String eventOid, int percentComplete);

        void onEventDownloadFinished(String eventOid, boolean success);
    }

    /**
     * Oids started through this helper and not yet finished. Being retained, it survives rotation.
     */
    private final Set<String> downloading = new HashSet<>();
    private Listener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String eventOid = intent.getStringExtra(EventDownloadService.EXTRA_EVENT_OID);
            // Broadcasts for downloads this helper did not start, or that already finished, are
            // ignored.
            if (!downloading.contains(eventOid))
            {
                return;
            }
            String action = intent.getAction();
            // Any action other than progress ends the download. Only ACTION_DOWNLOAD_SUCCESS
            // counts as success.
            if (EventDownloadService.ACTION_DOWNLOAD_PROGRESS.equals(action))
            {
                if (listener != null)
                {
                    // A progress broadcast without a value reports 0.
                    listener.onEventDownloadProgress(eventOid, intent.getIntExtra(EventDownloadService.EXTRA_PROGRESS, 0));
                }
            }
            else
            {
                // Removed before the listener runs, so isDownloading is already false inside
                // onEventDownloadFinished.
                downloading.remove(eventOid);
                if (listener != null)
                {
                    listener.onEventDownloadFinished(eventOid, EventDownloadService.ACTION_DOWNLOAD_SUCCESS.equals(action));
                }
            }
        }
    };

    /** The helper added to the activity under "download_manager", or null. */
    public static EventDownloadHelper find(FragmentActivity activity)
    {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("download_manager");
        return (fragment instanceof EventDownloadHelper) ? (EventDownloadHelper) fragment : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retention keeps the receiver and the set alive while the activity is re-created. The
        // application context keeps the registration independent of any one activity.
        setRetainInstance(true);
        IntentFilter filter = new IntentFilter();
        filter.addAction(EventDownloadService.ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(EventDownloadService.ACTION_DOWNLOAD_SUCCESS);
        filter.addAction(EventDownloadService.ACTION_DOWNLOAD_FAILED);
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy()
    {
        // Paired with the registration in onCreate. Retained, this runs only when the helper is
        // really destroyed.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /** Starts downloading the event unless it is already being downloaded. */
    public void downloadEvent(Event event)
    {
        // A duplicate oid makes add return false, so no second service start happens.
        if (downloading.add(event.getOid()))
        {
            EventDownloadService.downloadEvent(getContext().getApplicationContext(), event);
        }
    }

    public boolean isDownloading(String eventOid)
    {
        return downloading.contains(eventOid);
    }

    /** Deletes the event's downloaded database and files. */
    public static void removeEvent(Event event)
    {
        new EventModuleManager(event.toJSON()).removeEvent();
    }
}

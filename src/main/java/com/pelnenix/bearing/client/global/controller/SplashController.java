/*
 * Resolves one event in onCreate, then drives it to an open guide through onStart, the broadcast
 * receiver and prepareEvent, which can run several times: directly from onStart, after startup
 * finishes, and after a download succeeds. Each run reloads the stored event before choosing
 * between the guide, a download or the directory. The receiver lives only from onStart to onStop,
 * so progress and results are followed only while the activity is visible. Both openGuide and
 * openEventDirectory finish the activity, which ends the flow.
 */
package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The splash shown while an event's guide is being opened. It finishes the app's startup work
 * first when that is still pending (StartupService, following its SPLASH_TASK_* broadcasts), makes
 * sure the event is on the device (EventDownloadService.preparingEvent), then opens the guide.
 * The event comes from the extra "com.pelnenix.activeEvent", else from the event_oid of the nx link
 * it was opened with, else it is the selected event; without one the event directory opens.
 */
public class SplashController extends BaseToolbarActivity
{
    private static final String TAG = SplashController.class.getSimpleName();
    /**
     * Gates only the fetch log in prepareEvent.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;

    /**
     * Set in onCreate and replaced by the stored copy in prepareEvent; may be a bare Event that
     * carries only an oid.
     */
    private Event event;
    /**
     * A new receiver is built on each onStart and unregistered in onStop.
     */
    private BroadcastReceiver receiver;

    @Override
    protected int specifyContentViewId()
    {
        return R.layout.flow_splash;
    }

    @Override
    protected DBContext.DBContextType getDBContextType()
    {
        return DBContext.DBContextType.APP;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // The host is compared ignoring case; this code only ever switches the preference on,
        // never off.
        if (data != null && "eventSplashForScreenShots".equalsIgnoreCase(data.getHost()))
        {
            PreferencesHelper.setIsScreenshotMode(true);
        }
        // The extra wins; the link's event_oid is only used when no extra was passed.
        event = getIntent().getParcelableExtra("com.pelnenix.activeEvent");
        String eventOid = data == null ? null : data.getQueryParameter("event_oid");
        // An oid that is not yet in the database still yields an Event with just that oid, so
        // prepareEvent can have it downloaded.
        if (event == null && eventOid != null)
        {
            event = SyncObject.findFirstByOid(Event.class, eventOid);
            if (event == null)
            {
                event = new Event();
                event.setOid(eventOid);
            }
        }
        if (event == null)
        {
            event = Event.getSelectedEvent();
        }
        TextView title = (TextView) findViewById(R.id.flow_splash_title);
        // Falls back to the app name when there is no event or the event has no name.
        title.setText(event != null && event.getName() != null ? event.getName() : getString(com.pelnenix.bearing.R.string.app_name));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Registered before StartupService starts, so the SPLASH_TASK broadcasts it sends during
        // startup can reach this receiver.
        registerReceiver();
        if (StartupService.startupTaskNeeded())
        {
            startService(new Intent(this, StartupService.class));
        }
        else
        {
            prepareEvent();
        }
    }

    @Override
    protected void onStop()
    {
        // Broadcasts sent while stopped are missed, but the next onStart registers again and
        // repeats the startup check, which resumes the flow.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onStop();
    }

    private void registerReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ("com.pelnenix.SPLASH_TASK_PROGRESS".equals(action))
                {
                    // A missing "progress" extra gives -1, which showProgress ignores, leaving the
                    // bar unchanged.
                    showProgress(intent.getIntExtra("progress", -1), intent.getStringExtra("message"));
                }
                else if ("com.pelnenix.SPLASH_TASK_FINISHED".equals(action))
                {
                    prepareEvent();
                }
                else if (event != null && event.getOid().equals(intent.getStringExtra(EventDownloadService.EXTRA_EVENT_OID)))
                {
                    // Download results count only for this splash's event; of the four filtered
                    // actions only PREPARE_FAILED can reach the else branch.
                    if (EventDownloadService.ACTION_PREPARE_SUCCESS.equals(action))
                    {
                        // Reruns prepareEvent, which reloads the event from storage so its
                        // downloaded state is read again.
                        prepareEvent();
                    }
                    else
                    {
                        CCLogger.warn(TAG, "onReceive", "event " + event.getOid() + " could not be prepared");
                        openEventDirectory();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        filter.addAction(EventDownloadService.ACTION_PREPARE_SUCCESS);
        filter.addAction(EventDownloadService.ACTION_PREPARE_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void showProgress(int progress, String message)
    {
        // Negative values leave the bar alone and larger ones are capped, e.g. 130 shows as 100.
        if (progress >= 0)
        {
            ((ProgressBar) findViewById(R.id.flow_splash_progress)).setProgress(Math.min(progress, 100));
        }
        if (message != null)
        {
            ((TextView) findViewById(R.id.flow_splash_message)).setText(message);
        }
    }

    /**
     * Opens the guide at once for a downloaded event, else has the event fetched first. The event
     * is read again, as startup may just have unpacked it.
     */
    private void prepareEvent()
    {
        // The oid lookup picks up a copy written by startup or a download; without one the current
        // object is kept.
        Event stored = event == null ? null : SyncObject.findFirstByOid(Event.class, event.getOid());
        if (stored != null)
        {
            event = stored;
        }
        if (event == null)
        {
            openEventDirectory();
        }
        else if (event.isDownloaded())
        {
            openGuide();
        }
        else
        {
            if (DEBUG) CCLogger.log(TAG, "prepareEvent", "fetching event " + event.getOid());
            // The bar restarts at 0 with the downloading message.
            showProgress(0, getString(com.pelnenix.bearing.R.string.authentication_downloading_event));
            // The outcome comes back as PREPARE_SUCCESS or PREPARE_FAILED carrying this oid and is
            // handled in the receiver.
            EventDownloadService.preparingEvent(this, event.getOid());
        }
    }

    private void openGuide()
    {
        // Stores the event as selected and passes it under the same extra key that onCreate reads.
        Event.setSelectedEvent(event);
        Intent intent = new Intent(this, EventGuideController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
        // Finishing takes the splash off the back stack, so going back from the guide does not
        // land here again.
        finish();
    }

    private void openEventDirectory()
    {
        startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        finish();
    }
}

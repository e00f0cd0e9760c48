/*
 * Runs one-shot synchronization jobs on the IntentService worker thread, picked by an action
 * string carried in the starting Intent. The static starters build an Intent with that action and
 * a caller-supplied reason and hand it to startService. onHandleIntent reads both extras, logs
 * them when sync debugging is on, and dispatches to one sync routine, falling back to the full
 * downsync for a missing or unknown action. Each routine builds a fresh sync object, runs its
 * blocking sync, and treats interruption as a logged, non-fatal end. Contact sync bypasses the
 * service and runs on the caller's thread or on the AsyncTask thread pool.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizationService extends IntentService {
    private static final String TAG = SynchronizationService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * onHandleIntent matches the action with equals, so these values must be exactly the strings
     * the starters put in.
     */
    private static final String EXTRA_ACTION = "action";
    private static final String ACTION_ATTENDEES = "attendees";
    private static final String ACTION_THEME = "theme";
    private static final String ACTION_NOTIFICATIONS = "notifications";
    private static final String ACTION_USER = "user";

    /**
     * The reason is only written to the debug log; it never changes which sync runs.
     */
    private static final String EXTRA_REASON = "reason";

    public SynchronizationService() {
        // The name labels the IntentService worker thread, which handles queued intents one at a
        // time.
        super(TAG);
    }

    /**
     * Returns as soon as the Intent is queued; the sync runs later on the worker thread, so
     * attendee data need not be fresh on return, and each call queues its own run.
     */
    public static void syncAttendees(Context c, String reason) {
        Intent i = new Intent(c, SynchronizationService.class);
        i.putExtra(EXTRA_ACTION, ACTION_ATTENDEES);
        i.putExtra(EXTRA_REASON, reason);
        c.startService(i);
    }

    public static void syncUser(Context c, String reason) {
        Intent i = new Intent(c, SynchronizationService.class);
        i.putExtra(EXTRA_ACTION, ACTION_USER);
        i.putExtra(EXTRA_REASON, reason);
        c.startService(i);
    }

    public static void syncNotifications(Context c, String reason) {
        Intent i = new Intent(c, SynchronizationService.class);
        i.putExtra(EXTRA_ACTION, ACTION_NOTIFICATIONS);
        i.putExtra(EXTRA_REASON, reason);
        c.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Either extra may be null; a null or unrecognised action fails every equals check below
        // and ends in syncAll.
        String reason = intent.getStringExtra(EXTRA_REASON);
        String action = intent.getStringExtra(EXTRA_ACTION);

        if (DEBUG) {
            CCLogger.log(TAG, "onHandleIntent", "action " + action + ", reason " + reason);
        }

        // Putting the constant first keeps a null action from throwing.
        if (ACTION_ATTENDEES.equals(action)) {
            syncAttendees();
        }
        else if (ACTION_THEME.equals(action)) {
            syncTheme();
        }
        else if (ACTION_USER.equals(action)) {
            syncUser();
        }
        else if (ACTION_NOTIFICATIONS.equals(action)) {
            syncNotifications();
        }
        else {
            syncAll();
        }
    }

    protected void syncAll() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncAll", "starting");
        }

        // The whole pass is delegated to the downsync manager held by the SynchronizationClient
        // singleton; this method only adds the start and finish log lines.
        SynchronizationClient.getInstance().getDownsyncManager().sync();

        if (DEBUG) {
            CCLogger.log(TAG, "syncAll", "finished");
        }
    }

    protected void syncNotifications() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncNotifications", "starting");
        }

        // A new AtomicBoolean starts false and is made per run, so no flag carries over between
        // runs.
        NotificationSync notificationSync = new NotificationSync(null, new AtomicBoolean());
        try {
            notificationSync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncNotifications", "finished");
            }
        }
        catch (InterruptedException e) {
            // Interruption ends this run without rethrowing, and the service goes on to the next
            // queued intent.
            if (DEBUG) {
                CCLogger.warn(TAG, "syncNotifications",  "interrupted");
            }
        }
    }

    protected void syncUser() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncUser", "starting");
        }

        UserSync userSync = new UserSync();
        try {
            userSync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncUser", "finished");
            }
        }
        catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncUser",  "interrupted");
            }
        }
    }

    /**
     * Blocks the calling thread until contactSync.sync returns, and runs outside the service
     * queue.
     */
    public static void syncContacts() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncContacts", "starting");
        }

        ContactSync contactSync = new ContactSync(null, null);
        try {
            contactSync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncAttendees", "finished");
            }
        }
        catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncAttendees",  "interrupted");
            }
        }
    }
    public static void syncContactsAsync() {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting on
        // the default serial executor; it returns nothing to the caller and can overlap a sync
        // running in the service.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (DEBUG) {
                    CCLogger.log(TAG, "syncContactsAsync", "starting");
                }

                ContactSync contactSync = new ContactSync(null, null);
                try {
                    contactSync.sync();
                    if (DEBUG) {
                        CCLogger.log(TAG, "syncAttendees", "finished");
                    }
                }
                catch (InterruptedException e) {
                    if (DEBUG) {
                        CCLogger.warn(TAG, "syncAttendees", "interrupted");
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void syncAttendees() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncAttendees", "starting");
        }

        AttendeeSync attendeeSync = new AttendeeSync();
        try {
            attendeeSync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncAttendees", "finished");
            }
        }
        catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncAttendees",  "interrupted");
            }
        }
    }

    protected void syncTheme() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncTheme", "starting");
        }

        // ThemeSync gets its own fresh false flag, as in syncNotifications.
        ThemeSync themeSync = new ThemeSync(new AtomicBoolean());
        try {
            themeSync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncTheme", "finished");
            }
        }
        catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncTheme",  "interrupted");
            }
        }
    }

}

package com.pelnenix.bearing.client.startup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Background service that takes care of event unpacking, app db copies etc.,
 * depending on the startup task state.
 *
 * Progress is published through LocalBroadcastManager so that the interested
 * components stay decoupled from the StartupService.
 */
public class StartupService extends IntentService {

    private static final String TAG = StartupService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_APP_SPLASH;

    /**
     * Shared by every BundledEventUnpackDelegate. It broadcasts on the application context, so it
     * doesn't need this service's context.
     */
    public PublishUnpackedProgressDelegate mPublishUnpackedProgressDelegate =
            new PublishUnpackedProgressDelegate();

    /**
     * Selects the start offset and range used by totalForProgress. onHandleIntent moves it from
     * INIT to UNPACK_APP_DB, and to UNPACK_EVENTS only when events are unpacked.
     */
    private StartupState state = StartupState.INIT;

    public StartupService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        //Re-initalize the analytics svc
        AnalyticsEngine.resetReleaseVersion();

        //Broadcast that we are starting
        Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        //Publish the total progress of what we are about to do
        broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                .putExtra("progress", state.totalForProgress(0));
        // In INIT, totalForProgress(0) is ceil(0) = 0. This intent object is reused below, so its
        // extras carry over to later sends.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // Must run before the flag check below. A database recopy clears the startup-finished
        // flag, which forces the events to be unpacked again into the new database.
        initDbAndFileSystem();

        // Stays in effect for the final progress report when the events were already unpacked.
        state = StartupState.UNPACK_APP_DB;

        //Unpack the bundled events if the startup task has not finished yet
        if (!PreferencesHelper.getIsAppStartupTaskFinished()) {


            state = StartupState.UNPACK_EVENTS;
            // Goes out on the reused progress intent, so it still carries the INIT progress of 0.
            broadcastIntent.putExtra("message",
                    getResources().getString(R.string.cc_dialog_unpacking_events));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            unpackPackagedEvents();
        }

        //Publish the total progress of what we just did
        broadcastIntent.putExtra("progress", state.totalForProgress(100));
        // The message extra set above is still on this intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        doSecondaryStartup();

        //Publish that we are done
        broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        //No need to continue
        PreferencesHelper.setIsAppStartupTaskFinished(true);
        // The finished flag is written only after every step above. A run that had cleared it and
        // was interrupted is therefore repeated on the next launch.
        stopSelf();
    }

    /**
     * Returns the result of the bundled db inflate, or true when no recopy was needed. The asset
     * file system is set up on every call.
     */
    protected boolean initDbAndFileSystem() {
        boolean retval = true;
        DataMigrationManager mgr = DataMigrationManager.getInstance();
        if (mgr.databaseRecopyNeeded()) {

            // Cleared before the recopy. If the copy is interrupted, startupTaskNeeded still
            // returns true and the bundled events are unpacked again.
            PreferencesHelper.setIsAppStartupTaskFinished(false);

            DatabaseManager dbManager = new DatabaseManager();
            retval = dbManager.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
                @Override
                public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
                    // Clamped so receivers only ever see 0 to 100 from this phase.
                    if (percentComplete < 0)
                        percentComplete = 0;
                    if (percentComplete > 100)
                        percentComplete = 100;

                    Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                            .putExtra("progress", percentComplete);
					LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(broadcastIntent);
                }

                @Override
                public void processDidError(Object runningObject, final String errorMessage, Exception exception) {

                }

                @Override
                public void processDidComplete(Object runningObject, String completionMessage) {
                    // Recorded only on completion; the error callback leaves the stored version as
                    // it was.
                    PreferencesHelper.setAppDbVersion(114);
                }

                @Override
                public void processDidBeginTask(Object runningObject, String newStateMessage) {

                }
            });

            // If we had to recopy the database, chances are it's because the user upgraded the app.
            // Everything we had in memory is now obsolete, so tell the singleton User instance
            // to reload itself.  Otherwise, differences between the data in memory and the new database could
            // cause anything from silent failures to crashes.
            User.getInstance().reload();

            // Lets components holding user data refresh after the reload above.
            Intent broadcastIntent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcastIntent);

        }
        StorageManager.initAssetFileSystem();
        return retval;
    }

    protected void unpackPackagedEvents() {

        BundledEventUnpacker unPacker = new BundledEventUnpacker();
        if (!unPacker.isEmpty()) {
            int count = unPacker.getCount();
            // Splits 40 progress points across the events, rounding up. For example, 3 events get
            // 14 each, so the accumulator reaches 42 after the last one.
            int increment = (int)Math.ceil(40.0F / count);
            int accumulator = 0;
            BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(
                    mPublishUnpackedProgressDelegate, increment, state.totalForProgress(accumulator));
            for (int i = 0; i < count; i++) {
                unPacker.next(delegate);
                accumulator += increment;
                // Each later unpack reports relative to the total set here, which marks where the
                // next event starts.
                delegate.setTotalProgress(state.totalForProgress(accumulator));
            }
        }
    }

    public void doSecondaryStartup() {
        //Start the analytics engine
        if (DEBUG) CCLogger.log(TAG, "doSecondaryStartup", "starting analytics engine");
        AnalyticsEngine.startAnalytics();
    }

    /**
     * True when the database must be recopied or the last startup run did not finish. These are
     * the same two conditions onHandleIntent acts on.
     */
    public static boolean startupTaskNeeded() {
        DataMigrationManager migrationManager = DataMigrationManager.getInstance();
        boolean isDbRecopyNeeded = migrationManager.databaseRecopyNeeded();
        return isDbRecopyNeeded || !PreferencesHelper.getIsAppStartupTaskFinished();
    }

    /**
     * Progress phases. Start values and ranges are divided by 85; for example, UNPACK_EVENTS
     * starts at 20/85 ≈ 0.235 with a range of 40/85 ≈ 0.471.
     */
    private static enum StartupState {

        INIT(0, 20),
        UNPACK_EVENTS(20, 40),
        UNPACK_APP_DB(60, 25);

        private float _value;
        private float _maxForState;

        StartupState(float value, float maxForState) {
            // Start values and ranges are scaled against a total of 85.
            _value = value/85;
            _maxForState = maxForState/85;
        }

        public float value() {
            return _value;
        }

        public float maxFoState() {
            return _maxForState;
        }

        /**
         * Caps progress at 100 but sets no lower bound. The start value is scaled like the phase's
         * share, so progress 0 gives 0 for INIT and ceil(23.5) = 24 for UNPACK_EVENTS.
         */
        public int totalForProgress(int progress) {
            int toReturn = 0;

            if (progress > 100) {
                progress = 100;
            }
            float percent = (float)progress * maxFoState() / 100;
            float total = (value() + percent) * 100;

            toReturn = (int)Math.ceil(total);

            if (toReturn == 0 && DEBUG)
                CCLogger.log(TAG, "totalForProgress", String.format("zero encountered. progress = %s", progress));

            return toReturn;
        }
    }

    public static class PublishUnpackedProgressDelegate {

        /**
         * Drops the update silently when the application context is null.
         */
        public void publishUnpackProgress(int progressPrecentage) {
            Context context = ApplicationDelegate.getContext();
            if (context != null) {
                Intent broadcastIntent = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS")
                        .putExtra("progress", progressPrecentage);
                LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
            }
        }
    }
}

/*
 * Checks app start. The first test listens to the splash task's local broadcasts while the bundled
 * event is unpacked and the guide opens. It checks that the broadcasts start and finish in order,
 * show the unpacking message and report rising progress. The second test lowers the stored
 * database version so that the next launch reruns the startup task. It then checks that the
 * bundled event is back, the version is updated and the signed-in user survives.
 */
package com.pelnenix.bearing.client.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * App start: the first start unpacks the bundled events and broadcasts its progress, then
 * the splash opens the guide.
 */
public class StartupServiceTest extends AppTest
{
    @Test
    public void firstStartUnpacksTheBundledEventThenTheGuideOpens()
    {
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.pelnenix.SPLASH_TASK_STARTED");
        filter.addAction("com.pelnenix.SPLASH_TASK_PROGRESS");
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        // The receiver is registered before the guide opens so that the whole start sequence,
        // first to last, is captured.
        LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);

        EventGuideController guide = AppHost.openGuide("EVBUNDLE01");

        assertEquals("com.pelnenix.SPLASH_TASK_STARTED", broadcasts.get(0).getAction());
        assertEquals("com.pelnenix.SPLASH_TASK_FINISHED", broadcasts.get(broadcasts.size() - 1).getAction());
        List<Integer> progress = new ArrayList<>();
        boolean unpackingShown = false;
        for (Intent intent : broadcasts)
        {
            if (intent.hasExtra("progress"))
            {
                progress.add(intent.getIntExtra("progress", -1));
            }
            // Any broadcast whose message equals the unpacking text marks it as shown, and |=
            // keeps the flag true once set.
            unpackingShown |= AppHost.app().getString(R.string.cc_dialog_unpacking_events).equals(intent.getStringExtra("message"));
        }
        assertTrue(unpackingShown);
        // Progress must be reported more than three times, never above 100, and still rising at
        // the end, with the last value above the one before it; the list is printed if this fails.
        assertTrue(progress.toString(), progress.size() > 3 && Collections.max(progress) <= 100
                && progress.get(progress.size() - 1) > progress.get(progress.size() - 2));

        Event event = SyncObject.findFirstByOid(Event.class, "EVBUNDLE01");
        assertTrue(event.isDownloaded());
        assertEquals("Sample Conference", guide.getTitle().toString());
        assertEquals("EVBUNDLE01", Event.getSelectedEventOid());
    }

    @Test
    public void newAppDatabaseVersionRecopiesTheDatabaseUnpacksAgainAndKeepsTheUser() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
        AppHost.launch(launcher);
        String name = "upgrade" + System.nanoTime();
        AppHost.signIn(name);
        // Deleting the bundled event shows whether the new database version unpacks it again.
        SyncObject.findFirstByOid(Event.class, "EVBUNDLE01").delete();

        // the app was updated to one that brings another database version
        PreferencesHelper.setAppDbVersion(113);
        // Storing 113 makes the stored version differ from the app's, so a startup task is needed.
        assertTrue(StartupService.startupTaskNeeded());
        EventDirectoryController directory = AppHost.launch(launcher);

        assertFalse(StartupService.startupTaskNeeded());
        assertEquals(114, PreferencesHelper.getAppDbVersion());
        assertTrue(SyncObject.findFirstByOid(Event.class, "EVBUNDLE01").isDownloaded());
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertEquals(name + "@example.com", User.getInstance().getIdent());
        // The directory screen stays open rather than finishing.
        assertFalse(directory.isFinishing());
    }
}

/*
 * Launches the app through a launcher intent, as the home screen would, and checks that the
 * first-launch startup task finishes before the event directory shows. The before and after checks
 * of the startup flag only mean something because the task is still pending when the test begins.
 */
package com.pelnenix.bearing.client.startup;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryFragment;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app starts as the launcher starts it: first-launch startup finishes and the event directory
 * takes the screen.
 */
public class StartupTest extends AppTest
{
    @Test
    public void launcherRunsFirstLaunchStartupThenShowsTheDirectory()
    {
        // Precondition: nothing has run the startup task yet in this test, or the checks after
        // launch would prove nothing.
        assertTrue(StartupService.startupTaskNeeded());

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppHost.app().getPackageName());
        // The launched activity is taken as the directory controller, whose fragments are read
        // below.
        EventDirectoryController directory = AppHost.launch(launcher);

        assertTrue(PreferencesHelper.getIsAppStartupTaskFinished());
        assertFalse(StartupService.startupTaskNeeded());
        // The directory is mounted under the tag centerFragment, and being resumed means it is on
        // screen, not just attached.
        Fragment center = directory.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(center instanceof EventDirectoryFragment);
        assertTrue(center.isResumed());
    }
}

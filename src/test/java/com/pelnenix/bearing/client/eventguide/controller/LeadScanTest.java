/*
 * Covers badge scanning for leads: an exhibitor is signed in, opens Lead Scanning from the side
 * navigation and presses Scan, which launches LeadScanController. The controller starts the ZXing
 * scan intent for a result, and scanned hands it the scanner's answer through Robolectric's
 * receiveResult. The first test reads the stored scan back through ScansDatabase, checks that the
 * list shows it as uploaded, and follows the lead survey on to the next scan. The second test
 * leaves the scan intent with no handler and expects an install prompt.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.EventGuideFixture;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lead scanning: an exhibitor opens Lead Scanning from the side navigation and scans a
 * badge; the scanner app's answer is stored as a lead, uploaded and listed with the hub's names, and
 * the lead survey opens.
 */
public class LeadScanTest extends AppTest
{
    @Test
    public void scannedBadgeIsStoredListedAndUploaded() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.signIn("exhibitor");
        EventGuideFixture.tapSideNavigation(guide, "Lead Scanning");
        Activity leads = AppHost.launchNext(guide);
        EventGuideFixture.find(leads.getWindow().getDecorView(), "Scan").performClick();

        LeadScanController controller = AppHost.launchNext(leads);
        // An OK result carries the scanned code and its format in the extras that the ZXing
        // scanner uses.
        scanned(controller, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HD2").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Each ScansDatabase is closed right after reading, and scans are queried by event oid.
        ScansDatabase db = new ScansDatabase(AppHost.app());
        List<Scan> scans = db.getScans("HUBEV01");
        db.close();
        assertEquals(1, scans.size());
        assertEquals("HD2", scans.get(0).getRawCode());
        assertTrue(scans.get(0).isUploaded());
        // The leads screen shows the hub's person and organisation names for the code next to its
        // "Uploaded" status.
        assertTrue(AppHost.texts(leads.getWindow().getDecorView()).containsAll(Arrays.asList("Tom Berg", "Portside", "Uploaded")));

        // the lead survey opens; its Done goes on to the next scan, which the user cancels
        Intent request = shadowOf(controller).getNextStartedActivity();
        // Robolectric records started activities without running them, so the survey is launched
        // by hand from the recorded intent.
        Activity survey = AppHost.launch(request);
        assertTrue(AppHost.texts(survey.getWindow().getDecorView()).contains("Survey 7002"));
        EventGuideFixture.find(survey.getWindow().getDecorView(), "Done").performClick();
        // The survey's result code and intent go back to the controller as the answer to the
        // request that started it.
        shadowOf(controller).receiveResult(request, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        AppHost.settle();
        // After the survey, the controller starts a fresh LeadScanController for the next badge
        // and finishes itself.
        LeadScanController next = AppHost.launchNext(controller);
        assertTrue(controller.isFinishing());
        // Cancelling the scanner finishes the new controller and stores nothing, so the event
        // still holds one scan.
        scanned(next, Activity.RESULT_CANCELED, null);
        assertTrue(next.isFinishing());
        db = new ScansDatabase(AppHost.app());
        assertEquals(1, db.getScans("HUBEV01").size());
        db.close();
    }

    /** Without a scanner app the scan screen offers to install one and stays open. */
    @Test
    public void withoutAScannerAppTheScanScreenOffersToInstallIt() throws Exception
    {
        GuideActivity guide = EventGuideFixture.openGuide("HUBEV01");
        EventGuideFixture.signIn("exhibitor");
        EventGuideFixture.tapSideNavigation(guide, "Lead Scanning");
        Activity leads = AppHost.launchNext(guide);
        // With activity checking on, Robolectric only starts intents that some activity resolves,
        // so the scanner intent finds no handler.
        shadowOf(AppHost.app()).checkActivities(true);
        EventGuideFixture.find(leads.getWindow().getDecorView(), "Scan").performClick();
        LeadScanController controller = AppHost.launchNext(leads);

        // Instead of failing, the controller shows an install dialog and keeps running.
        android.app.AlertDialog install = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        assertEquals("Install Barcode Scanner?", shadowOf(install).getTitle().toString());
        assertTrue(!controller.isFinishing());
    }

    /** The scanner app the controller started answers. */
    private static void scanned(LeadScanController controller, int resultCode, Intent result)
    {
        // The controller must already have started a scan request, because
        // getNextStartedActivityForResult takes the recorded request and the assertion pins its
        // action.
        ShadowActivity.IntentForResult scanner = shadowOf(controller).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        shadowOf(controller).receiveResult(scanner.intent, resultCode, result);
        AppHost.settle();
    }
}

/*
 * Runs one scan, one lead and one survey per activity instance. On first creation it launches a
 * barcode scan through ZXing's IntentIntegrator. The scanned code is stored as a lead in the local
 * scans database, the upload service is started and an analytics event is logged. If the user has
 * a lead survey, it is launched through the polling SDK. After the survey returns, or at once when
 * there is no survey or it fails to launch, scanNext starts a fresh instance with the same active
 * event and finishes this one. The active event is restored and saved through ActiveEventHelper,
 * which is given this activity as its context.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.pollingsdk.client.SurveyPollingInitializer;
import com.pelnenix.util.OidGenerator;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LeadScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {

    /**
     * Read at the end of onCreate and whenever the helper asks for the active event.
     */
    private Event event;

    /**
     * Last scanned code, kept across recreation under the key "scanResult".
     */
    private String scanResult;
    /**
     * Non-null when the scan call returned a dialog; onActivityResult keeps the activity open
     * while it is set.
     */
    private AlertDialog installScannerAppDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event field is read at the end of onCreate, so it must be set by this point.
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // Only a fresh creation starts a scan; a recreated instance restores the saved result
        // instead of scanning again.
        if (savedInstanceState == null) {
            installScannerAppDialog = IntentIntegrator.initiateScan(this);
            scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }
        // Initializes the polling SDK for the current event before any survey can launch.
        SurveyPollingInitializer.getInstance().initializePollingSDK(event.getOid());
    }

    @Override
    protected int specifyContentViewId() {
        return ((-1));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
        outState.putString("scanResult", scanResult);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returns null when the request code does not belong to the scanner.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            this.scanResult = scanResult.getContents();
            addAsLeadAndFillOutSurvey(this.scanResult, scanResult.getFormatName());
        } else if (scanResult == null && (requestCode == 555)) {
            scanNext();
        }
        // No scanned code and no install dialog, e.g. a cancelled scan, closes the activity.
        if (this.scanResult == null) {
            // stay here while the scanner app install dialog is shown
            if (installScannerAppDialog == null) {
                finish();
            }

        } else {
            // Only the trimmed copy is kept for saving.
            this.scanResult = this.scanResult.trim();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a result is handled before this clears it.
        scanResult = null;
    }

    /**
     * Carries the active event into a new instance of this activity, and finishes this one so that
     * finished scans do not pile up on the back stack.
     */
    private void scanNext() {
        Bundle extras = new Bundle();
        extras = ActiveEventHelper.bundleActiveEvent(this, extras);
        Intent intent = new Intent(LeadScanController.this, LeadScanController.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void addAsLeadAndFillOutSurvey(String scanResult, String scanContentType) {
        // The lead is stored before any survey, so it is kept even if the survey never runs.
        final Scan scannedLead = addAsLead(scanResult, this);

        // get current user's organization oid
        final Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // The organization oid is looked up for the active event and logged with the lead.
        final String organizationOid = User.getInstance().getOrganizationOidForEvent(activeEvent.getOid());

        // event log analytics event for scanning lead
        AnalyticsEngine.logEventLeadAction(
                activeEvent,
                organizationOid,
                scannedLead.getOid(),
                scanContentType,
                User.getInstance().getOid());

        // check to see if user has simple survey assigned to them for lead capture
        // if none is assigned, continue with the next scan
        final Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();
        // With no survey assigned the loop goes straight to the next scan.
        if (null == survey) {
            scanNext();
        } else {
            //Define the surveyId
            final Long surveyId = survey.getCventSurveyId();
            // CVENT SURVEY CALLBACK
            final LaunchStatus launchStatusCallback = new LaunchStatus () {
                @Override
                public void call(LaunchStatus.LaunchStateEnum launchState) {
                    switch (launchState) {
                        case SUCCESS:
                            startActivityForResult(new Intent(LeadScanController.this, PollingSDKActivity.class), 555);
                            break;
                        default:
                            SimpleAlertDialogBuilder.showSingleButtonDialogWithoutTitle(LeadScanController.this,
                                    R.string.message_survey_not_available, android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            scanNext();
                                        }
                                    });
                            break;
                    }
                    SurveyHelper.isPreparingToLaunchSurvey = false;
                }
            };
            //Define a surveyContext to identify this session
            UUID surveyContext = Survey.generateSurveyContext(
                    Event.getSelectedEventOid(),
                    surveyId.toString(),
                    scannedLead.getOid());
            //Define your metadata object with some dynamic extra data
            Map<String, Object> metaData = new HashMap<>();
            // Tags the survey response with the lead it belongs to.
            metaData.put("entityType", "Lead");
            metaData.put("entityOid", scannedLead.getOid());
            //Launch the survey

            SurveyHelper.launchSurvey(
                    survey,
                    surveyContext,
                    metaData,
                    null,
                    null,
                    ActiveEventHelper.getActiveEvent(this),
                    launchStatusCallback);
        }
    }

    /**
     * Builds a Scan from the code, the selected event, the user's submit URL and a new oid. The
     * database is opened and closed for each scan. An id of -1 after addScan gets the failure
     * toast, and the upload service is started either way.
     */
    private Scan addAsLead(String scanResult, Context context) {
        Scan scan = new Scan(scanResult, Event.getSelectedEventOid(), User.getInstance().getLeadSubmitUrl(), OidGenerator.generateOidString());
        ScansDatabase db = new ScansDatabase(context);
        db.addScan(scan);
        db.close();
        if (scan.getId() != -1L) {
            showToast(getString(R.string.scanning_adding_lead_succeeds_message));
        } else {
            showToast(getString(R.string.scanning_adding_lead_fails_message));
        }
        ScansUploadingService.startService(context, "new-lead");
        return scan;
    }

    public void showToast(String toastText) {
        // Empty or null text shows nothing.
        if(!TextUtils.isEmpty(toastText)) {
            // vertical offset of the toast from the top of the screen
            int padding = 20;

            // LENGTH_LONG keeps the result visible longer while the scanner relaunches.
            Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);

            // show the toast at the top, offset by the padding
            toast.setGravity(Gravity.TOP, 0, padding);
            toast.show();
        }
    }

    @Override
    public Event getActiveEvent() {
        // Used by ActiveEventHelper when saving and bundling the active event.
        return event;
    }

    @Override
    public void setActiveEvent(Event activeEvent) {
        // Lets ActiveEventHelper supply the event it restores.
        this.event = activeEvent;
    }
}

/*
 * Uploads each pending scanned lead to its submit URL on the IntentService worker thread, one
 * synchronous POST at a time. Without a network or a signed-in user it does nothing, and every
 * scan stays pending. A successful upload merges any names from the hub's answer into the scan and
 * marks it uploaded; only then is the scan written back. Failed scans and scans with no URL stay
 * pending. One local broadcast follows when at least one scan was uploaded.
 */
package com.pelnenix.bearing.client.leadscanning;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the scanned leads that are still only on the device, each to the submit url it was
 * scanned with. A lead the hub takes is marked uploaded (with the names the hub answers with);
 * the others wait for the next start. When any was uploaded the local broadcast
 * "com.pelnenix.scansUploaded" goes out.
 */
public class ScansUploadingService extends IntentService
{
    private static final String TAG = ScansUploadingService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    public ScansUploadingService()
    {
        super(TAG);
    }

    public static void startService(Context context, String reason)
    {
        Intent intent = new Intent(context, ScansUploadingService.class);
        // The reason is used only in the debug log.
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "started: " + intent.getStringExtra("reason"));
        if (!NetworkAvailabilityCheck.isNetworkAvailable() || !AuthenticationHelper.isAuthenticated())
        {
            return;
        }
        ScansDatabase db = new ScansDatabase(this);
        int uploaded = 0;
        try
        {
            for (Scan scan : db.getPendingScans())
            {
                if (!TextUtils.isEmpty(scan.getSubmitUrl()) && upload(scan))
                {
                    // The scan is saved only after upload returned true, so the uploaded flag and
                    // the merged names reach the database together. The finally block closes the
                    // database even if an upload throws.
                    db.updateScan(scan);
                    uploaded++;
                }
            }
        }
        finally
        {
            db.close();
        }
        if (uploaded > 0)
        {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.scansUploaded"));
        }
    }

    private boolean upload(Scan scan)
    {
        // The body is a lead object with oid, raw_code and event_oid, plus access_token. A JSON
        // failure here returns false and leaves the scan untouched.
        JSONObject body = new JSONObject();
        try
        {
            JSONObject lead = new JSONObject();
            lead.put("oid", scan.getOid());
            lead.put("raw_code", scan.getRawCode());
            lead.put("event_oid", scan.getEventOid());
            body.put("lead", lead);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "upload", "could not build the lead", e);
            return false;
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(scan.getSubmitUrl(), body);
        if (result == null || !result.isSuccess())
        {
            CCLogger.warn(TAG, "upload", "lead " + scan.getOid() + " not uploaded: " + (result == null ? null : result.getError()));
            return false;
        }
        JSONObject answer = result.getResult() == null ? null : result.getResult().getJSONObject();
        JSONObject lead = answer == null ? null : answer.optJSONObject("lead");
        if (lead != null)
        {
            // isNull is also true for a missing key, so a null or absent name keeps the local
            // value. For example, an answer with first_name Ann and last_name null sets the first
            // name only.
            scan.setFirstName(lead.isNull("first_name") ? scan.getFirstName() : lead.optString("first_name", scan.getFirstName()));
            scan.setLastName(lead.isNull("last_name") ? scan.getLastName() : lead.optString("last_name", scan.getLastName()));
            scan.setOrganizationName(lead.isNull("organization_name") ? scan.getOrganizationName() : lead.optString("organization_name", scan.getOrganizationName()));
        }
        // This is set even when the answer has no lead object, because a successful response alone
        // counts as uploaded.
        scan.setUploaded(true);
        return true;
    }
}

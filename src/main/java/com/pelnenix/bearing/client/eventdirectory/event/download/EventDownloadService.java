/*
 * Runs on an IntentService worker, which takes queued intents one at a time. preparingEvent and
 * downloadEvent start it with an action and the event oid, and onHandleIntent sends them to
 * prepare or straight to download. Both paths end in download. It marks the event in
 * cachedDownloadInfo, fetches the package bytes synchronously through the shared Volley queue,
 * parses them as JSON, hands them to EventModuleManager.installEvent and then unmarks the event.
 * Results go out as local broadcasts keyed by EXTRA_EVENT_OID, and ProgressReporter turns the
 * installer's progress into download.progress broadcasts carrying EXTRA_PROGRESS.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.net.httpclient.VolleyByteArrayRequest;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Downloads event packages from the hub and installs them, one request at a time on its worker
 * thread, and reports the outcome through local broadcasts carrying the event oid. While a
 * download runs, its event is listed in the app setting cachedDownloadInfo, so the files of a
 * download that never finished can be removed later.
 */
public class EventDownloadService extends IntentService
{
    private static final String TAG = EventDownloadService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DOWNLOADER;

    public static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";
    public static final String EXTRA_PROGRESS = "EventDownloadService.Extra.Progress";
    /**
     * Carries the whole event record so the download path can usually start without fetching it;
     * only downloadEvent fills it, so it stays private.
     */
    private static final String EXTRA_EVENT_JSON = "EventDownloadService.Extra.EventJson";

    private static final String ACTION_PREPARE = "com.pelnenix.eventDownloadService.prepare";
    private static final String ACTION_DOWNLOAD = "com.pelnenix.eventDownloadService.download";

    public static final String ACTION_PREPARE_SUCCESS = "com.pelnenix.eventDownloadService.prepare.success";
    public static final String ACTION_PREPARE_FAILED = "com.pelnenix.eventDownloadService.prepare.failed";
    public static final String ACTION_DOWNLOAD_STARTED = "com.pelnenix.eventDownloadService.download.started";
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.pelnenix.eventDownloadService.download.progress";
    public static final String ACTION_DOWNLOAD_SUCCESS = "com.pelnenix.eventDownloadService.download.success";
    public static final String ACTION_DOWNLOAD_FAILED = "com.pelnenix.eventDownloadService.download.failed";

    /**
     * Serves both as the Volley socket timeout and as the wait on the future: 120000 ms, two
     * minutes.
     */
    private static final int DOWNLOAD_TIMEOUT_MS = 120000;

    public EventDownloadService()
    {
        // The name only labels the worker thread.
        super(TAG);
    }

    /**
     * Makes sure the event is on the device, downloading it when it is not, and broadcasts
     * prepare.success or prepare.failed.
     */
    public static void preparingEvent(Context context, String eventOid)
    {
        Intent intent = new Intent(context, EventDownloadService.class);
        intent.setAction(ACTION_PREPARE);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        context.startService(intent);
    }

    /**
     * Downloads (again) the event's package and installs it; broadcasts download.started,
     * download.progress and download.success or download.failed.
     */
    public static void downloadEvent(Context context, Event event)
    {
        Intent intent = new Intent(context, EventDownloadService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra(EXTRA_EVENT_OID, event.getOid());
        // The record travels as JSON text and is parsed back in onHandleIntent.
        intent.putExtra(EXTRA_EVENT_JSON, event.toJSON().toString());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String eventOid = intent.getStringExtra(EXTRA_EVENT_OID);
        if (ACTION_PREPARE.equals(intent.getAction()))
        {
            // A progress of -1 means no EXTRA_PROGRESS extra is attached.
            broadcast(prepare(eventOid) ? ACTION_PREPARE_SUCCESS : ACTION_PREPARE_FAILED, eventOid, -1);
        }
        else if (ACTION_DOWNLOAD.equals(intent.getAction()))
        {
            // download.started goes out before any parsing or network work, so listeners hear it
            // even when the record turns out to be unusable.
            broadcast(ACTION_DOWNLOAD_STARTED, eventOid, -1);
            JSONObject eventJson = null;
            try
            {
                eventJson = new JSONObject(intent.getStringExtra(EXTRA_EVENT_JSON));
            }
            catch (JSONException | NullPointerException e)
            {
                // Either exception leaves eventJson null, and the intent then ends with
                // download.failed without fetching anything.
                CCLogger.error(TAG, "onHandleIntent", "Bad event record for " + eventOid, e);
            }
            // A record without a package URL is replaced by the hub's current record; if that
            // fetch fails, eventJson becomes null and a failure broadcast follows.
            if (eventJson != null && TextUtils.isEmpty(eventJson.optString("database_url")))
            {
                eventJson = fetchEventRecord(eventOid);
            }
            // Short-circuit: download runs only when there is a record.
            boolean success = eventJson != null && download(eventJson);
            broadcast(success ? ACTION_DOWNLOAD_SUCCESS : ACTION_DOWNLOAD_FAILED, eventOid, -1);
        }
    }

    /**
     * The record is fetched again first: after signing in, a private event's record carries the
     * package URL it lacked before.
     */
    private boolean prepare(String eventOid)
    {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event != null && event.isDownloaded())
        {
            // Already installed: success is reported with no network call.
            return true;
        }
        JSONObject eventJson = fetchEventRecord(eventOid);
        return eventJson != null && download(eventJson);
    }

    /** GET <hub>/client/v3/events/<oid>; null when it fails. */
    private static JSONObject fetchEventRecord(String eventOid)
    {
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid).appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        // Each check guards the getter after it, so a transport error, a non-success result or a
        // body that is not a JSON object yields null instead of an exception.
        if (result == null || !result.isSuccess() || result.getResult() == null || result.getResult().getJSONObject() == null)
        {
            CCLogger.warn(TAG, "fetchEventRecord", "No event record for " + eventOid + ": " + (result != null ? result.getError() : null));
            return null;
        }
        return result.getResult().getJSONObject();
    }

    private boolean download(JSONObject eventJson)
    {
        final String eventOid = eventJson.optString("oid");
        String url = eventJson.optString("database_url");
        if (TextUtils.isEmpty(url))
        {
            CCLogger.warn(TAG, "download", "Event " + eventOid + " has no package URL");
            return false;
        }
        // The token is added only for a signed-in user; otherwise the URL is used exactly as the
        // record gives it.
        if (AuthenticationHelper.isAuthenticated())
        {
            url = new CompassUriBuilder(url).appendAccessToken().toString();
        }
        if (DEBUG) CCLogger.log(TAG, "download", url);

        // The event is marked before fetching, so if the process dies mid-download the event stays
        // listed for later cleanup.
        rememberDownload(eventJson, true);
        boolean success = false;
        try
        {
            // fetchBytes blocks this worker thread for up to DOWNLOAD_TIMEOUT_MS. A timeout, an
            // HTTP error or unparsable JSON throws and is caught below, leaving success false.
            byte[] data = fetchBytes(url);
            JSONObject eventPackage = new JSONObject(new String(data, StandardCharsets.UTF_8));
            success = new EventModuleManager(eventJson).installEvent(eventPackage, new ProgressReporter(eventOid));
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "download", "Error downloading event " + eventOid + ": " + e.getLocalizedMessage(), e);
        }
        // Runs after both a success and a caught failure, so only a download interrupted before
        // this point stays listed.
        rememberDownload(eventJson, false);
        return success;
    }

    private static byte[] fetchBytes(String url) throws Exception
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Accept-Encoding", "gzip");
        // The future acts as both the success listener and the error listener; get rethrows a
        // Volley error wrapped in an ExecutionException.
        RequestFuture<byte[]> future = RequestFuture.newFuture();
        VolleyByteArrayRequest request = new VolleyByteArrayRequest(Request.Method.GET, url, future, future, headers);
        // Zero retries with backoff multiplier 1 means a single attempt with a 120 s socket
        // timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(DOWNLOAD_TIMEOUT_MS, 0, 1f));
        NetworkQueue.getInstance().addToRequestQueue(request);
        // Blocking here works because onHandleIntent runs off the main thread, which is where
        // Volley delivers the response.
        return future.get(DOWNLOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /** Adds the event to, or removes it from, the cachedDownloadInfo list. */
    private static synchronized void rememberDownload(JSONObject eventJson, boolean add)
    {
        // Static synchronized, so read-modify-write cycles on the setting made through this method
        // do not interleave. Example: stored [{oid:A},{oid:B}] with add for B gives [A, B], with
        // the new record last; removing A then gives [B].
        String oid = eventJson.optString("oid");
        JSONArray events = new JSONArray();
        String stored = AppSetting.settingValueForName("cachedDownloadInfo");
        try
        {
            // A missing value, or one that is not an array, starts from an empty list; entries
            // that are not objects are dropped.
            JSONArray old = (stored != null && stored.startsWith("[")) ? new JSONArray(stored) : new JSONArray();
            for (int i = 0; i < old.length(); i++)
            {
                JSONObject item = old.optJSONObject(i);
                // Any earlier entry for this oid is dropped, so a repeated add leaves a single
                // entry holding the newest record.
                if (item != null && !oid.equals(item.optString("oid")))
                {
                    events.put(item);
                }
            }
        }
        catch (JSONException e)
        {
            // The array constructor throws before anything is copied, so the list is rebuilt from
            // this event alone, or the setting is removed.
            CCLogger.warn(TAG, "rememberDownload", "dropping unreadable cachedDownloadInfo", e);
        }
        if (add)
        {
            events.put(eventJson);
        }
        // An empty list deletes the setting instead of storing "[]".
        if (events.length() > 0)
        {
            AppSetting.saveSettingValueForName(events.toString(), "cachedDownloadInfo");
        }
        else
        {
            AppSetting.deleteSettingForName("cachedDownloadInfo");
        }
    }

    private static void broadcast(String action, String eventOid, int progress)
    {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        // Only non-negative values attach EXTRA_PROGRESS; callers pass -1 for none.
        if (progress >= 0)
        {
            intent.putExtra(EXTRA_PROGRESS, progress);
        }
        // Local broadcasts reach only receivers registered in this app's process. The application
        // context is used because the method is static.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /** Passes the installer's progress on as download.progress broadcasts. */
    private static final class ProgressReporter implements ILongRunningProcessDelegate
    {
        private final String eventOid;

        ProgressReporter(String eventOid)
        {
            this.eventOid = eventOid;
        }

        /**
         * Start and completion messages are not forwarded; onHandleIntent reports success after
         * installEvent returns.
         */
        @Override
        public void processDidBeginTask(Object runningObject, String newStateMessage)
        {
        }

        @Override
        public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete)
        {
            // percentComplete is passed on unchanged, and receivers read it from EXTRA_PROGRESS.
            broadcast(ACTION_DOWNLOAD_PROGRESS, eventOid, percentComplete);
        }

        @Override
        public void processDidComplete(Object runningObject, String completionMessage)
        {
        }

        @Override
        public void processDidError(Object runningObject, String errorMessage, Exception exception)
        {
            // Only logged here; listeners learn of failure from download.failed, which follows a
            // false result or a caught exception.
            CCLogger.error(TAG, "install", "Event " + eventOid + ": " + errorMessage, exception);
        }
    }
}

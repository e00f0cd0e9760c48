/*
 * Makes sure the polling SDK is initialised once per event with a respondent token.
 * initializePollingSDK records the event under the instance lock and does the lookup on
 * AsyncTask's thread pool. respondentToken first reads the newest matching row from the app
 * database and, failing that, POSTs synchronously to the hub's survey respondent URL and stores
 * the returned token. The worker hands the token to PollingSDK only if the same event is still
 * current; on failure it clears eventOid so that a later call tries again.
 */
package com.pelnenix.pollingsdk.client;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.cvent.pollingsdk.PollingSDK;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Prepares the polling SDK for an event: the device answers surveys as the event's respondent
 * (the signed-in user, else anonymous), whose token the hub gives once and the app database keeps
 * (survey_respondent_access_tokens).
 */
public final class SurveyPollingInitializer
{
    private static final String TAG = SurveyPollingInitializer.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;
    private static final String TABLE = "survey_respondent_access_tokens";

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static SurveyPollingInitializer instance;

    /**
     * Set before the token is known, so a repeat call for the same event while the fetch is
     * running returns early. forget clears it when no token was found.
     */
    private String eventOid;

    private SurveyPollingInitializer()
    {
    }

    public static synchronized SurveyPollingInitializer getInstance()
    {
        if (instance == null)
        {
            instance = new SurveyPollingInitializer();
        }
        return instance;
    }

    /**
     * Hands the event's respondent token to the SDK, fetching it from the hub off the main thread
     * when the device has none yet. Does nothing when the SDK is already set up for that event.
     */
    public synchronized void initializePollingSDK(final String eventOid)
    {
        // A second call for the same event is skipped even if the sign-in state changed between
        // the two calls.
        if (eventOid == null || eventOid.equals(this.eventOid))
        {
            return;
        }
        this.eventOid = eventOid;
        // Read on the calling thread, so the token fetched matches the sign-in state at the time
        // of the call.
        final boolean anonymous = !AuthenticationHelper.isAuthenticated();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The lookup runs outside the lock, so database and network work does not block
                // other calls.
                String token = respondentToken(eventOid, anonymous);
                if (token != null)
                {
                    synchronized (SurveyPollingInitializer.this)
                    {
                        // A newer call may have replaced eventOid during the fetch. If A is called
                        // and then B before A's fetch ends, A's worker finds B here and drops its
                        // token.
                        if (!eventOid.equals(SurveyPollingInitializer.this.eventOid))
                        {
                            return;
                        }
                        PollingSDK.initialize(token);
                    }
                    if (DEBUG) CCLogger.log(TAG, "initializePollingSDK", "ready for " + eventOid);
                }
                else
                {
                    // Clearing the event lets the next call for it try again.
                    forget(eventOid);
                }
            }
        });
    }

    private synchronized void forget(String eventOid)
    {
        // Clears only if the event is still current, so a failed fetch for A cannot wipe a newer
        // B.
        if (eventOid.equals(this.eventOid))
        {
            this.eventOid = null;
        }
    }

    private static String respondentToken(String eventOid, boolean anonymous)
    {
        DatabaseQueryHelper db = StorageManager.getInstance().getDatabaseQueryHelper();
        // Matches rows by event and by anonymous, treating a NULL anonymous as 0; the highest pk
        // wins. Signed-in and anonymous tokens are therefore kept apart.
        List<ContentValues> rows = db.resultsForQuery(DBContext.DBContextType.APP,
                "SELECT access_token FROM " + TABLE + " WHERE event_oid = ? AND IFNULL(anonymous, 0) = ? ORDER BY pk DESC LIMIT 1",
                new String[]{eventOid, anonymous ? "1" : "0"});
        if (!rows.isEmpty())
        {
            return rows.get(0).getAsString("access_token");
        }
        try
        {
            JSONObject body = new JSONObject();
            if (!anonymous)
            {
                // Only a signed-in respondent sends an access token; for anonymous use the body is
                // an empty object.
                body.put("access_token", AuthenticationHelper.getLocalAccessToken());
            }
            // synchronousPost blocks the thread, which is why this method runs on the worker.
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(CompassUriBuilder.getSurveyRespondentUrl(eventOid), body);
            // No result, a failed result, no parsed body or a body that is not a JSON object all
            // lead to a null answer.
            JSONObject answer = result != null && result.isSuccess() && result.getResult() != null ? result.getResult().getJSONObject() : null;
            String token = answer == null ? null : answer.optString("access_token", null);
            if (token == null)
            {
                CCLogger.warn(TAG, "respondentToken", "no respondent for " + eventOid + ": " + (result == null ? null : result.getError()));
                return null;
            }
            ContentValues row = new ContentValues();
            row.put("event_oid", eventOid);
            row.put("access_token", token);
            row.put("anonymous", anonymous ? 1 : 0);
            // Stored so that later calls for the same event and mode take the database branch
            // instead of the network.
            db.insert(DBContext.DBContextType.APP, TABLE, row);
            return token;
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "respondentToken", "could not build the request", e);
            return null;
        }
    }
}

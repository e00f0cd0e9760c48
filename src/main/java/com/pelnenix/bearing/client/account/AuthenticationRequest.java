/*
 * Runs the sign-in as an AsyncTask. onPreExecute and onPostExecute report start and result to the
 * controller on the main thread. doInBackground reads the callback URI and, when it carries a
 * code, posts it to the hub's token endpoint through fetchTokens. It then refreshes the User
 * singleton and reads the outcome from AuthenticationHelper, so the returned value reflects stored
 * tokens rather than the exchange alone.
 */
package com.pelnenix.bearing.client.account;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Completes a sign-in from the hub's callback URI: trades its authorization code for tokens, then
 * loads the user; with an event selected, the user's data for it is synced. AuthenticationController
 * shows progress while it runs and gets the outcome.
 */
public class AuthenticationRequest extends AsyncTask<Uri, Void, Boolean>
{
    private static final String TAG = AuthenticationRequest.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private final AuthenticationController controller;

    public AuthenticationRequest(AuthenticationController controller)
    {
        this.controller = controller;
    }

    @Override
    protected void onPreExecute()
    {
        controller.didStartGetRequest();
    }

    @Override
    protected Boolean doInBackground(Uri... uris)
    {
        // Only the first URI is read. getQueryParameter returns null when "code" is absent.
        String code = uris[0].getQueryParameter("code");
        // With no code the exchange is skipped and the user is still refreshed, so already stored
        // tokens can still make the sign-in succeed.
        if (!TextUtils.isEmpty(code) && !fetchTokens(code))
        {
            return false;
        }
        User.getInstance().updateSynchronously();
        boolean success = AuthenticationHelper.isAuthenticated();
        if (success)
        {
            User.broadcastUserChanged();
            // Syncing runs only when an event is selected. Otherwise only the user-changed
            // broadcast goes out.
            if (Event.getSelectedEventOid() != null)
            {
                SynchronizationService.syncUser(controller, "sign-in");
                SynchronizationService.syncContactsAsync();
            }
        }
        return success;
    }

    private boolean fetchTokens(String code)
    {
        try
        {
            JSONObject body = new JSONObject();
            body.put("client_id", CompassUriBuilder.getAppOid());
            body.put("grant_type", "authorization_code");
            body.put("code", code);
            body.put("redirect_uri", AuthenticationHelper.authenticateCallbackUrl());
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_TOKEN_FETCH_URL).toString();
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
            // tokens stays null when there is no result, the request failed, or the response has
            // no body; each case ends as a failure below.
            JSONObject tokens = (result != null && result.isSuccess() && result.getResult() != null) ? result.getResult().getJSONObject() : null;
            if (tokens == null || TextUtils.isEmpty(tokens.optString("access_token")))
            {
                CCLogger.warn(TAG, "fetchTokens", "No token for the authorization code: " + (result != null ? result.getError() : null));
                return false;
            }
            if (DEBUG) CCLogger.log(TAG, "fetchTokens", "token received");
            // The tokens are saved together with the selected event's oid, which is null when no
            // event is selected.
            User.getInstance().saveOauth2Tokens(tokens, Event.getSelectedEventOid());
            return true;
        }
        catch (JSONException e)
        {
            // A JSON failure makes the exchange count as failed, so doInBackground returns false.
            CCLogger.error(TAG, "fetchTokens", "Error building the token request", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        controller.didFinishGetRequest(success);
    }
}

/*
 * Builds and sends the request that adds or removes one event, identified by the oid given to the
 * constructor, in the signed-in user's downloads on the V3 user downloads endpoint. Both calls do
 * nothing unless the user is authenticated, and both ignore the server's reply.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

class EventRegistration {
    private final static String TAG = EventRegistration.class.getSimpleName();

    private String _oid;

    EventRegistration(String oid) {
        _oid = oid;
    }

    /**
     * Puts the event oid, the fixed platform value and the current local access token into one
     * JSON body; if a put throws, the error is logged and the object is returned with whatever
     * fields were added before the failure.
     */
    JSONObject getPostData() {
        JSONObject json = new JSONObject();
        try {
            json.put("event_oid", _oid);
            json.put("platform", "android");
            json.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "getPostData", "failed to generate json.", e);
        }
        return json;
    }

    public void register() {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            // The callback is null, so success or failure of the post is never reported back to
            // the caller.
            CompassHttpClient.getInstance().post(uri.toString(), getPostData(), (HttpClientResultCallback) null);
        }
    }

    public void unregister() {
        if (AuthenticationHelper.isAuthenticated()) {
            CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_DOWNLOADS);
            // Unregistering sends the same three fields as getPostData, but as query parameters on
            // the URI rather than as a JSON body.
            uri.appendAccessToken();
            uri.appendQueryParameter("platform", "android");
            uri.appendQueryParameter("event_oid", _oid);
            CompassHttpClient.getInstance().delete(uri.toString(), null);
        }
    }
}

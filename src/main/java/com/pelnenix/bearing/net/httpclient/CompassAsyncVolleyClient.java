/*
 * Sends requests through the shared NetworkQueue without blocking, and attaches one header map,
 * held by this instance, to each request. The constructor fills that map with client, device,
 * content, caching, release and language headers. addHeader and getFile add entries to the same
 * map or replace them, so later requests carry those entries too. The JSON verbs go through
 * CallbackRequestFactory. getFile builds a byte-array request whose listeners call the callback
 * directly.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 *  Http Client based on the Volley API
 *  Used for asynchronous requests
 */
public class CompassAsyncVolleyClient {

    private static final String TAG = CompassAsyncVolleyClient.class.getSimpleName();
    /**
     * Keys are unique, so a later put with the same name replaces the earlier value, including the
     * defaults set below.
     */
    Map<String, String> headers = new HashMap<>();

    public CompassAsyncVolleyClient() {
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // The locale text uses underscores, for example en_US, which becomes en-US in the
            // Accept-Language header.
            String loc = locale.toString();
            if (loc != null) {
                loc = loc.replaceAll("_", "-");
                headers.put("Accept-Language", loc);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    public void addHeader(String key, String val) {
        headers.put(key, val);
    }

    public void get(final String url, final HttpClientResultCallback callback) {
        doRequest(Request.Method.GET, url, callback, null, headers);
    }

    /**
     * Common logic for GET,PUT,POST,DELETE
     */
    private void doRequest(int type, final String url, final HttpClientResultCallback delegate, final JSONObject jsonObject, Map<String, String> headers) {
        // The body is null when no JSON is passed, and the factory turns that into a request
        // without a payload.
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(type, url, delegate, (jsonObject != null ? jsonObject : null));
        // Headers are attached before the request is queued, because the queue may start it as
        // soon as it is added.
        request.addAllHeaders(headers);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    public void post(final String url, final HttpClientResultCallback callback) {
        doRequest(Request.Method.POST, url, callback, null, headers);
    }

    public void post(final String url, final JSONObject postData, final HttpClientResultCallback callback) {
        doRequest(Request.Method.POST, url, callback, postData, headers);
    }

    public void put(final String url, final JSONObject putData, final HttpClientResultCallback callback) {
        doRequest(Request.Method.PUT, url, callback, putData, headers);
    }

    public void delete(final String url, final HttpClientResultCallback delegate) {
        doRequest(Request.Method.DELETE, url, delegate, null, headers);
    }

    public void getFile(String url, Map<String, String> newHeaders, final HttpClientResultCallback callback) {
        if (newHeaders != null) {
            // These entries are merged into the same map that every other request from this
            // instance uses, so they are also sent on later calls.
            headers.putAll(newHeaders);
        }
        VolleyByteArrayRequest request = new VolleyByteArrayRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // On success the callback gets status 0 and null headers along with the raw bytes,
                // so the real HTTP status is not available to it here.
                callback.didFinishRequest(0, null, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors here go through HubError.fromException instead of the 401/403 mapping in
                // CallbackRequestFactory.
                callback.didFinishWithError(HubError.fromException(error));
            }
        }, headers);


        NetworkQueue.getInstance().addToRequestQueue(request);
    }
}

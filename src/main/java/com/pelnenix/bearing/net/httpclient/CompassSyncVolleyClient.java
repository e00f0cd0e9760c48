/*
 * Makes blocking HTTP calls. Each call queues a request on the shared NetworkQueue and waits on a
 * RequestFuture that serves as both the success and the error listener. Each public method picks a
 * Volley method code and hands off to send, which turns either the response or the failure into a
 * CompassHttpResult with non-null headers.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 *  Http Client based on the Volley API
 *  Used for synchronous requests
 */
public class CompassSyncVolleyClient {
    Map<String, String> headers = new HashMap<>();
    private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();

    public CompassSyncVolleyClient() {
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String loc = locale.toString();
            if (loc != null) {
                loc = loc.replaceAll("_", "-");
                headers.put("Accept-Language", loc);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    /**
     * These are all synchronous: each call blocks until a response arrives or the request times out.
     */
    public CompassHttpResult getWithResult(String url) {
        // Method codes follow Volley's Request.Method: 0 is GET, 1 is POST, 2 is PUT and 3 is
        // DELETE.
        return send(0, url, null, "application/json");
    }

    public CompassHttpResult putWithResult(String url, JSONObject data) {
        return send(2, url, data, "application/json");
    }

    public CompassHttpResult postWithResult(String url, JSONObject data) {
        return send(1, url, data, "application/json");
    }

    public CompassHttpResult deleteWithResult(String url, JSONObject data) {
        return send(3, url, data, "application/json");
    }

    private CompassHttpResult send(int type, String url, JSONObject data, String contentType) {
        Result result = null;
        int status = 200;
        HubError error = null;
        HttpHeaders headers = null;

        RequestFuture<CallbackResponse> future = RequestFuture.newFuture();
        // A null data object is sent as an empty-string body, whereas the async path sends no body
        // at all.
        NetworkQueue.CallbackRequest request =
                new NetworkQueue.CallbackRequest(type, url, (data != null) ? !(data instanceof JSONObject) ? data.toString() : JSONObjectInstrumentation.toString((JSONObject) data) : "", future, future);
        request.addHeader("Content-Type", contentType);

        // After each failed attempt Volley adds the current timeout times the multiplier. With a
        // multiplier of 1 the waits run 8000, 16000, 32000 ms and so on, for up to 5 retries.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 5, 1f));
        NetworkQueue.getInstance().addToRequestQueue(request);
        try {
            // The total wait is capped at 30000 ms however many retries remain, and past that a
            // TimeoutException reaches the catch below.
            CallbackResponse r = future.get(30000, TimeUnit.MILLISECONDS);
            // A null response is treated as a failure so that it goes through the same error path.
            if (r == null) {
                throw new ResultException();
            } else {
                headers = r.headers;
                // result stays null when the response has no content.
                result = (r.result != null) ? Result.fromContent(r.result.toString(), contentType) : null;
            }
        } catch (TimeoutException | InterruptedException | ExecutionException | ResultException e) {
            Throwable ex = e;
            while (ex.getCause() != null && !(ex instanceof VolleyError)) {
                ex = e.getCause();
            }
            // Failures that are not VolleyErrors, such as a timeout of the future, are wrapped so
            // the same fields can be read from them.
            VolleyError err = (ex instanceof VolleyError) ? (VolleyError) ex : new VolleyError(e);
            //if this isn't a volley error, there won't be a networkResponse, so we set to an error.
            status = (err.networkResponse != null && err.networkResponse.data != null) ? err.networkResponse.statusCode : 500;
            // Every failure is reported as ERROR_PROCESSING_ITEM. status is the response code when
            // the error carries a response with data, and 500 otherwise, so a timed-out call
            // returns 500.
            error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            error.setHubErrorMessage(err.getMessage());
        }
        if (headers == null) {
            headers = new HttpHeaders();
        }
        return new CompassHttpResult(result, status, error, headers);
    }
}

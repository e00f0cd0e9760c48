/*
 * Builds queue requests whose Volley success and error listeners are turned into calls on an
 * HttpClientResultCallback. On success the status code, headers and result of the CallbackResponse
 * are passed on. On failure a HubError is built, and its code depends on the HTTP status when
 * there is one. When a JSON object is given, its string form is sent as the body.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * Wraps HTTP requests to be executed through the ASYNC queue.
 * Acts as an adapter between Volley Responses and CompassHttp Callbacks
 */
public class CallbackRequestFactory {

    public static NetworkQueue.CallbackRequest createRequest(int method, String url, final HttpClientResultCallback delegate, final JSONObject jsonObject) {

        // Convert Success event from Volley Async request to a success event for the CompassHttpRequest callback
        Response.Listener<CallbackResponse> listener = new Response.Listener<CallbackResponse>() {
            @Override
            public void onResponse(CallbackResponse response) {
                // When the delegate or the response is null, nothing is reported, but the request
                // itself still ran.
                if (delegate != null && response != null) {
                    delegate.didFinishRequest(response.statusCode, response.headers, response.result);
                }
            }
        };

        // Convert Error event from Volley Async request to an error response event for the CompassHttpRequest callback
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (delegate != null) {
                    HubError hError = new HubError();
                    // Only errors that carry a network response have headers and a status code to
                    // map. Any other failure, such as one that gets no reply at all, takes the
                    // generic branch below with the message "Unknown error".
                    if (error != null && error.networkResponse != null) {
                        HttpHeaders headers = new HttpHeaders();
                        headers.setAll(error.networkResponse.headers);
                        hError.setHeaders(headers);
                        hError.setHubErrorMessage(error.getMessage());
                        // Status mapping: 403 gives ERROR_PROCESSING_ITEM and 401 gives
                        // UNAUTHORIZED_REQUEST. Any other code, for example 500, gives
                        // GENERIC_EXCEPTION.
                        if (403 == error.networkResponse.statusCode) {
                            hError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                        }
                        else if (401 == error.networkResponse.statusCode) {
                            hError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                        }
                        else {
                            hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        }
                        delegate.didFinishWithError(hError);
                    } else {
                        hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                        hError.setHubErrorMessage("Unknown error");
                        delegate.didFinishWithError(hError);
                    }
                }
            }
        };
        // A null jsonObject gives a null body, so calls without JSON send no payload.
        return new NetworkQueue.CallbackRequest(method, url, (jsonObject != null)
                ? !(jsonObject instanceof JSONObject) ? jsonObject.toString() : JSONObjectInstrumentation.toString((JSONObject) jsonObject)
                : null, listener, errorListener);
    }
}

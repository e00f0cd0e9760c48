package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class for managing HTTP requests.
 */
public class CompassHttpClient {
    private static volatile CompassHttpClient instance = null;
    private static final String TAG = CompassHttpClient.class.getSimpleName();
    private final static boolean DEBUG = DebugConstants.DEBUG_NETWORK;


    /**
     * Null only for instances built with the HttpHeaders constructor.
     */
    private final CompassSyncVolleyClient syncHttpClient;
    private final CompassAsyncVolleyClient compassAsyncVolleyClient;

    private CompassHttpClient() {
        syncHttpClient = new CompassSyncVolleyClient();
        compassAsyncVolleyClient = new CompassAsyncVolleyClient();
    }

    /**
     * Creates a client that only supports asynchronous requests, adding the given headers to
     * every request. No CompassSyncVolleyClient is created, so the synchronousXXXX methods
     * of this instance return null.
     */
    public CompassHttpClient(HttpHeaders headers) {
        compassAsyncVolleyClient = new CompassAsyncVolleyClient();
        syncHttpClient = null;
        if(headers != null) {
            for(String key : headers.keySet()) {
                // Only the first value of each key is sent. A key matching a default header
                // replaces that default.
                compassAsyncVolleyClient.addHeader(key, headers.getFirst(key));
            }
        }
    }

    /**
     * Only one CompassHttpClient instance should exist
     *
     * @return app HTTP client
     */
    public static CompassHttpClient getInstance() {
        // Created lazily on first use. The second check inside the lock keeps two threads from
        // each creating a client.
        CompassHttpClient result = instance;
        if (result == null) {
            synchronized (CompassHttpClient.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CompassHttpClient();
                }
            }
        }

        return result;
    }

    /**
     * Drops the shared instance so the next call to getInstance() creates a new client.
     */
    public static void reinitialize() {
        // Holders of the old instance keep using it. Only later getInstance() calls get a new
        // client, which rereads defaults such as locale and user agent.
        instance = null;
    }


    /**
     * Returns null on an instance without a synchronous client. Otherwise it blocks the calling
     * thread for up to 30 seconds.
     */
    public CompassHttpResult synchronousGet(String url) {
        if (DEBUG) {
            CCLogger.log(TAG, "synchronousGet", url);
        }
        CompassHttpResult result = null;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
        } else {
            result = syncHttpClient.getWithResult(url);
        }
        return result;
    }

    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        CompassHttpResult result = null;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
        } else {
            result = syncHttpClient.putWithResult(url, data);
        }
        return result;
    }

    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        CompassHttpResult result = null;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
        } else {
            result = syncHttpClient.postWithResult(url, data);
        }
        return result;
    }

    public CompassHttpResult synchronousDelete(String url, JSONObject data) {
        CompassHttpResult result = null;
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
        } else {
            result = syncHttpClient.deleteWithResult(url, data);
        }
        return result;
    }

    /**
     * Makes an HTTP GET request to the specified url. Status will be reported through the callback object.
     *
     * @param url      request URL
     * @param callback success/error callback used report request results
     */
    public void get(String url, HttpClientResultCallback callback) {
        // Only exceptions thrown while queuing are caught here. Request failures arrive later
        // through the callback. The callback must not be null, or the catch block throws.
        try {
            compassAsyncVolleyClient.get(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Makes an HTTP POST request to the specified url. Status will be reported through the callback object.
     *
     * @param url      request URL
     * @param callback success/error callback used report request results
     */
    public void post(String url, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.post(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Makes an HTTP POST request to the specified url. Status will be reported through the callback object.
     *
     * @param url      request URL
     * @param postData JSON data object to be posted
     * @param callback success/error callback used report request results
     */
    public void post(String url, JSONObject postData, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.post(url, postData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Makes an HTTP PUT request to the specified url. Status will be reported through the callback object.
     *
     * @param url              request URL
     * @param putData          JSON data object to be PUT
     * @param callback         success/error callback used report request results
     */
    public void put(String url, JSONObject putData, HttpClientResultCallback callback) {
        try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Makes an HTTP DELETE request to the specified url. Status will be reported through the callback object.
     *
     * @param url      request URL
     * @param callback success/error callback used report request results
     */
    public void delete(String url, HttpClientResultCallback callback) {
        if (DEBUG) {
            CCLogger.log(TAG, "delete: url=" + url);
        }
        try {
            compassAsyncVolleyClient.delete(url, callback);
        } catch (Exception e) {
            CCLogger.error(TAG, "delete", String.format("Error url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
            callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Uploads the image as a multipart form through OkHttp.
     */
    public void uploadJpeg(String url, byte[] imageInBytes, JSONObject params, final HttpClientResultCallback callback) {

        final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
        JSONObject signedPolicy = null;
        String filePropName = "file";

        // A nested "params" object is sent first as plain form fields, and the file part is named
        // "file". Without it the file part is named "data".
        if (params != null) {
            signedPolicy = params.optJSONObject("params");
        }

        if (signedPolicy == null) {
            filePropName = "data";
        }

        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if (signedPolicy != null) {
            Iterator<String> s = signedPolicy.keys();
            while (s.hasNext()) {
                String key = s.next();
                // A field that getString rejects, or that the builder refuses, is skipped without
                // notice, and the remaining fields are still sent.
                try {
                    multipartBuilder.addFormDataPart(key, signedPolicy.getString(key));
                } catch (JSONException ex) {
                } catch (IllegalArgumentException iex) { // Skip parts that can't be added
                }
            }
        }

        if (signedPolicy != null) {
            // The upload filename is the policy's "key" value, or an empty string when that value
            // is absent.
            multipartBuilder.addFormDataPart(filePropName, signedPolicy.optString("key"), RequestBody.create(MEDIA_TYPE_OCTET_STREAM, imageInBytes));
        } else {
            multipartBuilder.addFormDataPart(filePropName, "profile.png", RequestBody.create(MEDIA_TYPE_OCTET_STREAM, imageInBytes));
        }

        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBuilder.build());

        // Built through OkHttp2Instrumentation so the call is recorded by the instrumentation
        // agent.
        Request request = (!(requestBuilder instanceof Request.Builder)) ? requestBuilder.build() : OkHttp2Instrumentation.build((Request.Builder) requestBuilder);

        // A new OkHttpClient is made for each upload, with 15 second connect and read timeouts. A
        // read timeout is reported as IMAGE_UPLOAD_TIMEOUT.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        Call call = (!(client instanceof OkHttpClient)) ? client.newCall(request) : OkHttp2Instrumentation.newCall((OkHttpClient) client, request);


        // OkHttp runs these callbacks on its worker thread, not the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HubError error = new HubError();
                if (e instanceof SocketTimeoutException) {
                    error.setStatusCode(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT);
                } else {
                    error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                }
                error.setHubErrorMessage(e.getLocalizedMessage());
                callback.didFinishWithError(error);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // string() reads the whole body into memory and closes it.
                    String jsonString = response.body().string();
                    Map<String, List<String>> h = response.headers().toMultimap();
                    HttpHeaders headers = new HttpHeaders();
                    // Only the first value of each header is kept. A header with no values is
                    // stored as an empty string.
                    for (String key : h.keySet()) {
                        String value = "";
                        List<String> vals = h.get(key);
                        if (vals != null && vals.size() > 0) {
                            value = vals.get(0);
                        }
                        headers.set(key, value);
                    }
                    CallbackResponse callbackResponse = new CallbackResponse(response.code(), headers, jsonString);
                    callback.didFinishRequest(response.code(), headers, callbackResponse);
                } catch (IOException e) {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(e instanceof SocketTimeoutException ? HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT : HubError.HubErrorCode.GENERIC_EXCEPTION);
                    hubError.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(hubError);
                }
            }
        });
    }

    /**
     * Convert a generic http exception into a HubError object that's expected by the callback.
     * Network-related exceptions map to CONNECT_EXCEPTION, everything else to GENERIC_EXCEPTION.
     *
     * @param error the exception to convert
     * @return the matching HubError, or null if error is null
     */
    private static HubError parseError(Throwable error) {
        HubError hubError = null;
        if (error != null) {
            hubError = new HubError();
            if (error instanceof UnknownHostException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (error instanceof SocketException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (error instanceof SocketTimeoutException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (error instanceof IOException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else {
                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }
        }
        return hubError;
    }

    /**
     * Currently does nothing.
     */
    public static void cancelAllRequestsInContext(Context context) {
    }

    /**
     * The given headers are merged into the shared async client's defaults and stay for its later
     * requests.
     */
    public void getFileAsync(String url, Map<String, String> headers, HttpClientResultCallback callback) {
        compassAsyncVolleyClient.getFile(url, headers, callback);
    }
}

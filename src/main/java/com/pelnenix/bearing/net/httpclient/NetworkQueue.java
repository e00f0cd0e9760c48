/*
 * Keeps one lazily created Volley queue with no cache, four network threads and a delivery that
 * picks the response thread for each request. Every outgoing URL passes through mapProxiedHost in
 * the HurlStack, so test proxying applies to all requests. CallbackRequest and
 * VolleyByteArrayRequest both run bodies through decodedBody, which unzips gzip before the body is
 * turned into text or bytes.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.testing.CalabashHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The app's single Volley request queue. Responses of requests waited on through a RequestFuture
 * are handed over on the network thread (the waiting thread is not the main thread's looper);
 * all others arrive on the main thread.
 */
public class NetworkQueue
{
    private static final String TAG = NetworkQueue.class.getSimpleName();
    /**
     * When set, the URL of every queued request is logged.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;

    private static NetworkQueue instance;

    private final RequestQueue requestQueue;

    private NetworkQueue()
    {
        // NoCache stores nothing, 4 is the number of network threads, and Delivery decides which
        // thread gets each response. The queue is started right away, so any request added later
        // is dispatched.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack(NetworkQueue::mapProxiedHost)), 4, new Delivery());
        requestQueue.start();
    }

    /**
     * synchronized so two threads calling at once cannot create two queues.
     */
    public static synchronized NetworkQueue getInstance()
    {
        if (instance == null)
        {
            instance = new NetworkQueue();
        }
        return instance;
    }

    /**
     * URLs built outside CompassUriBuilder (the game's) reach the hub stand-in the same way under
     * test: a proxied host goes through CalabashHelper; all other URLs are sent as they are.
     */
    static String mapProxiedHost(String url)
    {
        Uri uri = Uri.parse(url);
        if (CalabashHelper.TESTING_INTEGRATION && CalabashHelper.isProxied(uri.getEncodedAuthority()))
        {
            String query = uri.getEncodedQuery();
            // Path and query are passed in encoded form, so escapes stay as sent. For example,
            // path /games/x with query a=1 becomes "/games/x?a=1"; with no query, only the path is
            // passed.
            return CalabashHelper.mapUrl(uri.getScheme(), uri.getEncodedAuthority(), uri.getEncodedPath() + (query == null ? "" : "?" + query));
        }
        return url;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request)
    {
        if (DEBUG) CCLogger.log(TAG, "addToRequestQueue", request.getUrl());
        // Volley returns the same request object, so the caller can keep it to cancel it later.
        return requestQueue.add(request);
    }

    /**
     * The response body, unzipped when the server sent it gzip-encoded (the clients ask for gzip
     * themselves, so the HTTP stack leaves it compressed).
     */
    static byte[] decodedBody(NetworkResponse response) throws IOException
    {
        // A missing body becomes an empty array, so callers always get non-null bytes.
        byte[] data = (response.data != null) ? response.data : new byte[0];
        String encoding = (response.headers != null) ? headerValue(response.headers, "Content-Encoding") : null;
        // Any encoding containing "gzip" is unzipped. An empty body is skipped, because
        // GZIPInputStream fails on input that has no gzip header.
        if (encoding != null && encoding.toLowerCase().contains("gzip") && data.length > 0)
        {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data)))
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Reads until the end of the stream. A corrupt stream throws IOException, which
                // both request classes turn into a Response.error.
                while ((n = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
        }
        return data;
    }

    /**
     * Looks up a name without regard to case by scanning every entry. Returns the first match's
     * value, or null when no entry matches.
     */
    private static String headerValue(Map<String, String> headers, String name)
    {
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            if (name.equalsIgnoreCase(entry.getKey()))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Request with a text body whose response is handed on as a CallbackResponse (status,
     * headers, body text). HTTP errors go to the error listener.
     */
    public static class CallbackRequest extends Request<CallbackResponse>
    {
        private final Response.Listener<CallbackResponse> listener;
        private final String body;
        private final Map<String, String> headers = new HashMap<>();

        public CallbackRequest(int method, String url, String body, Response.Listener<CallbackResponse> listener, Response.ErrorListener errorListener)
        {
            super(method, url, errorListener);
            this.listener = listener;
            this.body = body;
            // Combined with the queue's NoCache, this response is never stored.
            setShouldCache(false);
        }

        public void addHeader(String name, String value)
        {
            headers.put(name, value);
        }

        public void addAllHeaders(Map<String, String> newHeaders)
        {
            if (newHeaders != null)
            {
                headers.putAll(newHeaders);
            }
        }

        @Override
        public Map<String, String> getHeaders()
        {
            return headers;
        }

        @Override
        public String getBodyContentType()
        {
            // A Content-Type set through addHeader also becomes the body type; otherwise the body
            // is sent as JSON in UTF-8.
            String contentType = headerValue(headers, "Content-Type");
            return (contentType != null) ? contentType : "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody()
        {
            // A null body means no request body is sent.
            return (body != null) ? body.getBytes(StandardCharsets.UTF_8) : null;
        }

        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response)
        {
            try
            {
                HttpHeaders responseHeaders = new HttpHeaders();
                // Copies Volley's one-value-per-name header map into HttpHeaders, whose lookups
                // ignore case.
                responseHeaders.setAll(response.headers);
                // Uses the charset named in the Content-Type header, or UTF-8 when none is named.
                String text = new String(decodedBody(response), HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new CallbackResponse(response.statusCode, responseHeaders, text), null);
            }
            catch (IOException e)
            {
                // A body that cannot be unzipped reaches the error listener instead of the
                // listener.
                return Response.error(new VolleyError(e));
            }
        }

        @Override
        protected void deliverResponse(CallbackResponse response)
        {
            // With a null listener, the response is dropped.
            if (listener != null)
            {
                listener.onResponse(response);
            }
        }
    }

    /**
     * Main-thread delivery, except for requests a thread is blocked on through a RequestFuture.
     */
    private static final class Delivery implements ResponseDelivery
    {
        private final ResponseDelivery mainThread = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        /**
         * Runs the delivery on the calling network thread itself.
         */
        private final ResponseDelivery direct = new ExecutorDelivery(Runnable::run);

        private ResponseDelivery deliveryFor(Request<?> request)
        {
            // A RequestFuture serves as both the listener and the error listener. Completing it
            // directly releases the blocked caller without a trip through the main looper.
            return (request.getErrorListener() instanceof RequestFuture) ? direct : mainThread;
        }

        /**
         * All three post methods use the same choice, so a request's success and error reach the
         * same thread.
         */
        @Override
        public void postResponse(Request<?> request, Response<?> response)
        {
            deliveryFor(request).postResponse(request, response);
        }

        @Override
        public void postResponse(Request<?> request, Response<?> response, Runnable runnable)
        {
            deliveryFor(request).postResponse(request, response, runnable);
        }

        @Override
        public void postError(Request<?> request, VolleyError error)
        {
            deliveryFor(request).postError(request, error);
        }
    }
}

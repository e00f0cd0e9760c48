/*
 * Fetches a response body as raw bytes. parseNetworkResponse unzips gzip through
 * NetworkQueue.decodedBody on a network thread. deliverResponse then hands the bytes to the
 * listener on the thread that NetworkQueue's delivery chooses.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Request whose response body is handed on as raw bytes (files, images, documents).
 */
public class VolleyByteArrayRequest extends Request<byte[]>
{
    private final Response.Listener<byte[]> listener;
    private final Map<String, String> headers;

    public VolleyByteArrayRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, Map<String, String> headers)
    {
        super(method, url, errorListener);
        this.listener = listener;
        // A null map becomes an empty one, so getHeaders never returns null.
        this.headers = (headers != null) ? headers : new HashMap<String, String>();
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders()
    {
        return headers;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            // A missing or empty body arrives as a zero-length array, not null.
            return Response.success(NetworkQueue.decodedBody(response), null);
        }
        catch (IOException e)
        {
            // A body that cannot be unzipped goes to the error listener.
            return Response.error(new VolleyError(e));
        }
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        listener.onResponse(response);
    }
}

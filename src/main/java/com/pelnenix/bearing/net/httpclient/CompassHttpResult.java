/*
 * Holds the outcome of a synchronous request. Every field is set once in the constructor and is
 * only read afterwards.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * Outcome of a synchronous request: the parsed body, status, error (null on success) and headers.
 */
public class CompassHttpResult
{
    private final Result result;
    private final int status;
    private final HubError error;
    private final HttpHeaders headers;

    public CompassHttpResult(Result result, int status, HubError error, HttpHeaders headers)
    {
        this.result = result;
        this.status = status;
        this.error = error;
        this.headers = headers;
    }

    public Result getResult()
    {
        return result;
    }

    public int getStatus()
    {
        return status;
    }

    public HubError getError()
    {
        return error;
    }

    public HttpHeaders getHeaders()
    {
        return headers;
    }

    public boolean isSuccess()
    {
        // Success depends on the error alone; the status is not checked, so a 404 with a null
        // error still counts as a success.
        return error == null;
    }
}

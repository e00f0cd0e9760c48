/*
 * Maps a background result to a code. A HubError gives ERROR_PROCESSING_ITEM, any other Throwable
 * gives UNKNOWN_REQUEST_ERROR, and anything else, null included, gives OK.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Turns the object a background request produced into an HttpClientResult code.
 */
public class CCHttpClientResultHandler
{
    public int processResultObject(Object result)
    {
        if (result instanceof HubError)
        {
            return HttpClientResult.HTTP_CLIENT_RESULT_ERROR_PROCESSING_ITEM;
        }
        if (result instanceof Throwable)
        {
            return HttpClientResult.HTTP_CLIENT_RESULT_ERROR_UNKNOWN_REQUEST_ERROR;
        }
        return HttpClientResult.HTTP_CLIENT_RESULT_OK;
    }
}

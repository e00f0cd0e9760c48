/*
 * Codes produced by CCHttpClientResultHandler. 0 means success, and any other code is reported
 * through didFinishWithError.
 */
package com.pelnenix.bearing.net.httpclient;

/**
 * Result codes handed to HttpClientResultCallback.onHttpClientResultCallback.
 */
public final class HttpClientResult
{
    public static final int HTTP_CLIENT_RESULT_OK = 0;
    public static final int HTTP_CLIENT_RESULT_ERROR_UNKNOWN_REQUEST_ERROR = 1;
    public static final int HTTP_CLIENT_RESULT_ERROR_PROCESSING_ITEM = 2;

    private HttpClientResult()
    {
    }
}

package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Receives the outcome of a hub request.
 */
public interface HttpClientResultCallback
{
    void didStartRequest();

    /**
     * @param statusCode HTTP status (0 for file downloads)
     * @param headers    response headers, may be null
     * @param result     the body: a String for JSON calls, byte[] for files
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError hubError);

    /**
     * Result of a request processed by CCHttpClientResultHandler: an OK code reports the result as
     * finished, any other code as an error.
     */
    default void onHttpClientResultCallback(int errors, Object result)
    {
        if (errors == HttpClientResult.HTTP_CLIENT_RESULT_OK)
        {
            didFinishRequest(200, null, result);
        }
        else
        {
            HubError error = new HubError();
            error.setStatusCode(errors == HttpClientResult.HTTP_CLIENT_RESULT_ERROR_PROCESSING_ITEM
                    ? HubError.HubErrorCode.ERROR_PROCESSING_ITEM : HubError.HubErrorCode.GENERIC_EXCEPTION);
            error.setHubErrorMessage(String.valueOf(result));
            didFinishWithError(error);
        }
    }
}

/*
 * Carries a failed hub request as an exception: a failure kind, the hub's message and, when a
 * response came back, its headers. fromException builds one from any Throwable and takes the kind
 * from the HTTP status of a Volley response.
 */
package com.pelnenix.bearing.client.global.service;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * An error reported by a hub request: what kind of failure, the message and the response headers.
 */
public class HubError extends Exception
{
    public enum HubErrorCode
    {
        GENERIC_EXCEPTION,
        CONNECT_EXCEPTION,
        UNAUTHORIZED_REQUEST,
        ERROR_PROCESSING_ITEM,
        ITEM_NOT_FOUND,
        NOT_MODIFIED,
        IMAGE_UPLOAD_TIMEOUT
    }

    /**
     * This default stays when nothing sets a code, and fromException also uses it for any status
     * it does not map.
     */
    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private String hubErrorMessage;
    private HttpHeaders headers;

    public HubErrorCode getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage()
    {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage)
    {
        this.hubErrorMessage = hubErrorMessage;
    }

    public HttpHeaders getHeaders()
    {
        return headers;
    }

    public void setHeaders(HttpHeaders headers)
    {
        this.headers = headers;
    }

    @Override
    public String getMessage()
    {
        // Returns the hub message, not the exception's own message, so it is null until
        // setHubErrorMessage is called.
        return hubErrorMessage;
    }

    @Override
    public String toString()
    {
        return "HubError[" + statusCode + ": " + hubErrorMessage + "]";
    }

    /**
     * Maps a failed request to a HubError: the HTTP status of its response decides the code, no
     * response at all means the hub could not be reached.
     */
    public static HubError fromException(Throwable error)
    {
        HubError hubError = new HubError();
        hubError.setHubErrorMessage(error != null ? error.getMessage() : null);
        NetworkResponse response = (error instanceof VolleyError) ? ((VolleyError) error).networkResponse : null;
        // A null error, a non-Volley throwable or a Volley error without a response all count as
        // an unreachable hub, and the headers then stay null.
        if (response == null)
        {
            hubError.setStatusCode(HubErrorCode.CONNECT_EXCEPTION);
        }
        else
        {
            HttpHeaders headers = new HttpHeaders();
            headers.setAll(response.headers);
            hubError.setHeaders(headers);
            // For example, a 404 response gives ITEM_NOT_FOUND with its headers kept, while a 500
            // or any other unlisted status falls back to GENERIC_EXCEPTION.
            switch (response.statusCode)
            {
                case 304:
                    hubError.setStatusCode(HubErrorCode.NOT_MODIFIED);
                    break;
                case 401:
                    hubError.setStatusCode(HubErrorCode.UNAUTHORIZED_REQUEST);
                    break;
                case 403:
                    hubError.setStatusCode(HubErrorCode.ERROR_PROCESSING_ITEM);
                    break;
                case 404:
                    hubError.setStatusCode(HubErrorCode.ITEM_NOT_FOUND);
                    break;
                default:
                    hubError.setStatusCode(HubErrorCode.GENERIC_EXCEPTION);
                    break;
            }
        }
        return hubError;
    }
}

package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

/**
 * The callback of a request whose local change stands whatever the hub answers: the answer is
 * only logged (under the caller's tag and debug flag), a failure as a warning.
 */
public class LoggingResultCallback implements HttpClientResultCallback
{
    private final String tag;
    private final String action;
    private final boolean debug;
    private final String failure;

    /**
     * @param failure the start of the warning, followed by the hub's error message
     */
    public LoggingResultCallback(String tag, String action, boolean debug, String failure)
    {
        this.tag = tag;
        this.action = action;
        this.debug = debug;
        this.failure = failure;
    }

    @Override
    public void didStartRequest()
    {
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
    {
        if (debug) CCLogger.log(tag, action, "hub answered " + statusCode);
    }

    @Override
    public void didFinishWithError(HubError hubError)
    {
        CCLogger.warn(tag, action, failure + hubError.getHubErrorMessage());
    }
}

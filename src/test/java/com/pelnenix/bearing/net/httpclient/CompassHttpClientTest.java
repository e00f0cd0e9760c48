/*
 * Sends requests to the hub through CompassHttpClient after launching the app, and checks what
 * comes back. Answer records either the status and result or the error of one asynchronous call,
 * and done tells the wait when an answer has arrived. Four calls run at once: the event list, an
 * unknown event, the signed-in user without a sign-in, and an image file. After them, blocking
 * calls return a CompassHttpResult that holds a status, a result and an error.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Intent;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Networking: the app's requests reach the hub; answers and errors come back to the
 * callbacks (asynchronous calls on the main thread) or as results (blocking calls).
 */
public class CompassHttpClientTest extends AppTest
{
    /** A callback that keeps what it is told. */
    static class Answer implements HttpClientResultCallback
    {
        /**
         * An Integer rather than an int, so done can tell no answer yet from any status code.
         */
        Integer status;
        Object result;
        HubError error;

        @Override
        public void didStartRequest()
        {
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
        {
            this.status = statusCode;
            this.result = result;
        }

        @Override
        public void didFinishWithError(HubError hubError)
        {
            error = hubError;
        }

        /**
         * True once either callback has run; the test waits for all four answers together.
         */
        boolean done()
        {
            return status != null || error != null;
        }
    }

    @Test
    public void requestsReachTheHubAndAnswerTheirCallbacks() throws Exception
    {
        AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName()));
        // The scoped event list; its answer is expected to contain HUBEV01 as a quoted string.
        String events = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL).toString();
        Answer list = new Answer();
        Answer unknown = new Answer();
        Answer signedOut = new Answer();
        Answer image = new Answer();
        CompassHttpClient.getInstance().get(events, list);
        CompassHttpClient.getInstance().get(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).toString() + "/NOSUCHEVENT", unknown);
        CompassHttpClient.getInstance().get(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL).toString(), signedOut);
        CompassHttpClient.getInstance().getFileAsync(System.getProperty("bearing.hub.url") + "/hub.eventguide.example/images/dot.png", null, image);
        AppHost.waitFor("the answers", () -> list.done() && unknown.done() && signedOut.done() && image.done(), 15000);

        assertEquals(Integer.valueOf(200), list.status);
        assertTrue(list.result.toString().contains("\"HUBEV01\""));
        // An unknown event comes back as a generic error, while fetching the user without signing
        // in is an unauthorized request.
        assertEquals(HubError.HubErrorCode.GENERIC_EXCEPTION, unknown.error.getStatusCode());
        assertEquals(HubError.HubErrorCode.UNAUTHORIZED_REQUEST, signedOut.error.getStatusCode());
        byte[] png = (byte[]) image.result;
        // In a PNG file, bytes 1 to 3 are the letters PNG, after the first signature byte.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        CompassHttpResult found = CompassHttpClient.getInstance().synchronousGet(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).toString() + "/HUBEV01");
        assertTrue(found.isSuccess());
        // The blocking get gives its body as JSON, and the event's name field is read from it.
        assertEquals("Harbor Summit", found.getResult().getJSONObject().getString("name"));
        // Posting a wrong short code for HUBEV02 gives status 403 with an error code and no
        // result.
        CompassHttpResult wrongCode = CompassHttpClient.getInstance().synchronousPost(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, "HUBEV02").toString(), new JSONObject().put("short_code", "WRONG"));
        assertEquals(403, wrongCode.getStatus());
        assertEquals(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, wrongCode.getError().getStatusCode());
        assertNull(wrongCode.getResult());
    }
}

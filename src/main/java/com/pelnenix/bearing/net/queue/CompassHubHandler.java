/*
 * Sends hub writes through the shared CompassHttpClient: doCreate and doDelete pass straight
 * through, while doCreateWithPhoto chains two requests. It scales and JPEG-encodes the image,
 * uploads it with a caption taken from params' "content", reads the answer's "url" into params as
 * "image", and only then calls doCreate with the caller's callback. A missing photo, an upload
 * error or an upload answer without a url ends in callback.didFinishWithError, and the create is
 * then never sent.
 */
package com.pelnenix.bearing.net.queue;

import android.graphics.Bitmap;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.net.httpclient.CallbackResponse;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * Sends the user's changes to hub collections (feed posts, likes) and reports to the caller's
 * callback. A post with a photo first uploads the photo to the event's photo store.
 */
public class CompassHubHandler
{
    private static final String TAG = CompassHubHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NETWORK;
    /**
     * Passed to getSizedBitmap as both the width and the height limit.
     */
    private static final int PHOTO_SIZE = 1280;

    /**
     * POSTs params to url.
     */
    public void doCreate(String url, JSONObject params, HttpClientResultCallback callback)
    {
        if (DEBUG) CCLogger.log(TAG, "doCreate", url);
        CompassHttpClient.getInstance().post(url, params, callback);
    }

    /**
     * DELETEs url (which carries its own access token).
     */
    public void doDelete(String url, HttpClientResultCallback callback)
    {
        if (DEBUG) CCLogger.log(TAG, "doDelete", url);
        CompassHttpClient.getInstance().delete(url, callback);
    }

    /**
     * Uploads the photo file (as a JPEG of at most PHOTO_SIZE px), then POSTs params with the
     * photo's url as "image" to url. An upload that fails reaches the callback as an error.
     */
    public void doCreateWithPhoto(final String url, final JSONObject params, String imagePath, final HttpClientResultCallback callback)
    {
        Bitmap photo = BitmapTransformer.getSizedBitmap(imagePath, PHOTO_SIZE, PHOTO_SIZE);
        CompassUriBuilder uploadUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PHOTO_UPLOAD_URL);
        // A missing bitmap and an upload URL builder that is not initialized both give the same
        // generic error, and nothing is sent to the hub.
        if (photo == null || !uploadUrl.isInitialized())
        {
            callback.didFinishWithError(error(HubError.HubErrorCode.GENERIC_EXCEPTION, "no photo at " + imagePath));
            return;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 85 on JPEG's 0 to 100 scale; the whole encoded image is held in memory as the
        // byte array given to uploadJpeg.
        photo.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
        JSONObject fields = new JSONObject();
        try
        {
            // The upload's form carries a nested "params" object with the fixed key "photo.jpg"
            // and a caption that is params' "content", or "" when absent because of optString's
            // default. If a put throws, the error is only logged and the upload still goes ahead.
            fields.put("params", new JSONObject().put("key", "photo.jpg").put("caption", params.optString("content")));
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "doCreateWithPhoto", "could not build the upload", e);
        }
        // The access token is appended to the upload URL here; the create's url is used exactly as
        // the caller passed it.
        CompassHttpClient.getInstance().uploadJpeg(uploadUrl.appendAccessToken().toString(), jpeg.toByteArray(), fields, new HttpClientResultCallback()
        {
            // Left empty, so the caller's callback gets no start notice for the upload step.
            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                String image = null;
                try
                {
                    // Only a CallbackResponse result is read; any other result type leaves body
                    // null and the upload counts as failed.
                    Object body = result instanceof CallbackResponse ? ((CallbackResponse) result).result : null;
                    // Only 2xx statuses count: 201 gives 201 / 100 == 2 and is read, while 304
                    // gives 3 and is treated as a failure. The body must parse as a JSON object
                    // with a "url" member.
                    image = statusCode / 100 == 2 && body != null ? new JSONObject(body.toString()).optString("url", null) : null;
                    if (image != null)
                    {
                        // The caller's params object itself gains "image" before it is posted.
                        params.put("image", image);
                    }
                }
                catch (JSONException e)
                {
                    CCLogger.warn(TAG, "doCreateWithPhoto", "unreadable upload answer: " + e.getMessage());
                }
                // Image is still null after a non-2xx status, a missing body, a body without "url"
                // or unparseable JSON (caught above). The message carries the upload's status
                // code.
                if (image == null)
                {
                    callback.didFinishWithError(error(HubError.HubErrorCode.GENERIC_EXCEPTION, "photo upload failed: " + statusCode));
                }
                else
                {
                    // The create reuses the caller's callback, so that callback finishes on the
                    // create's own outcome.
                    doCreate(url, params, callback);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError)
            {
                // Errors the HTTP client reports for the upload are forwarded unchanged.
                callback.didFinishWithError(hubError);
            }
        });
    }

    /**
     * Builds the HubError for failures detected locally, which never reached the hub.
     */
    private static HubError error(HubError.HubErrorCode code, String message)
    {
        HubError error = new HubError();
        error.setStatusCode(code);
        error.setHubErrorMessage(message);
        return error;
    }
}

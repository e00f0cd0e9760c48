package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat server's API for the selected event (blocking calls: worker threads only). Members are
 * attendee oids; the signed-in user takes part as their own attendee.
 */
public class MessagingAPI
{
    private static final String TAG = MessagingAPI.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * The channel of the user and the attendee ({"oid", "name", "members"}), made on first use;
     * null on failure.
     */
    public JSONObject openChannel(String attendeeOid)
    {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS),
                body().put("attendee_oid", attendeeOid));
        return object(result, "openChannel");
    }

    /**
     * The user's channels, each with its "messages"; null on failure.
     */
    public JSONArray channels()
    {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS).appendAccessToken().toString());
        if (!result.isSuccess() || result.getResult() == null)
        {
            CCLogger.warn(TAG, "channels", "failed: " + result.getStatus());
            return null;
        }
        return result.getResult().getJSONArray();
    }

    /**
     * Sends a message to the channel; the message as the server stored it, null on failure.
     */
    public JSONObject send(String channel, String text)
    {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS),
                body().put("channel", channel).put("body", text));
        return object(result, "send");
    }

    /**
     * Whether the user blocks the attendee's messages (false when that cannot be learnt).
     */
    public boolean isBlocking(String attendeeOid)
    {
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK).appendAccessToken().toString());
        JSONArray blocked = result.isSuccess() && result.getResult() != null ? result.getResult().getJSONArray() : null;
        for (int i = 0; blocked != null && i < blocked.length(); i++)
        {
            JSONObject row = blocked.optJSONObject(i);
            if (row != null && attendeeOid.equals(row.optString("attendee_oid")))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks (or lets through again) the messages of the attendee in the channel.
     *
     * @return true when the server did it
     */
    public boolean block(String channel, String attendeeOid, boolean block)
    {
        if (DEBUG) CCLogger.log(TAG, "block", channel + ": " + attendeeOid + " " + block);
        CompassHttpResult result = block
                ? CompassHttpClient.getInstance().synchronousPost(url(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK), body().put("attendee_oid", attendeeOid))
                : CompassHttpClient.getInstance().synchronousDelete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK)
                        .appendPath(attendeeOid).appendAccessToken().toString(), null);
        return result.isSuccess();
    }

    private static String url(CompassUriBuilder.UrlType type)
    {
        return new CompassUriBuilder(type).toString();
    }

    private static Body body()
    {
        return new Body().put("access_token", AuthenticationHelper.getLocalAccessToken());
    }

    private static JSONObject object(CompassHttpResult result, String call)
    {
        if (!result.isSuccess() || result.getResult() == null)
        {
            CCLogger.warn(TAG, call, "failed: " + result.getStatus());
            return null;
        }
        return result.getResult().getJSONObject();
    }

    /**
     * A JSON request body whose put does not throw for the plain values used here.
     */
    private static class Body extends JSONObject
    {
        @Override
        public Body put(String name, Object value)
        {
            try
            {
                super.put(name, value);
                return this;
            }
            catch (JSONException e)
            {
                throw new IllegalArgumentException(e);
            }
        }
    }
}

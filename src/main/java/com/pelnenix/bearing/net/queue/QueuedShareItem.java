package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A like or unlike of a feed item that did not reach the hub, queued to be sent at the next sync.
 * The hub's answer (the item's likes) is stored on the feed item's row.
 */
public class QueuedShareItem implements IUpSyncable
{
    private static final String TAG = QueuedShareItem.class.getSimpleName();

    public enum Method
    {
        POST, DELETE
    }

    private final Method method;
    private final String url;
    private final String feedItemOid;
    private final String tableName;

    /**
     * @param url         the item's likes URL
     * @param feedItemOid the feed item liked
     * @param tableName   the feed table holding the item
     */
    public QueuedShareItem(Method method, String url, String feedItemOid, String tableName)
    {
        this.method = method;
        this.url = url;
        this.feedItemOid = feedItemOid;
        this.tableName = tableName;
    }

    /**
     * The request with the access token of the moment it is sent; null (dropped) when signed out.
     */
    @Override
    public JSONObject getSyncable()
    {
        String token = AuthenticationHelper.getLocalAccessToken();
        if (url == null || token == null || token.isEmpty())
        {
            return null;
        }
        try
        {
            JSONObject request = new JSONObject();
            request.put("method", method.name());
            request.put("url", method == Method.DELETE ? url + (url.contains("?") ? "&" : "?") + "access_token=" + token : url);
            request.put("body", new JSONObject().put("access_token", token));
            return request;
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "getSyncable", "could not build the request", e);
            return null;
        }
    }

    @Override
    public void onSyncSuccess(Object body)
    {
        FeedItem item = FeedItem.findFirstByOid(feedItemOid, tableName);
        if (item == null || body == null)
        {
            return;
        }
        try
        {
            JSONObject answer = new JSONObject(body.toString());
            if (answer.has("likes"))
            {
                item.setLikes(answer);
                item.save(tableName);
            }
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "onSyncSuccess", "unreadable answer " + body);
        }
    }
}

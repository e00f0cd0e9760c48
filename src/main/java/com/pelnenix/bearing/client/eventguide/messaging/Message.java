package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateFormatterConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One chat message as the chat server sends it: oid, sender_oid (the sender's attendee oid), body,
 * created_at. Messages are the same when their oids are.
 */
public class Message
{
    private final String oid;
    private final String senderOid;
    private final String body;
    private final String createdAt;

    public Message(JSONObject json)
    {
        oid = json.optString("oid", null);
        senderOid = json.optString("sender_oid", null);
        body = json.optString("body", "");
        createdAt = json.optString("created_at", null);
    }

    public String getOid()
    {
        return oid;
    }

    public String getSenderOid()
    {
        return senderOid;
    }

    public String getBody()
    {
        return body;
    }

    /**
     * When the server got the message (null when unknown).
     */
    public Date getCreatedAt()
    {
        return createdAt != null ? SyncDateHelper.getDate(createdAt, DateFormatterConstants.UTC_TZ) : null;
    }

    public JSONObject toJSON() throws JSONException
    {
        return new JSONObject().put("oid", oid).put("sender_oid", senderOid).put("body", body).put("created_at", createdAt);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Message && oid != null && oid.equals(((Message) other).oid);
    }

    @Override
    public int hashCode()
    {
        return oid != null ? oid.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return oid + " " + senderOid + ": " + body;
    }
}

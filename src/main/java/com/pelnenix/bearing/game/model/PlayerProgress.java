package com.pelnenix.bearing.game.model;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's progress towards one achievement for one trigger: a row of the player_progress table
 * (completed out of total actions).
 */
public final class PlayerProgress
{
    private PlayerProgress()
    {
    }

    /**
     * Row values from one entry of the server's "progress" array; a missing total or completed
     * count is 0.
     */
    public static ContentValues parse(String eventOid, String playerUuid, JSONObject json) throws JSONException
    {
        ContentValues values = new ContentValues(6);
        values.put("event_oid", eventOid);
        values.put("player_uuid", playerUuid);
        values.put("achievement_uid", json.getString("achievement_uid"));
        values.put("trigger_name", json.getString("trigger_name"));
        values.put("total", json.optInt("total", 0));
        values.put("completed", json.optInt("completed", 0));
        return values;
    }
}

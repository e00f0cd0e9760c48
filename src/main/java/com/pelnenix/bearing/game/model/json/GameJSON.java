package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.util.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;

/**
 * An event's game from the game service ({"info": {...}, "categories": [...], "achievements":
 * [...], "rule_actions": [...]}). Like PlayerJSON, the constructor sends the request; save() then
 * replaces the event's rows of the game tables with the answer.
 */
public class GameJSON extends JSONRequester
{
    /**
     * Table, key in the answer, then the table's columns taken from each row.
     */
    private static final String[][] TABLES = {
            {"game_info", "info", "enabled", "ends_at", "end_date", "end_time", "time_zone"},
            {"categories", "categories", "uid", "name", "position"},
            {"achievements", "achievements", "uid", "category_uid", "name", "completion_title", "completion_text", "points", "position"},
            {"rule_actions", "rule_actions", "achievement_uid", "trigger_name", "times"}};

    private final String eventOid;
    private final JSONObject json;

    public GameJSON(String eventOid)
    {
        super(PlayerJSON.HEADERS);
        this.eventOid = eventOid;
        json = requestJson();
    }

    @Override
    public String getUrl()
    {
        return gameUrl(eventOid);
    }

    /**
     * The event's game on the game service (the host PlayerJSON uses).
     */
    public static String gameUrl(String eventOid)
    {
        String environment = ApplicationDelegate.getEnvironment() == Environment.PRODUCTION ? ""
                : "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        return "https://game" + environment + ".pelnenix.com/games/" + eventOid;
    }

    /**
     * Throws IllegalArgumentException when there is no answer or no resolver.
     */
    public void save(ContentResolver contentResolver) throws JSONException
    {
        if (json == null || contentResolver == null)
        {
            throw new IllegalArgumentException();
        }
        for (String[] table : TABLES)
        {
            Object value = json.opt(table[1]);
            JSONArray rows = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
            if (value instanceof JSONObject)
            {
                rows.put(value);
            }
            HashSet<String> columns = new HashSet<String>(Arrays.asList(table).subList(2, table.length));
            ContentValues[] values = new ContentValues[rows.length()];
            for (int i = 0; i < rows.length(); i++)
            {
                values[i] = DatabaseManager.contentValuesForRow(rows.getJSONObject(i), columns);
                values[i].put("event_oid", eventOid);
            }
            contentResolver.delete(GameContentProvider.getUri(table[0]), "event_oid = ?", new String[] {eventOid});
            contentResolver.bulkInsert(GameContentProvider.getUri(table[0]), values);
        }
    }
}

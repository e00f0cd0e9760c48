/*
 * Counts one player action and announces the achievements it newly completes. register first adds
 * any progress rows the player lacks for the trigger, then takes a snapshot of completed
 * achievements. It then posts the action to the game service and stores the answer, or increments
 * the local rows when no answer is stored. Finally it takes a second snapshot and compares it with
 * the first. All shared state lives in the content provider's rule_actions and player_progress
 * tables, keyed by event oid and player uuid.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.bearing.game.model.json.JSONRequester;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Something the player does that counts in the event's game. The event's rule_actions say how many
 * times each trigger has to happen for an achievement; the player's count per achievement and
 * trigger is kept in player_progress (total = times needed, completed = times done).
 */
public final class PlayerAction
{
    private static final String TAG = PlayerAction.class.getSimpleName();

    public enum TriggerName
    {
        VIEW_SESSION_DETAIL,
        ADD_SESSION,
        VIEW_SCHEDULE;

        /**
         * The name stored in rule_actions and player_progress, e.g. "view_session_detail".
         */
        public String getValue()
        {
            // Lowercasing with Locale.US gives the same stored name on every device, whatever the
            // user's locale: VIEW_SCHEDULE always becomes view_schedule.
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Not instantiable; every member is static.
     */
    private PlayerAction()
    {
    }

    /**
     * Counts one action of the player: sent to the game service, whose answer (the player with its
     * progress and score) is stored; without an answer it is counted on the device (progress rows
     * missing for the trigger are made from the event's rule actions). Each achievement this
     * action completes (every rule of it done as often as it says) is announced with the local
     * broadcast "com.pelnenix.game.achievementAwarded", extra "uid". Runs on a worker thread.
     */
    public static synchronized void register(ContentResolver contentResolver, Player player, TriggerName triggerName)
    {
        String eventOid = player.getEventOid();
        String playerUuid = player.getUUID();
        // Both ids key every query and the request URL, so without either one nothing is counted
        // and nothing is broadcast.
        if (eventOid == null || playerUuid == null)
        {
            CCLogger.warn(TAG, "register", "player without event or uuid; action not counted");
            return;
        }
        String trigger = triggerName.getValue();
        // This runs before the first snapshot so the on-device fallback has rows to increment.
        // Each added row starts at completed 0.
        addMissingProgress(contentResolver, eventOid, playerUuid, trigger);
        // Snapshot of achievements already complete, so the loop at the end can tell which ones
        // this action completed.
        Set<String> before = completedAchievements(contentResolver, eventOid, playerUuid);

        // The shared PlayerJSON.HEADERS map is copied, so the access token below is not written
        // into it.
        Map<String, String> headers = new HashMap<>(PlayerJSON.HEADERS);
        headers.put("Access-Token", player.getAccessToken());
        JSONObject answer = null;
        try
        {
            // For example, it posts {"trigger_name": "view_schedule"} to gameUrl(eventOid) +
            // "/players/<uuid>/actions".
            answer = new ActionRequest(GameJSON.gameUrl(eventOid) + "/players/" + playerUuid + "/actions", headers)
                    .requestJson(new JSONObject().put("trigger_name", trigger));
            if (answer != null)
            {
                // When an answer is stored here, the action is not also counted on the device
                // below, so it is not counted twice.
                new PlayerJSON(answer).save(contentResolver);
            }
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "register", "answer of the game service not stored - " + e.getMessage());
            // A JSONException while building the body or storing the answer is treated as no
            // answer, so the action is still counted on the device.
            answer = null;
        }
        if (answer == null)
        {
            countOnDevice(contentResolver, eventOid, playerUuid, trigger);
        }

        // Only achievements missing from the first snapshot are announced. If the set was {a}
        // before and {a, b} after, only b is broadcast.
        for (String achievementUid : completedAchievements(contentResolver, eventOid, playerUuid))
        {
            if (!before.contains(achievementUid))
            {
                Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
                intent.putExtra("uid", achievementUid);
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Adds one to completed for each of the player's rows for this trigger, capped at total. A row
     * at 2 of 3 becomes 3 of 3; a row already at 3 of 3 is left as it is.
     */
    private static void countOnDevice(ContentResolver contentResolver, String eventOid, String playerUuid, String trigger)
    {
        Cursor cursor = contentResolver.query(GameContentProvider.getUri("player_progress"),
                new String[]{"achievement_uid", "total", "completed"},
                "event_oid = ? AND player_uuid = ? AND trigger_name = ?", new String[]{eventOid, playerUuid, trigger}, null);
        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String achievementUid = cursor.getString(0);
                    int total = cursor.getInt(1);
                    int completed = cursor.getInt(2);
                    if (completed < total)
                    {
                        ContentValues update = new ContentValues(1);
                        update.put("completed", completed + 1);
                        // Each update targets a single row through all four key columns, so other
                        // achievements' rows for the same trigger are not touched.
                        contentResolver.update(GameContentProvider.getUri("player_progress"), update,
                                "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND trigger_name = ?",
                                new String[]{eventOid, playerUuid, achievementUid, trigger});
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * For every rule of the event with this trigger, inserts a row (total = the rule's times,
     * completed 0) if the player has none. Rows that already exist, including ones stored from the
     * service, keep their counts. A null rules cursor adds nothing.
     */
    private static void addMissingProgress(ContentResolver contentResolver, String eventOid, String playerUuid, String trigger)
    {
        Cursor rules = contentResolver.query(GameContentProvider.getUri("rule_actions"),
                new String[]{"achievement_uid", "times"},
                "event_oid = ? AND trigger_name = ?", new String[]{eventOid, trigger}, null);
        if (rules == null)
        {
            return;
        }
        try
        {
            while (rules.moveToNext())
            {
                String achievementUid = rules.getString(0);
                Cursor existing = contentResolver.query(GameContentProvider.getUri("player_progress"), new String[]{"total"},
                        "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND trigger_name = ?",
                        new String[]{eventOid, playerUuid, achievementUid, trigger}, null);
                // Only whether a row exists matters. The cursor is closed at once so one cursor is
                // not left open per rule.
                boolean exists = existing != null && existing.moveToFirst();
                if (existing != null)
                {
                    existing.close();
                }
                if (!exists)
                {
                    ContentValues values = new ContentValues(6);
                    values.put("event_oid", eventOid);
                    values.put("player_uuid", playerUuid);
                    values.put("achievement_uid", achievementUid);
                    values.put("trigger_name", trigger);
                    values.put("total", rules.getInt(1));
                    values.put("completed", 0);
                    contentResolver.insert(GameContentProvider.getUri("player_progress"), values);
                }
            }
        }
        finally
        {
            rules.close();
        }
    }

    /**
     * The achievements of which every rule action has a progress row at its total.
     */
    private static Set<String> completedAchievements(ContentResolver contentResolver, String eventOid, String playerUuid)
    {
        // Counts rule rows per achievement, subtracts one for each of the player's rows at or past
        // its total, and returns the achievements left at zero or below. For example, with two
        // rules and one done, 1 is left and the achievement is not complete; with both done, 0 is
        // left and it is. A null cursor is treated as empty.
        Map<String, Integer> rulesLeft = new HashMap<>();
        Cursor rules = contentResolver.query(GameContentProvider.getUri("rule_actions"), new String[]{"achievement_uid"},
                "event_oid = ?", new String[]{eventOid}, null);
        Cursor done = contentResolver.query(GameContentProvider.getUri("player_progress"), new String[]{"achievement_uid"},
                "event_oid = ? AND player_uuid = ? AND completed >= total", new String[]{eventOid, playerUuid}, null);
        try
        {
            while (rules != null && rules.moveToNext())
            {
                Integer left = rulesLeft.get(rules.getString(0));
                rulesLeft.put(rules.getString(0), left == null ? 1 : left + 1);
            }
            while (done != null && done.moveToNext())
            {
                Integer left = rulesLeft.get(done.getString(0));
                // Done rows for an achievement that has no rule_actions rows are ignored, so such
                // an achievement never appears in the result.
                if (left != null)
                {
                    rulesLeft.put(done.getString(0), left - 1);
                }
            }
        }
        finally
        {
            if (rules != null)
            {
                rules.close();
            }
            if (done != null)
            {
                done.close();
            }
        }
        Set<String> completed = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> entry : rulesLeft.entrySet())
        {
            if (entry.getValue() <= 0)
            {
                completed.add(entry.getKey());
            }
        }
        return completed;
    }

    /**
     * A blocking request to the game service (the player's action).
     */
    private static class ActionRequest extends JSONRequester
    {
        private final String url;

        ActionRequest(String url, Map<String, String> headers)
        {
            super(headers);
            this.url = url;
        }

        @Override
        public String getUrl()
        {
            return url;
        }
    }
}

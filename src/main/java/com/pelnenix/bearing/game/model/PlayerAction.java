package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Something the player does that counts in the event's game. The event's rule_actions say how many
 * times each trigger has to happen for an achievement; the player's count per achievement and
 * trigger is kept in player_progress.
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
            return name().toLowerCase(Locale.US);
        }
    }

    private PlayerAction()
    {
    }

    /**
     * Counts one action of the player. Progress rows missing for the trigger are made from the
     * event's rule actions. Each achievement this action completes (all of its progress rows at
     * their total) is announced with the local broadcast "com.pelnenix.game.achievementAwarded",
     * extra "uid". Runs on a worker thread.
     */
    public static synchronized void register(ContentResolver contentResolver, Player player, TriggerName triggerName)
    {
        String eventOid = player.getEventOid();
        String playerUuid = player.getUUID();
        if (eventOid == null || playerUuid == null)
        {
            CCLogger.warn(TAG, "register", "player without event or uuid; action not counted");
            return;
        }
        String trigger = triggerName.getValue();
        addMissingProgress(contentResolver, eventOid, playerUuid, trigger);

        Set<String> advanced = new LinkedHashSet<>();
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
                        contentResolver.update(GameContentProvider.getUri("player_progress"), update,
                                "event_oid = ? AND player_uuid = ? AND achievement_uid = ? AND trigger_name = ?",
                                new String[]{eventOid, playerUuid, achievementUid, trigger});
                        advanced.add(achievementUid);
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        for (String achievementUid : advanced)
        {
            if (isComplete(contentResolver, eventOid, playerUuid, achievementUid))
            {
                Intent intent = new Intent("com.pelnenix.game.achievementAwarded");
                intent.putExtra("uid", achievementUid);
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
            }
        }
    }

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
     * True when every progress row of the achievement has reached its total.
     */
    private static boolean isComplete(ContentResolver contentResolver, String eventOid, String playerUuid, String achievementUid)
    {
        Cursor cursor = contentResolver.query(GameContentProvider.getUri("player_progress"), new String[]{"total", "completed"},
                "event_oid = ? AND player_uuid = ? AND achievement_uid = ?", new String[]{eventOid, playerUuid, achievementUid}, null);
        if (cursor == null)
        {
            return false;
        }
        try
        {
            boolean any = false;
            while (cursor.moveToNext())
            {
                any = true;
                if (cursor.getInt(1) < cursor.getInt(0))
                {
                    return false;
                }
            }
            return any;
        }
        finally
        {
            cursor.close();
        }
    }
}

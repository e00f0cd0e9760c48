/*
 * Shows the event's game for the current player and keeps it in step with sign-in and setting
 * changes. Every refresh runs a LoadTask off the main thread: it fetches the game, or sends the
 * two settings when given them. After sign-in it merges the player and reloads the user's
 * progress, then reads the player and each achievement's progress. onPostExecute writes the result
 * into the view, rewiring the two checkboxes without firing their listener. Loads start when the
 * activity is created, when a setting is toggled and when a user-changed local broadcast arrives
 * after sign-in.
 */
package com.pelnenix.bearing.game;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.json.GameJSON;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's game for the player (nx://game, nx://settings): score and rank, every achievement
 * with the player's progress, the player's settings (shown on the leaderboard, out of the game)
 * and, while signed out, a sign-in button (GameActivity.logIn). The game and the player are
 * fetched when the screen opens; once the user is signed in the anonymous player is merged into
 * the user's and the user's progress is loaded.
 */
public class GameFragment extends Fragment implements CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = GameFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_GUIDE;

    /**
     * Set in onActivityCreated; while it is null every load returns an empty result and the screen
     * shows the game as unavailable.
     */
    private String eventOid;
    private CheckBox visibleBox;
    private CheckBox optOutBox;

    /**
     * On a user change that leaves someone signed in, the reload flag is set first so the
     * LoadTask's merge branch runs for this event.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (AuthenticationHelper.isAuthenticated() && eventOid != null)
            {
                PreferencesHelper.setReloadPlayerProgress(eventOid, true);
                new LoadTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so broadcasts reach the fragment for
        // its whole life, even while its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userReceiver, new IntentFilter("com.pelnenix.userChanged"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_game, container, false);
        visibleBox = (CheckBox) view.findViewById(R.id.game_player_visible);
        optOutBox = (CheckBox) view.findViewById(R.id.game_opt_out);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Event event = ActiveEventHelper.getActiveEvent(this);
        eventOid = event == null ? null : event.getOid();
        new LoadTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
        super.onDestroy();
    }

    /**
     * The player changed a setting: sent to the game service, then shown as it answers.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked)
    {
        // Both boxes are sent, not only the toggled one, so the service always gets the full pair
        // in the order that player.update takes them.
        new LoadTask(new boolean[] {visibleBox.isChecked(), optOutBox.isChecked()}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * What the screen shows.
     */
    private static class GameView
    {
        Player player;
        final List<String> achievements = new ArrayList<String>();
    }

    /**
     * Loads the game and the player (or sends the player's new settings) off the main thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, GameView>
    {
        /**
         * Null means a plain load. A pair of {visible, optedOut} means a settings update, and then
         * no game fetch or merge happens.
         */
        private final boolean[] settings;
        /**
         * Read when the task is built, so a LoadTask must be created while the fragment is
         * attached to an activity.
         */
        private final Context context = getActivity().getApplicationContext();

        LoadTask(boolean[] settings)
        {
            this.settings = settings;
        }

        @Override
        protected GameView doInBackground(Void... params)
        {
            GameView game = new GameView();
            // With no active event nothing is queried; the empty GameView leaves player null.
            if (eventOid == null)
                return game;
            ContentResolver resolver = context.getContentResolver();
            Player player = Player.loadCurrentPlayer(resolver, eventOid);
            if (settings != null)
            {
                if (player != null)
                    player.update(resolver, settings[0], settings[1]);
            }
            else
            {
                try
                {
                    // A failed fetch is only logged; the achievements read below come from
                    // whatever game is already stored.
                    new GameJSON(eventOid).save(resolver);
                }
                catch (JSONException | IllegalArgumentException e)
                {
                    CCLogger.warn(TAG, "LoadTask", "game of " + eventOid + " not loaded, showing the stored one - " + e);
                }
                // The merge runs only for a signed-in user whose reload flag was set for this
                // event, as the user receiver does.
                if (player != null && AuthenticationHelper.isAuthenticated() && PreferencesHelper.shouldReloadPlayerProgress(eventOid))
                {
                    try
                    {
                        Player merged = player.merge(resolver, User.getInstance().getAccessToken(), eventOid);
                        if (merged != null)
                            merged.reloadProgress(resolver, eventOid);
                    }
                    catch (JSONException e)
                    {
                        CCLogger.warn(TAG, "LoadTask", "player not merged - " + e.getMessage());
                    }
                }
            }
            // The player is read after any update or merge.
            game.player = Player.getCurrentPlayer();
            if (game.player != null)
                readAchievements(resolver, game);
            if (DEBUG) CCLogger.log(TAG, "LoadTask", eventOid + ": " + game.achievements);
            return game;
        }

        /**
         * Each achievement of the event with the player's progress (completed and required actions
         * over its rules).
         */
        private void readAchievements(ContentResolver resolver, GameView game)
        {
            // Rows come back in the game's position order, which the list on screen keeps.
            Cursor achievements = resolver.query(GameContentProvider.getUri("achievements"), new String[] {"uid", "name", "points"},
                    "event_oid = ?", new String[] {eventOid}, "position");
            if (achievements == null)
                return;
            try
            {
                while (achievements.moveToNext())
                {
                    int[] progress = progress(resolver, game.player.getUUID(), achievements.getString(0));
                    // An achievement counts as done only when the total is positive and reached.
                    // With no required actions it shows as progress 0 of 0.
                    game.achievements.add(progress[0] >= progress[1] && progress[1] > 0
                            ? context.getString(R.string.game_achievement_done, achievements.getString(1), achievements.getInt(2))
                            : context.getString(R.string.game_achievement_progress, achievements.getString(1), progress[0], progress[1]));
                }
            }
            finally
            {
                achievements.close();
            }
        }

        /**
         * {completed, total} of an achievement; without progress rows the total of its rules.
         */
        private int[] progress(ContentResolver resolver, String playerUuid, String achievementUid)
        {
            int[] progress = new int[2];
            Cursor rows = resolver.query(GameContentProvider.getUri("player_progress"), new String[] {"completed", "total"},
                    "event_oid = ? AND player_uuid = ? AND achievement_uid = ?", new String[] {eventOid, playerUuid, achievementUid}, null);
            if (rows != null)
            {
                while (rows.moveToNext())
                {
                    // Each row adds at most its own total, so overshooting one action cannot make
                    // up for another. Rows (3,2) and (1,4) give 2+1 = 3 of 6.
                    progress[0] += Math.min(rows.getInt(0), rows.getInt(1));
                    progress[1] += rows.getInt(1);
                }
                rows.close();
            }
            // A player with no progress rows still sees the target: the rule times are summed as
            // the total, and completed stays 0.
            if (progress[1] == 0)
            {
                Cursor rules = resolver.query(GameContentProvider.getUri("rule_actions"), new String[] {"times"},
                        "event_oid = ? AND achievement_uid = ?", new String[] {eventOid, achievementUid}, null);
                if (rules != null)
                {
                    while (rules.moveToNext())
                        progress[1] += rules.getInt(0);
                    rules.close();
                }
            }
            return progress;
        }

        @Override
        protected void onPostExecute(GameView game)
        {
            View view = getView();
            // The view is gone when the fragment's view was destroyed while the task ran, so the
            // result is dropped.
            if (view == null)
                return;
            Player player = game.player;
            TextView score = (TextView) view.findViewById(R.id.game_score);
            if (player == null)
            {
                score.setText(R.string.game_unavailable);
            }
            else
            {
                Integer rank = player.getRank();
                // A missing rank, or one below 1, shows the score alone.
                score.setText(rank == null || rank < 1 ? getString(R.string.game_score, player.getScore())
                        : getString(R.string.game_score_rank, player.getScore(), rank));
            }
            view.findViewById(R.id.game_login).setVisibility(AuthenticationHelper.isAuthenticated() ? View.GONE : View.VISIBLE);
            // The listeners are detached before setChecked, otherwise showing the service's answer
            // would start another settings LoadTask.
            visibleBox.setOnCheckedChangeListener(null);
            optOutBox.setOnCheckedChangeListener(null);
            // Without a player there is nothing to update, so the boxes are disabled and keep
            // their old check state.
            visibleBox.setEnabled(player != null);
            optOutBox.setEnabled(player != null);
            if (player != null)
            {
                visibleBox.setChecked(Boolean.TRUE.equals(player.isVisible()));
                optOutBox.setChecked(Boolean.TRUE.equals(player.isOptedOut()));
            }
            visibleBox.setOnCheckedChangeListener(GameFragment.this);
            optOutBox.setOnCheckedChangeListener(GameFragment.this);
            LinearLayout list = (LinearLayout) view.findViewById(R.id.game_achievements);
            // The list is rebuilt from scratch on every load, so rows from an earlier result do
            // not stack up.
            list.removeAllViews();
            for (String achievement : game.achievements)
            {
                TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_game_achievement, list, false);
                row.setText(achievement);
                list.addView(row);
            }
        }
    }
}

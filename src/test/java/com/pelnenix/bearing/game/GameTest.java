/*
 * Follows the game from guide actions to the game screen. Two session detail views complete GA1
 * and bring up the achievement dialog. The game screen, opened from settings, then shows the score
 * with rank and the progress lines, and opting out removes the rank from the score line. The
 * helper completed is shared with GameRulesTest and reads one player_progress count through the
 * game content provider.
 */
package com.pelnenix.bearing.game;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Game: what the player does in the guide counts towards the event's achievements; the
 * game screen (the guide's settings) shows the progress and takes the player's settings.
 */
public class GameTest extends AppTest
{
    /** A new start of the app has no current player yet. */
    @Before
    public void newStart()
    {
        Player.resetCurrentPlayer();
    }

    /**
     * Returns the completed count for that event and achievement, or -1 when no progress row
     * exists yet; the cursor is closed either way.
     */
    static int completed(String eventOid, String achievementUid)
    {
        Cursor cursor = AppHost.app().getContentResolver().query(GameContentProvider.getUri("player_progress"), new String[] {"completed"},
                "event_oid = ? AND achievement_uid = ?", new String[] {eventOid, achievementUid}, null);
        int completed = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return completed;
    }

    @Test
    public void actionsInTheGuideEarnAnAchievementShownOnTheGameScreen()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the first action", () -> completed("HUBEV01", "GA1") == 1, 20000);
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the achievement", () -> guide.getSupportFragmentManager().findFragmentByTag("achievement_dialog") != null, 20000);

        guide.showSettings();
        GameActivity game = AppHost.launchNext(guide);
        View screen = game.findViewById(R.id.container);
        // The screen fills in after loading, so the test waits for the finished line before
        // reading the texts.
        AppHost.waitFor("the game screen", () -> AppHost.texts(screen).contains("Curious: done, 10 points"), 20000);
        List<String> texts = AppHost.texts(screen);
        // The rank part varies, so only the start of the first text, the score line, is compared.
        assertTrue(texts.toString(), texts.get(0).startsWith("Score: 10, rank "));
        // Planner has two rules, and none of them is done.
        assertTrue(texts.toString(), texts.contains("Planner: 0 of 2"));

        CheckBox leave = (CheckBox) game.findViewById(R.id.game_opt_out);
        leave.performClick();
        // The opt-out is confirmed through the player model; after that the score line loses its
        // rank part.
        AppHost.waitFor("the player to leave the game", () -> Boolean.TRUE.equals(Player.getCurrentPlayer().isOptedOut()), 20000);
        AppHost.settle();
        assertEquals("Score: 10", AppHost.texts(screen).get(0));
    }
}

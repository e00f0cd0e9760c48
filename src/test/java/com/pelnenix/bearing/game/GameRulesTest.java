/*
 * Checks the game rules through a guide. Each test registers player actions, then polls
 * player_progress through GameTest.completed and watches for the achievement_dialog fragment tag
 * to see when an achievement is counted and awarded. Each test starts with no current player.
 * goOffline makes the device report Wi-Fi and mobile as disconnected; the tests use it to count
 * actions while the game service cannot be reached and to try a merge that gets no answer. The
 * last test leaves a game.db at version 9 with no tables and expects actions to be counted anyway.
 */
package com.pelnenix.bearing.game;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.testing.AppHost;
import com.pelnenix.testing.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static com.pelnenix.bearing.game.GameTest.completed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the game rests on: an achievement needs all of its rules, actions count on the device
 * while the game service cannot be reached, and signing in keeps an anonymous player's progress,
 * also when the merge gets no answer; a game database left without tables gets them.
 */
public class GameRulesTest extends AppTest
{
    /** A new start of the app has no current player yet. */
    @Before
    public void newStart()
    {
        // Clears the static current player, so each test begins without one.
        Player.resetCurrentPlayer();
    }

    static boolean awarded(GuideActivity guide)
    {
        // An award shows as a dialog fragment tagged achievement_dialog, so finding that fragment
        // means an award was given.
        return guide.getSupportFragmentManager().findFragmentByTag("achievement_dialog") != null;
    }

    static void goOffline(Context context)
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
        {
            // Both network types are replaced with a disconnected state, so the app finds no
            // connected network.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
    }

    @Test
    public void anAchievementWithTwoRulesWaitsForBoth()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        // GA2 needs both a schedule view and an added session: after the first action its count is
        // 1 and no dialog may appear yet.
        AppHost.waitFor("the schedule action", () -> completed("HUBEV01", "GA2") == 1, 20000);
        AppHost.settle();
        assertTrue(!awarded(guide));
        guide.registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);
        // The second rule completes GA2, and the dialog follows.
        AppHost.waitFor("the achievement", () -> awarded(guide), 20000);
    }

    @Test
    public void actionsCountOnTheDeviceWhileTheGameServiceCannotBeReached()
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        // The first action is counted while online; only the second is made offline.
        AppHost.waitFor("the first action", () -> completed("HUBEV01", "GA1") == 1, 20000);

        goOffline(guide);
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the achievement", () -> awarded(guide), 20000);
        // Offline the count still reaches 2 and the award shows, so the two session views of GA1
        // were counted on the device.
        assertEquals(2, completed("HUBEV01", "GA1"));
    }

    @Test
    public void signingInOnTheGameScreenKeepsTheAnonymousProgress() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the first action", () -> completed("HUBEV01", "GA1") == 1, 20000);
        // The game screen opens from the guide's settings.
        guide.showSettings();
        GameActivity game = AppHost.launchNext(guide);
        View screen = game.findViewById(R.id.container);
        // Before sign-in the line reads "Curious: 1 of 2"; finding the same text after sign-in
        // shows that the progress was kept.
        AppHost.waitFor("the game screen", () -> AppHost.texts(screen).contains("Curious: 1 of 2"), 20000);
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_login).getVisibility());

        game.findViewById(R.id.game_login).performClick();
        Activity auth = AppHost.launchNext(game);
        WebView web = AppHost.find(auth.getWindow().getDecorView(), WebView.class);
        // The address returned from the sign-in form is handed to the page's WebView client as a
        // navigation, and that is how the sign-in result reaches the app.
        String callback = AppHost.submitSignInForm(shadowOf(web).getLastLoadedUrl(), "gamer@example.com", "pw");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        AppHost.waitFor("the signed-in game screen", () -> game.findViewById(R.id.game_login).getVisibility() == View.GONE, 20000);
        AppHost.settle();
        assertTrue(AppHost.texts(screen).toString(), AppHost.texts(screen).contains("Curious: 1 of 2"));
        assertEquals(1, completed("HUBEV01", "GA1"));
        // The kept count stays at 1, and no achievement dialog is shown for it.
        assertNull(game.getSupportFragmentManager().findFragmentByTag("achievement_dialog"));
    }

    @Test
    public void aMergeTheGameServiceDoesNotAnswerKeepsTheAnonymousPlayer() throws Exception
    {
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the first action", () -> completed("HUBEV01", "GA1") == 1, 20000);
        goOffline(guide);
        // With no network the merge returns null, and the anonymous player's count stays at 1.
        assertNull(Player.getCurrentPlayer().merge(guide.getContentResolver(), "user-token", "HUBEV01"));
        assertEquals(1, completed("HUBEV01", "GA1"));
    }

    @Test
    public void theGameTablesAreMadeInAGameDatabaseAnEarlierBuildLeftWithoutThem()
    {
        // a build without the game feature opened game.db at the current version and made no table
        File file = AppHost.app().getDatabasePath("game.db");
        // The file is created before the app opens it, with version 9 set and no tables; reaching
        // a count of 1 below shows that the game tables were made anyway.
        file.getParentFile().mkdirs();
        SQLiteDatabase left = SQLiteDatabase.openOrCreateDatabase(file, null);
        left.setVersion(9);
        left.close();
        GuideActivity guide = AppHost.openGuide("HUBEV01");
        guide.registerPlayerAction(PlayerAction.TriggerName.VIEW_SESSION_DETAIL);
        AppHost.waitFor("the first action", () -> completed("HUBEV01", "GA1") == 1, 20000);
    }
}

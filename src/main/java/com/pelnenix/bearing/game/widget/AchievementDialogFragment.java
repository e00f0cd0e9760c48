/*
 * Shows a one-button alert for an awarded achievement. show packs the completion title, text and
 * points into the fragment's arguments, and onCreateDialog reads them back. Because the values
 * travel in the arguments, the dialog can be rebuilt when the fragment is recreated.
 */
package com.pelnenix.bearing.game.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.Achievement;

/**
 * Tells the player that an achievement has been awarded: its completion title, text and points.
 */
public class AchievementDialogFragment extends DialogFragment
{
    /**
     * Fragment manager tag under which the dialog is added.
     */
    private static final String TAG = "achievement_dialog";

    /**
     * Throws IllegalStateException when the activity has already saved its state.
     */
    public static void show(FragmentManager fragmentManager, Achievement achievement)
    {
        Bundle args = new Bundle();
        args.putString("title", achievement.getCompletionTitle());
        args.putString("text", achievement.getCompletionText());
        args.putInt("points", achievement.getPoints());
        AchievementDialogFragment dialog = new AchievementDialogFragment();
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        String text = args.getString("text");
        // The point count both picks the plural form and fills in the number, so 1 and 5 points
        // get different wording.
        String points = getResources().getQuantityString(R.plurals.game_achievement_points, args.getInt("points"), args.getInt("points"));
        // Without completion text the message is only the points line; otherwise it is the text, a
        // blank line, then the points.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(text == null ? points : text + "\n\n" + points)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

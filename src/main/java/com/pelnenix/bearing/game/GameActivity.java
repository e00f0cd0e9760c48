/*
 * Shows a GameFragment as the main content, handing it the launching intent's extras as its
 * arguments, and sends a view click on to the inherited logIn().
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class GameActivity extends GuideActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation, because after a restore the fragment
        // manager already holds the tagged fragment and replacing it would throw away its state.
        if (savedInstanceState == null) {
            // Display the fragment as the main content.
            Fragment fragment = new GameFragment();
            Bundle arguments = getIntent().getExtras();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "game_fragment_tag").commit();
        }
    }


    /**
     * The View parameter lets a layout bind this method as a click handler; the view itself is not
     * used.
     */
    public void logIn(View view) {
        logIn();
    }

}

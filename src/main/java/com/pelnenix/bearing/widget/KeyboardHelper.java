package com.pelnenix.bearing.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public final class KeyboardHelper
{
    private KeyboardHelper()
    {
    }

    /**
     * Hides the keyboard from whatever view of the activity holds the focus; no-op without one.
     */
    public static void dismissKeyboard(Activity activity)
    {
        View focused = activity.getCurrentFocus();
        if (focused != null)
        {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}

package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes links in a TextView clickable, like LinkMovementMethod, but a link that no installed app
 * can open is ignored instead of crashing the app.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod
{
    private static final String TAG = SafeLinkMovementMethod.class.getSimpleName();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        try
        {
            return super.onTouchEvent(widget, buffer, event);
        }
        catch (ActivityNotFoundException e)
        {
            CCLogger.warn(TAG, "onTouchEvent", "no app opens this link", e);
            return true;
        }
    }
}

package com.pelnenix.view.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations.
 */
public final class AnimationUtil
{
    private static final long DURATION = 300;

    private AnimationUtil()
    {
    }

    /**
     * Moves a view up from below its place into it; the listener hears its start and end.
     */
    public static Animation getSlideUpAnimation(Animation.AnimationListener listener)
    {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(DURATION);
        animation.setAnimationListener(listener);
        return animation;
    }
}

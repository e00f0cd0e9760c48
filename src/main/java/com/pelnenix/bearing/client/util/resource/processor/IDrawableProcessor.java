package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Builds one drawable out of several themed drawables (e.g. the states of a button or the layers
 * of a rating bar). Slots may be null.
 */
public interface IDrawableProcessor
{
    Drawable process(Resources resources, Drawable[] drawables);
}

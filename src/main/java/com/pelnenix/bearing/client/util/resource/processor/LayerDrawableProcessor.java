/*
 * Builds a progress-bar LayerDrawable from up to two slots. Null slots are left out, and each
 * added layer gets the matching platform id.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawables in the order {background, progress}: a progress-bar drawable (layers with the ids
 * android.R.id.background and android.R.id.progress, the progress clipped to its level).
 */
public class LayerDrawableProcessor implements IDrawableProcessor
{
    @Override
    public Drawable process(Resources resources, Drawable[] drawables)
    {
        List<Drawable> layers = new ArrayList<Drawable>(2);
        List<Integer> ids = new ArrayList<Integer>(2);
        if (drawables[0] != null)
        {
            layers.add(drawables[0]);
            ids.add(android.R.id.background);
        }
        // A one-element array yields just the background.
        if (drawables.length > 1 && drawables[1] != null)
        {
            // The clip follows the level from the start edge; level 5000 of 10000 shows half the
            // progress.
            layers.add(new ClipDrawable(drawables[1], Gravity.START, ClipDrawable.HORIZONTAL));
            ids.add(android.R.id.progress);
        }
        LayerDrawable layerDrawable = new LayerDrawable(layers.toArray(new Drawable[layers.size()]));
        // Ids follow the layers actually added, so with no background the progress becomes layer
        // 0.
        for (int i = 0; i < ids.size(); i++)
        {
            layerDrawable.setId(i, ids.get(i));
        }
        return layerDrawable;
    }
}

package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;

/**
 * Loads a whole CursorModel (one page, e.g. the invitations) in the background and hands the model
 * over as the result.
 */
public class ModelLoader extends PagedListLoader
{
    public ModelLoader(Context context, CursorModel<?> model)
    {
        super(context, model);
    }
}

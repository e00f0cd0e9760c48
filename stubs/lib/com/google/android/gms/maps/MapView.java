package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stands in for Google Maps' MapView: a plain FrameLayout that draws no map. Its GoogleMap exists
 * from onCreate on (getMap() is null before, as with the real view) and shows marker info windows
 * as child views.
 */
public class MapView extends FrameLayout
{
    private GoogleMap map;

    public MapView(Context context)
    {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public GoogleMap getMap()
    {
        return map;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        if (map == null)
        {
            map = new GoogleMap(this);
        }
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }
}

package com.pelnenix.util;

import android.graphics.Color;

/**
 * Reads the colours stored in the event's data (a track's colour): "#RRGGBB", "#AARRGGBB" or
 * "r,g,b" with 0-255 parts.
 */
public final class RGBColor
{
    private static final String TAG = RGBColor.class.getSimpleName();

    private RGBColor()
    {
    }

    /**
     * Transparent for a missing or unreadable colour.
     */
    public static int colorFromString(String color)
    {
        if (color == null || color.trim().isEmpty())
        {
            return Color.TRANSPARENT;
        }
        String value = color.trim();
        try
        {
            if (value.contains(","))
            {
                String[] parts = value.split(",");
                return Color.rgb(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        }
        catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
        {
            CCLogger.warn(TAG, "colorFromString", "not a colour: " + color);
            return Color.TRANSPARENT;
        }
    }
}

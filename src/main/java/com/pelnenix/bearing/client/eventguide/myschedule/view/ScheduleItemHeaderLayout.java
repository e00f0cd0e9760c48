package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * The title row of one hour of My Schedule's day; marked while the hour is the current one.
 */
public class ScheduleItemHeaderLayout extends LinearLayout
{
    private Calendar hourStart;

    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setHour(Calendar hourStart)
    {
        this.hourStart = hourStart;
    }

    /**
     * Marks the row (selected state) when now lies in its hour.
     */
    public void update(Calendar now)
    {
        if (hourStart != null)
        {
            Calendar hourEnd = (Calendar) hourStart.clone();
            hourEnd.add(Calendar.HOUR_OF_DAY, 1);
            setSelected(!now.before(hourStart) && now.before(hourEnd));
        }
    }
}

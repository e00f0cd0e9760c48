package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.List;

/**
 * The items starting in one hour of My Schedule's day, a row each (name, times, place); a row is
 * marked (selected state) while its item is going on. A tap on a row goes to the click listener
 * given, with the row's ScheduleItem as the view's tag.
 */
public class SummaryScheduleItemView extends LinearLayout
{
    private List<ScheduleItem> items;

    public SummaryScheduleItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setItems(List<ScheduleItem> items, View.OnClickListener itemClickListener)
    {
        this.items = items;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (ScheduleItem item : items)
        {
            View row = inflater.inflate(R.layout.list_item_my_schedule_item, this, false);
            ((TextView) row.findViewById(R.id.my_schedule_item_name)).setText(item.getString("name"));
            ((TextView) row.findViewById(R.id.my_schedule_item_time)).setText(DateUtility.formatDisplayableStartAndEndTime(
                    item.getDate("start_datetime", Event.getSelectedEventTimeZone()), item.getDate("end_datetime", Event.getSelectedEventTimeZone())));
            TextView location = (TextView) row.findViewById(R.id.my_schedule_item_location);
            location.setText(item.getString("location"));
            location.setVisibility(TextUtils.isEmpty(item.getString("location")) ? GONE : VISIBLE);
            row.setTag(item);
            row.setOnClickListener(itemClickListener);
            addView(row);
        }
        update();
    }

    /**
     * Marks the rows of the items going on now.
     */
    public void update()
    {
        Date now = new Date();
        for (int i = 0; items != null && i < items.size() && i < getChildCount(); i++)
        {
            Date start = items.get(i).getDate("start_datetime", Event.getSelectedEventTimeZone());
            Date end = items.get(i).getDate("end_datetime", Event.getSelectedEventTimeZone());
            getChildAt(i).setSelected(start != null && end != null && !now.before(start) && now.before(end));
        }
    }
}

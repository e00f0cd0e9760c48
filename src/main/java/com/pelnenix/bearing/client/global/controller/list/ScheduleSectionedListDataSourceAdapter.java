/*
 * Adds one step to the sectioned adapter's getView: a header row followed by an hour slot gets
 * that slot's start hour. The header is then refreshed against the current time in the event's
 * time zone.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;

/**
 * A sectioned list of My Schedule's hours: each hour's title row (a ScheduleItemHeaderLayout)
 * knows its hour, so it is marked while the hour is the current one in the event's time zone.
 */
public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter
{
    private final Event event;

    public ScheduleSectionedListDataSourceAdapter(Context context, ListAdapter wrapped, ISectionedModel model, int headerLayoutId,
                                                  int headerTitleViewId, Event event)
    {
        super(context, wrapped, model, headerLayoutId, headerTitleViewId);
        this.event = event;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        // The hour comes from the row after the header, e.g. a header at 4 reads item 5; a header
        // in the last row gets none.
        Object slot = getHeader(position) != null && position + 1 < getCount() ? getItem(position + 1) : null;
        if (view instanceof ScheduleItemHeaderLayout && slot instanceof HourlyScheduleItemModel.HourSlot)
        {
            ScheduleItemHeaderLayout header = (ScheduleItemHeaderLayout) view;
            header.setHour(((HourlyScheduleItemModel.HourSlot) slot).getStart());
            // Without an event the device's default time zone is used.
            header.update(Calendar.getInstance(event != null ? event.timeZone() : java.util.TimeZone.getDefault()));
        }
        return view;
    }
}

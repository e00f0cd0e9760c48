/*
 * Renders the hour slots of HourlyScheduleItemModel, each as a SummaryScheduleItemView of its
 * items with this adapter as their click listener. A click reads the ScheduleItem from the tapped
 * row's tag and starts the page for it, passing along the event given to the constructor.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleItemController;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * The hour slots of My Schedule's day (HourlyScheduleItemModel): each slot's items, a tap opens
 * one: a session's detail page, or an appointment's page (MyScheduleItemController).
 */
public class ScheduleItemDataSourceAdapter extends ADataSourceAdapter implements View.OnClickListener
{
    private final Event event;

    public ScheduleItemDataSourceAdapter(Event event)
    {
        this.event = event;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled view is reused only if it is already a SummaryScheduleItemView; otherwise the
        // layout is inflated, and its root must be that view or the cast fails.
        SummaryScheduleItemView view = convertView instanceof SummaryScheduleItemView ? (SummaryScheduleItemView) convertView
                : (SummaryScheduleItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_summary_schedule_item, parent, false);
        Object slot = getItem(position);
        // Label rows are strings and get the view without items set.
        if (slot instanceof HourlyScheduleItemModel.HourSlot)
        {
            view.setItems(((HourlyScheduleItemModel.HourSlot) slot).getItems(), this);
        }
        return view;
    }

    @Override
    public void onClick(View row)
    {
        // The cast needs each clickable row's tag to be its ScheduleItem.
        ScheduleItem item = (ScheduleItem) row.getTag();
        Context context = row.getContext();
        Intent intent;
        // Items from the activities table open through their nx url; every other item opens
        // MyScheduleItemController with the item as an extra.
        if ("activities".equals(item.getEntityTableName()))
        {
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, new MyScheduleHandler().getNxUrlForActivity(item));
        }
        else
        {
            intent = new Intent(context, MyScheduleItemController.class);
            intent.putExtra("schedule_item", item);
        }
        // Both paths carry the constructor's event under the same key.
        Bundle active = new Bundle();
        active.putParcelable("com.pelnenix.activeEvent", event);
        intent.putExtras(active);
        context.startActivity(intent);
    }
}

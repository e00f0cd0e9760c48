/*
 * Turns one day's schedule items into 48 rows that alternate an hour label and an HourSlot with
 * the items starting in that hour. loadWithMore and readFromParcel both go through setItems, which
 * needs query already set because it derives the day from it. items keeps the loaded list for
 * getData and parcelling, and rows is what the adapter reads.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * One day of My Schedule by the hour: two rows per hour of the day, the hour's title (a header)
 * and the hour's slot (the items starting in it). The day is the query ("yyyy-MM-dd" in the
 * event's zone); items come from MyScheduleHandler.getMySchedule. Loads read the database on the
 * calling thread.
 */
public class HourlyScheduleItemModel extends Model<List<ScheduleItem>> implements ISectionedModel
{
    /**
     * The items starting in one hour of the day.
     */
    public static class HourSlot
    {
        private final Calendar start;
        private final List<ScheduleItem> items;

        HourSlot(Calendar start, List<ScheduleItem> items)
        {
            this.start = start;
            this.items = items;
        }

        public Calendar getStart()
        {
            // Returns a copy so a caller moving the calendar cannot shift the slot's start.
            return (Calendar) start.clone();
        }

        public List<ScheduleItem> getItems()
        {
            return items;
        }
    }

    public static final Parcelable.Creator<HourlyScheduleItemModel> CREATOR = new Parcelable.Creator<HourlyScheduleItemModel>()
    {
        @Override
        public HourlyScheduleItemModel createFromParcel(Parcel in)
        {
            HourlyScheduleItemModel model = new HourlyScheduleItemModel();
            model.readFromParcel(in);
            return model;
        }

        @Override
        public HourlyScheduleItemModel[] newArray(int size)
        {
            return new HourlyScheduleItemModel[size];
        }
    };

    private String query;
    /**
     * setItems replaces both with new lists, writing items before rows; volatile lets another
     * thread see the new lists.
     */
    private volatile List<ScheduleItem> items = Collections.emptyList();
    private volatile List<Object> rows = Collections.emptyList();

    public void setQuery(String date)
    {
        query = date;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        didStartLoad();
        // The day comes from query, so setQuery must come before a load; the database read runs on
        // the calling thread.
        setItems(new MyScheduleHandler().getMySchedule(query));
        didFinishLoad();
    }

    /**
     * Reads the day again and refreshes the adapter showing it.
     */
    public void refreshData(ADataSourceAdapter adapter)
    {
        // Reloads first so that notifyDataSetChanged makes the adapter read the new rows.
        loadWithMore(false);
        adapter.notifyDataSetChanged();
    }

    private void setItems(List<ScheduleItem> loaded)
    {
        TimeZone zone = Event.getSelectedEventTimeZone();
        Calendar day = Calendar.getInstance(zone);
        // A null query, or one getDate returns null for, falls back to now; the time fields are
        // then cleared to midnight.
        Date date = query != null ? SyncDateHelper.getDate(query, zone) : null;
        day.setTime(date != null ? date : new Date());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        List<Object> hourRows = new ArrayList<Object>(48);
        // For hour h the label lands at position 2h and the slot at 2h+1; an item starting at
        // 14:30 in the event zone goes into the slot at 29, under the label at 28.
        for (int hour = 0; hour < 24; hour++)
        {
            Calendar start = (Calendar) day.clone();
            start.set(Calendar.HOUR_OF_DAY, hour);
            List<ScheduleItem> inHour = new ArrayList<ScheduleItem>();
            for (ScheduleItem item : loaded)
            {
                Date itemStart = item.getDate("start_datetime", zone);
                // Items without a start_datetime fall in no slot, though they stay in items.
                if (itemStart != null && startHour(itemStart, zone) == hour)
                {
                    inHour.add(item);
                }
            }
            hourRows.add(DateUtility.localDateStringForDateAndFormat(start.getTime(), DateUtility.PATTERN_SCHEDULE_HOUR_DATEFORMAT, zone));
            hourRows.add(new HourSlot(start, inHour));
        }
        items = loaded;
        rows = hourRows;
    }

    private static int startHour(Date date, TimeZone zone)
    {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public List<ScheduleItem> getData()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public String getHeaderStringForPosition(int position)
    {
        // Only the label strings are headers; slots and out-of-range positions give null.
        Object row = position < rows.size() ? rows.get(position) : null;
        return row instanceof String ? (String) row : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // readFromParcel must read these back in the same order: base state, query, items.
        super.writeToParcel(dest, flags);
        dest.writeString(query);
        dest.writeTypedList(items);
    }

    @Override
    protected void readFromParcel(Parcel in)
    {
        // rows is not parcelled; setItems rebuilds it and needs query read first to know the day.
        super.readFromParcel(in);
        query = in.readString();
        List<ScheduleItem> restored = new ArrayList<ScheduleItem>();
        in.readTypedList(restored, ScheduleItem.CREATOR);
        setItems(restored);
    }
}

package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;

/**
 * A step of the schedule filter: a list in the filter's layout, its categories named by their
 * plural.
 */
public abstract class ScheduleFilterListFragment extends ListFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.view_schedule_filter_list, container, false);
    }

    protected String categoryName(String category)
    {
        return getResources().getQuantityString(ScheduleFilterCategoryMapping.getCategoryNameByCategoryKey(category), 2);
    }
}

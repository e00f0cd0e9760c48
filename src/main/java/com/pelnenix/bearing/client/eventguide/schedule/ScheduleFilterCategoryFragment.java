/*
 * Shows the filter categories as a single-choice list with the current one checked. A click either
 * applies a filter at once through ScheduleFilterActivity or moves on to the item step. The
 * current filter arrives as the "scheduleFilterObject" argument.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

/**
 * First step of the schedule filter: the categories (full schedule, saved sessions, speakers,
 * tracks, tags), the current one checked. The full schedule and saved sessions apply at once; the
 * others go on to the list of their items.
 */
public class ScheduleFilterCategoryFragment extends ScheduleFilterListFragment
{
    /**
     * A row's position indexes this list both when checking the current row and on a click, so the
     * adapter's names are built from it in the same order.
     */
    private static final List<String> CATEGORIES = Arrays.asList("full_schedule", "Bookmarks", "Speakers", "Tracks", "Tags");

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Each key is shown by its plural name from categoryName, for example "Tracks" becomes
        // that resource's plural text.
        String[] names = new String[CATEGORIES.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = categoryName(CATEGORIES.get(i));
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        ScheduleFilterObject current = getArguments().getParcelable("scheduleFilterObject");
        // Without a current filter the first row (full schedule) is checked. A category missing
        // from the list gives indexOf -1, which also falls back to row 0, while "Tracks" checks
        // row 3. The arguments bundle itself must be set.
        int checked = current != null ? CATEGORIES.indexOf(current.getFilterCategory()) : 0;
        getListView().setItemChecked(checked >= 0 ? checked : 0, true);
        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.action_schedule_filter));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        String category = CATEGORIES.get(position);
        ScheduleFilterActivity activity = (ScheduleFilterActivity) getActivity();
        ScheduleFilterObject.Builder builder = new ScheduleFilterObject.Builder().filterCategory(category);
        // The full schedule carries no item. Bookmarks carry a null oid and the plural name as
        // banner text. The other categories pass only their category to the item step.
        if ("full_schedule".equals(category))
        {
            activity.applySelectedFilter(builder.build());
        }
        else if ("Bookmarks".equals(category))
        {
            activity.applySelectedFilter(builder.filterItem(null, categoryName(category)).build());
        }
        else
        {
            activity.launchFilterItemFragment(builder.build());
        }
    }
}

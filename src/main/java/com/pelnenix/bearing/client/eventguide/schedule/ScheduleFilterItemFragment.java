/*
 * Loads the items of the category carried in the "scheduleFilterObject" argument from the event
 * database, sorted by name without regard to case, and lists their names. A click builds a filter
 * with the same category plus the clicked item's oid and name, and hands it to
 * ScheduleFilterActivity.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of the schedule filter: the items of the picked category (the event's speakers,
 * tracks, or the tags of its sessions) by name; picking one applies the filter.
 */
public class ScheduleFilterItemFragment extends ScheduleFilterListFragment
{
    /**
     * Filled in step with names by add, so a row's position gives the same item in both lists.
     */
    private final List<String> oids = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private ScheduleFilterObject category;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The argument must be present, since its category is read right after.
        category = getArguments().getParcelable("scheduleFilterObject");
        // Cleared so that a repeated onActivityCreated on this instance does not append the items
        // a second time.
        oids.clear();
        names.clear();
        String key = category.getFilterCategory();
        if ("Speakers".equals(key))
        {
            // Lists only people who appear in presenters, ordered by last name and then first
            // name.
            for (Person person : SyncObject.findByCriteria(Person.class, "oid IN (SELECT person_oid FROM presenters)",
                    "last_name COLLATE NOCASE, first_name COLLATE NOCASE"))
            {
                add(person.getOid(), person.displayName());
            }
        }
        else if ("Tracks".equals(key))
        {
            // Every track is listed, with no condition.
            for (Track track : SyncObject.findByCriteria(Track.class, null, "name COLLATE NOCASE"))
            {
                add(track.getOid(), track.getName());
            }
        }
        else
        {
            // Any category other than Speakers and Tracks lists tags, and only those linked to at
            // least one row of the "activities" table.
            for (Tag tag : SyncObject.findByCriteria(Tag.class,
                    "oid IN (SELECT tag_oid FROM entity_tags WHERE entity_table_name = ?)", new String[]{"activities"},
                    "name COLLATE NOCASE"))
            {
                add(tag.getOid(), tag.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        getActivity().setTitle(categoryName(key));
    }

    /**
     * Keeps oids and names the same length and order.
     */
    private void add(String oid, String name)
    {
        oids.add(oid);
        names.add(name);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        ((ScheduleFilterActivity) getActivity()).applySelectedFilter(new ScheduleFilterObject.Builder()
                .filterCategory(category.getFilterCategory())
                .filterItem(oids.get(position), names.get(position))
                .build());
    }
}

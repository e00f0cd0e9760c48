/*
 * Maps schedule filter category keys to plural string resources, and to and from the database
 * column each category filters on.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.text.TextUtils;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.schedule.schema.VActivitiesFilteredSchema;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ScheduleFilterCategoryMapping implements VActivitiesFilteredSchema {

    /**
     * Five category keys map to plural resources. "full_schedule" and "Bookmarks" have a name here
     * but no filter column below.
     */
    private static Map<String, Integer> categoryTypeNameMap = Collections.unmodifiableMap(new HashMap<String, Integer>(){
        {
            put("full_schedule", R.plurals.schedule_filter_full_schedule);
            put("Bookmarks", R.plurals.schedule_filter_saved);
            put("Speakers", R.plurals.schedule_filter_speakers);
            put("Tracks", R.plurals.schedule_filter_tracks);
            put("Tags", R.plurals.schedule_filter_tags);
        }
    });

    /**
     * A BiMap allows lookup from column back to category, and it requires each column name to be
     * unique.
     */
    private static BiMap<String, String> categoryTypeColumnMap = HashBiMap.create(new HashMap<String, String>(){
        {
            put("Speakers", "speaker_oid");
            put("Tracks", "track_oid");
            put("Tags", "tag_oid");
        }
    });

    /**
     * Looks the column up through the inverse map: "track_oid" gives "Tracks", while a column that
     * is not in the map falls back to "full_schedule".
     */
    public static String getCategoryByFilterColumn(String columnName) {
        String categoryName = categoryTypeColumnMap.inverse().get(columnName);
        if(TextUtils.isEmpty(categoryName)) {
            categoryName = "full_schedule";
        }
        return categoryName;
    }

    public static String getFilterColumnByCategory(String categoryName) {
        String columnName = categoryTypeColumnMap.get(categoryName);
        // Categories without a column, such as "Bookmarks", give an empty string instead of null.
        return (columnName == null ? "" : columnName);
    }

    public static int getCategoryNameByCategoryKey(String categoryName) {
        Integer r = categoryTypeNameMap.get(categoryName);
        // An unknown key gives 0, which Android treats as no resource.
        return (r != null ? r.intValue() : 0);
    }
}

package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The filter of the schedule list: a category (ScheduleFilterCategoryMapping's keys:
 * "full_schedule", "Bookmarks", "Speakers", "Tracks", "Tags"), for the last three the column of the
 * activities view it narrows (speaker_oid, track_oid, tag_oid) and the oid of the item picked, and
 * the name shown in the filter banner (null when it must be looked up).
 */
public class ScheduleFilterObject implements Parcelable
{
    public static final Creator<ScheduleFilterObject> CREATOR = new Creator<ScheduleFilterObject>()
    {
        @Override
        public ScheduleFilterObject createFromParcel(Parcel in)
        {
            return new ScheduleFilterObject(in.readString(), in.readString(), in.readString());
        }

        @Override
        public ScheduleFilterObject[] newArray(int size)
        {
            return new ScheduleFilterObject[size];
        }
    };

    private static final String[] FILTER_COLUMNS = {"speaker_oid", "track_oid", "tag_oid"};

    private final String filterCategory;
    private final String filterItemOid;
    private final String filterDisplayName;

    private ScheduleFilterObject(String filterCategory, String filterItemOid, String filterDisplayName)
    {
        this.filterCategory = filterCategory;
        this.filterItemOid = filterItemOid;
        this.filterDisplayName = filterDisplayName;
    }

    /**
     * True when the filter narrows the schedule (any category but the full schedule).
     */
    public static boolean isSpecificFilter(ScheduleFilterObject filter)
    {
        return filter != null && filter.filterCategory != null && !"full_schedule".equals(filter.filterCategory);
    }

    public String getFilterCategory()
    {
        return filterCategory;
    }

    /**
     * The view column the filter narrows, or null for the full schedule and bookmarks.
     */
    public String getFilterColumnName()
    {
        String column = ScheduleFilterCategoryMapping.getFilterColumnByCategory(filterCategory);
        return column.isEmpty() ? null : column;
    }

    public String getFilterItemOid()
    {
        return filterItemOid;
    }

    public String getFilterDisplayName()
    {
        return filterDisplayName;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(filterCategory);
        dest.writeString(filterItemOid);
        dest.writeString(filterDisplayName);
    }

    public static class Builder
    {
        private String filterCategory = "full_schedule";
        private String filterItemOid;
        private String filterDisplayName;

        public Builder()
        {
        }

        /**
         * A filter from the parameters of a schedule link (e.g. nx://activities/?tag_oid=...): the
         * first of speaker_oid, track_oid, tag_oid given; else the full schedule.
         */
        public Builder(Bundle args)
        {
            for (String column : FILTER_COLUMNS)
            {
                String oid = args.getString(column);
                if (!TextUtils.isEmpty(oid))
                {
                    filterCategory = ScheduleFilterCategoryMapping.getCategoryByFilterColumn(column);
                    filterItemOid = oid;
                    break;
                }
            }
        }

        public static ScheduleFilterObject buildWithNoFilter()
        {
            return new Builder().build();
        }

        public Builder filterCategory(String category)
        {
            filterCategory = category;
            return this;
        }

        public Builder filterItem(String oid, String displayName)
        {
            filterItemOid = oid;
            filterDisplayName = displayName;
            return this;
        }

        public ScheduleFilterObject build()
        {
            return new ScheduleFilterObject(filterCategory, filterItemOid, filterDisplayName);
        }
    }
}

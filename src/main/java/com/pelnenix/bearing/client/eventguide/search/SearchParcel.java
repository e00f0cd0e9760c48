/*
 * Holds a search view's expanded flag and typed text so a screen can keep them in its saved state.
 * writeToParcel writes the text and then the flag as 1 or 0, and the Parcel constructor must read
 * them back in that same order.
 */
package com.pelnenix.bearing.client.eventguide.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a screen's search view kept across recreation: whether it is expanded and the text
 * typed so far.
 */
public class SearchParcel implements Parcelable
{
    /**
     * Null until set. The getter turns that into "" so callers never see null.
     */
    private String ongoingSearch;
    private boolean searchExpanded;

    public SearchParcel()
    {
    }

    private SearchParcel(Parcel in)
    {
        ongoingSearch = in.readString();
        // Any stored value other than 1 reads as not expanded.
        searchExpanded = in.readInt() == 1;
    }

    /**
     * @return the text typed so far, "" when none
     */
    public String getOngoingSearch()
    {
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(String ongoingSearch)
    {
        this.ongoingSearch = ongoingSearch;
    }

    public boolean isSearchExpanded()
    {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded)
    {
        this.searchExpanded = searchExpanded;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(ongoingSearch);
        dest.writeInt(searchExpanded ? 1 : 0);
    }

    public static final Parcelable.Creator<SearchParcel> CREATOR = new Parcelable.Creator<SearchParcel>()
    {
        @Override
        public SearchParcel createFromParcel(Parcel in)
        {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size)
        {
            return new SearchParcel[size];
        }
    };
}

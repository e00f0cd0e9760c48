/*
 * Pairs a fixed text with a changeable collapsed flag and carries both through a Parcel:
 * writeToParcel writes the text and then the flag as 1 or 0, and CREATOR rebuilds an object from
 * them in that same order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A block of detail-page text (session description, person bio) with its collapsed/expanded state,
 * kept across configuration changes. New text starts collapsed.
 */
public class ExpandableText implements Parcelable
{
    public static final Parcelable.Creator<ExpandableText> CREATOR = new Parcelable.Creator<ExpandableText>()
    {
        public ExpandableText createFromParcel(Parcel in)
        {
            return new ExpandableText(in);
        }

        public ExpandableText[] newArray(int size)
        {
            return new ExpandableText[size];
        }
    };

    private final String text;
    /**
     * Starts true, so only an object restored from a Parcel can begin expanded.
     */
    private boolean isCollapsed = true;

    public ExpandableText(String text)
    {
        this.text = text;
    }

    /**
     * Reads in the order writeToParcel writes; swapping either side would read the flag int where
     * the string belongs.
     */
    private ExpandableText(Parcel in)
    {
        text = in.readString();
        isCollapsed = in.readInt() != 0;
    }

    public String getText()
    {
        return text;
    }

    public boolean isCollapsed()
    {
        return isCollapsed;
    }

    public void setIsCollapsed(boolean isCollapsed)
    {
        this.isCollapsed = isCollapsed;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(text);
        dest.writeInt(isCollapsed ? 1 : 0);
    }
}

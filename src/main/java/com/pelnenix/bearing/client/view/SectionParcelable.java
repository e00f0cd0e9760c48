package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The section headers of a sectioned list: for each section the position of its first row in the
 * wrapped adapter and its title.
 */
public class SectionParcelable implements Parcelable
{
    public static final Creator<SectionParcelable> CREATOR = new Creator<SectionParcelable>()
    {
        @Override
        public SectionParcelable createFromParcel(Parcel source)
        {
            return new SectionParcelable(source.createIntArray(), source.createStringArray());
        }

        @Override
        public SectionParcelable[] newArray(int size)
        {
            return new SectionParcelable[size];
        }
    };

    final int[] firstPositions;
    final String[] titles;

    SectionParcelable(int[] firstPositions, String[] titles)
    {
        this.firstPositions = firstPositions;
        this.titles = titles;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeIntArray(firstPositions);
        dest.writeStringArray(titles);
    }
}

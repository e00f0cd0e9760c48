/*
 * Holds one immutable row (type, title, detail) that can be passed through a Parcel and is
 * assembled with the Builder. writeToParcel writes the fields in a fixed order, and CREATOR must
 * read them back in that same order.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a person's contact information on the detail page. The type says how the row is shown
 * and what a tap does: 0 header, 1 address (map), 2 email (mail), 3 phone (dialer), 4 website.
 */
public class ContactInfoRow implements Parcelable
{
    public static final Parcelable.Creator<ContactInfoRow> CREATOR = new Parcelable.Creator<ContactInfoRow>()
    {
        public ContactInfoRow createFromParcel(Parcel in)
        {
            // Java evaluates arguments from left to right, so the reads come in the order they
            // were written: type, then title, then detail.
            return new ContactInfoRow(in.readInt(), in.readString(), in.readString());
        }

        public ContactInfoRow[] newArray(int size)
        {
            return new ContactInfoRow[size];
        }
    };

    private final int type;
    private final String title;
    private final String detail;

    private ContactInfoRow(int type, String title, String detail)
    {
        this.type = type;
        this.title = title;
        this.detail = detail;
    }

    public int getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDetail()
    {
        return detail;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(detail);
    }

    public static class Builder
    {
        /**
         * A type that is never set stays 0, which makes a header row; a title or detail that is
         * never set stays null.
         */
        private int type;
        private String title;
        private String detail;

        public Builder type(int type)
        {
            this.type = type;
            return this;
        }

        public Builder title(String title)
        {
            this.title = title;
            return this;
        }

        public Builder detail(String detail)
        {
            this.detail = detail;
            return this;
        }

        public ContactInfoRow build()
        {
            return new ContactInfoRow(type, title, detail);
        }
    }
}

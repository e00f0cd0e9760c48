/*
 * Holds the person-page header values, set once through Builder and then only read, except the
 * bookmark and note flags, which have setters so the page can change them later. Parcelling writes
 * the four strings and then the two flags as 1 or 0; CREATOR reads them back in that order into a
 * new object, whose callback stays null until set again.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.PersonDetailMainCallback;

/**
 * What the top section of a person's detail page shows: name, job title, organization, photo and
 * the note and bookmark states. The callback is not parcelled; the fragment sets it on every build.
 */
public class PersonDetailMainSection implements Parcelable
{
    public static final Parcelable.Creator<PersonDetailMainSection> CREATOR = new Parcelable.Creator<PersonDetailMainSection>()
    {
        public PersonDetailMainSection createFromParcel(Parcel in)
        {
            // Fields are assigned directly instead of through the Builder; each read must match
            // the position writeToParcel wrote it at.
            PersonDetailMainSection section = new PersonDetailMainSection();
            section.name = in.readString();
            section.jobTitle = in.readString();
            section.organization = in.readString();
            section.imageUrl = in.readString();
            // Any nonzero int reads as true, though writeToParcel only writes 1 or 0.
            section.isBookmarked = in.readInt() != 0;
            section.hasNote = in.readInt() != 0;
            return section;
        }

        public PersonDetailMainSection[] newArray(int size)
        {
            return new PersonDetailMainSection[size];
        }
    };

    private String name;
    private String jobTitle;
    private String organization;
    private String imageUrl;
    private boolean isBookmarked;
    private boolean hasNote;
    /**
     * Excluded from the Parcel, so it is null on a restored section until setDetailMainCallback
     * runs.
     */
    private PersonDetailMainCallback detailMainCallback;

    public String getName()
    {
        return name;
    }

    public String getJobTitle()
    {
        return jobTitle;
    }

    public String getOrganization()
    {
        return organization;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public boolean isBookmarked()
    {
        return isBookmarked;
    }

    /**
     * Changes the flag on the built section in place, so the new state is parcelled with it.
     */
    public void setIsBookmarked(boolean isBookmarked)
    {
        this.isBookmarked = isBookmarked;
    }

    public boolean hasNote()
    {
        return hasNote;
    }

    public void setHasNote(boolean hasNote)
    {
        this.hasNote = hasNote;
    }

    public PersonDetailMainCallback getDetailMainCallback()
    {
        return detailMainCallback;
    }

    public void setDetailMainCallback(PersonDetailMainCallback detailMainCallback)
    {
        this.detailMainCallback = detailMainCallback;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Adding a field means writing it here and reading it at the same position in
     * createFromParcel, or later fields read shifted values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(jobTitle);
        dest.writeString(organization);
        dest.writeString(imageUrl);
        dest.writeInt(isBookmarked ? 1 : 0);
        dest.writeInt(hasNote ? 1 : 0);
    }

    /**
     * Has no callback method, so the callback is attached with setDetailMainCallback after build.
     */
    public static class Builder
    {
        /**
         * One instance per builder: build returns this same object each time, so builder calls
         * made after build change the section already handed out.
         */
        private final PersonDetailMainSection section = new PersonDetailMainSection();

        public Builder name(String name)
        {
            section.name = name;
            return this;
        }

        public Builder jobTitle(String jobTitle)
        {
            section.jobTitle = jobTitle;
            return this;
        }

        public Builder organization(String organization)
        {
            section.organization = organization;
            return this;
        }

        public Builder imageUrl(String imageUrl)
        {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked)
        {
            section.isBookmarked = isBookmarked;
            return this;
        }

        public Builder hasNote(boolean hasNote)
        {
            section.hasNote = hasNote;
            return this;
        }

        public PersonDetailMainSection build()
        {
            return section;
        }
    }
}

/*
 * Holds already-formatted values for the top of a session detail page and carries them across a
 * Parcel. A Builder fills the display fields, and the schedule action and callback are set
 * afterwards with setters. writeToParcel and CREATOR move the data field by field in one fixed
 * order. Reminder, bookmark, schedule action and callback are the only fields with setters; the
 * rest stay as built.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;

/**
 * What the top section of a session's detail page shows: name, time, place, track, parent session,
 * photo, and the bookmark, reminder and schedule-button states. The callback is not parcelled; the
 * fragment sets it on every build.
 */
public class SessionDetailMainSection implements Parcelable
{
    /**
     * Reads in exactly the order writeToParcel writes: twelve strings, four booleans as ints, then
     * the action's name. Any change to one side must be made to the other, or every later field
     * shifts.
     */
    public static final Parcelable.Creator<SessionDetailMainSection> CREATOR = new Parcelable.Creator<SessionDetailMainSection>()
    {
        public SessionDetailMainSection createFromParcel(Parcel in)
        {
            // Fills a fresh instance directly rather than through Builder, since the private
            // fields are reachable inside the class.
            SessionDetailMainSection section = new SessionDetailMainSection();
            section.oid = in.readString();
            section.tableName = in.readString();
            section.sessionName = in.readString();
            section.time = in.readString();
            section.imageUrl = in.readString();
            section.locationName = in.readString();
            section.locationOid = in.readString();
            section.parentName = in.readString();
            section.parentOid = in.readString();
            section.trackName = in.readString();
            section.trackColor = in.readString();
            section.codeName = in.readString();
            // Any non-zero int reads as true, matching the 1 or 0 written.
            section.isSubsession = in.readInt() != 0;
            section.hasSubsessions = in.readInt() != 0;
            section.hasReminder = in.readInt() != 0;
            section.isBookmarked = in.readInt() != 0;
            String action = in.readString();
            // A null name restores a null action. A name that no AvailableAction constant has
            // makes valueOf throw IllegalArgumentException, so renaming a constant breaks parcels
            // that hold the old name.
            section.availableScheduleAction = action == null ? null : AvailableAction.valueOf(action);
            return section;
        }

        public SessionDetailMainSection[] newArray(int size)
        {
            return new SessionDetailMainSection[size];
        }
    };

    /**
     * oid and tableName identify the session row the page shows.
     */
    private String oid;
    private String tableName;
    private String sessionName;
    /**
     * A ready-made display string; the section does no date formatting of its own.
     */
    private String time;
    private String imageUrl;
    private String locationName;
    private String locationOid;
    private String parentName;
    private String parentOid;
    private String trackName;
    private String trackColor;
    private String codeName;
    private boolean isSubsession;
    private boolean hasSubsessions;
    private boolean hasReminder;
    private boolean isBookmarked;
    private AvailableAction availableScheduleAction;
    /**
     * Not written by writeToParcel, so a section rebuilt from a parcel has a null callback until
     * it is set again.
     */
    private SessionDetailMainCallback sessionDetailMainCallback;

    public String getOid()
    {
        return oid;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getSessionName()
    {
        return sessionName;
    }

    public String getTime()
    {
        return time;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public String getLocationOid()
    {
        return locationOid;
    }

    public String getParentName()
    {
        return parentName;
    }

    public String getParentOid()
    {
        return parentOid;
    }

    public String getTrackName()
    {
        return trackName;
    }

    public String getTrackColor()
    {
        return trackColor;
    }

    public String getCodeName()
    {
        return codeName;
    }

    public boolean isSubsession()
    {
        return isSubsession;
    }

    public boolean hasSubsessions()
    {
        return hasSubsessions;
    }

    public boolean hasReminder()
    {
        return hasReminder;
    }

    public boolean isBookmarked()
    {
        return isBookmarked;
    }

    /**
     * hasReminder and isBookmarked can change after building; writeToParcel sends whatever values
     * they hold at that moment.
     */
    public void setHasReminder(boolean hasReminder)
    {
        this.hasReminder = hasReminder;
    }

    public void setIsBookmarked(boolean isBookmarked)
    {
        this.isBookmarked = isBookmarked;
    }

    public AvailableAction getAvailableScheduleAction()
    {
        return availableScheduleAction;
    }

    /**
     * Null is allowed and survives parcelling as null.
     */
    public void setAvailableScheduleAction(AvailableAction availableScheduleAction)
    {
        this.availableScheduleAction = availableScheduleAction;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback()
    {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback sessionDetailMainCallback)
    {
        this.sessionDetailMainCallback = sessionDetailMainCallback;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(oid);
        dest.writeString(tableName);
        dest.writeString(sessionName);
        dest.writeString(time);
        dest.writeString(imageUrl);
        dest.writeString(locationName);
        dest.writeString(locationOid);
        dest.writeString(parentName);
        dest.writeString(parentOid);
        dest.writeString(trackName);
        dest.writeString(trackColor);
        dest.writeString(codeName);
        // Booleans go out as 1 or 0 ints and are read back by comparing with 0.
        dest.writeInt(isSubsession ? 1 : 0);
        dest.writeInt(hasSubsessions ? 1 : 0);
        dest.writeInt(hasReminder ? 1 : 0);
        dest.writeInt(isBookmarked ? 1 : 0);
        // Written by constant name so the reader can rebuild it with valueOf; a null action is
        // written as a null string.
        dest.writeString(availableScheduleAction == null ? null : availableScheduleAction.name());
    }

    public static class Builder
    {
        /**
         * Each Builder owns one section, and build returns that same instance. Setters called
         * after build therefore change the section already handed out, and calling build twice
         * gives the same object.
         */
        private final SessionDetailMainSection section = new SessionDetailMainSection();

        /**
         * Fields that are never set stay null or false; nothing is checked, so a section may lack
         * an oid.
         */
        public Builder oid(String oid)
        {
            section.oid = oid;
            return this;
        }

        public Builder tableName(String tableName)
        {
            section.tableName = tableName;
            return this;
        }

        public Builder sessionName(String sessionName)
        {
            section.sessionName = sessionName;
            return this;
        }

        public Builder time(String time)
        {
            section.time = time;
            return this;
        }

        public Builder imageUrl(String imageUrl)
        {
            section.imageUrl = imageUrl;
            return this;
        }

        public Builder locationName(String locationName)
        {
            section.locationName = locationName;
            return this;
        }

        public Builder locationOid(String locationOid)
        {
            section.locationOid = locationOid;
            return this;
        }

        public Builder parentName(String parentName)
        {
            section.parentName = parentName;
            return this;
        }

        public Builder parentOid(String parentOid)
        {
            section.parentOid = parentOid;
            return this;
        }

        public Builder trackName(String trackName)
        {
            section.trackName = trackName;
            return this;
        }

        public Builder trackColor(String trackColor)
        {
            section.trackColor = trackColor;
            return this;
        }

        public Builder codeName(String codeName)
        {
            section.codeName = codeName;
            return this;
        }

        public Builder isSubsession(boolean isSubsession)
        {
            section.isSubsession = isSubsession;
            return this;
        }

        public Builder hasSubsessions(boolean hasSubsessions)
        {
            section.hasSubsessions = hasSubsessions;
            return this;
        }

        public Builder hasReminder(boolean hasReminder)
        {
            section.hasReminder = hasReminder;
            return this;
        }

        public Builder isBookmarked(boolean isBookmarked)
        {
            section.isBookmarked = isBookmarked;
            return this;
        }

        /**
         * The schedule action and callback have no builder methods and must be set on the returned
         * section.
         */
        public SessionDetailMainSection build()
        {
            return section;
        }
    }
}

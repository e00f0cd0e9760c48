/*
 * Keeps the two photo lists of a detail page together with a flag for each list. The flag tells
 * "not loaded yet" apart from "loaded but empty". The setters copy the list they are given and
 * raise the flag, and clearUserCreatedPhotos lowers the user flag again. getAllSortedPhotos builds
 * a new merged list on each call. A Parcel round trip keeps both lists and both flags, but the
 * callback is left out, so it is null after a restore.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.detail.adapter.SessionDetailMainCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The photos of a detail page: those the planner attached to the entity and those users shared,
 * each remembered as loaded once set. The callback is not parcelled.
 */
public class DetailPhotosModel implements Parcelable
{
    public static final Parcelable.Creator<DetailPhotosModel> CREATOR = new Parcelable.Creator<DetailPhotosModel>()
    {
        public DetailPhotosModel createFromParcel(Parcel in)
        {
            return new DetailPhotosModel(in);
        }

        public DetailPhotosModel[] newArray(int size)
        {
            return new DetailPhotosModel[size];
        }
    };

    /**
     * Both lists start out empty, so the counts work before any load and the Parcel constructor
     * has lists for readTypedList to fill.
     */
    private List<Asset> plannerCreatedPhotos = new ArrayList<Asset>();
    private List<Asset> userCreatedPhotos = new ArrayList<Asset>();
    private boolean plannerPhotosLoaded;
    private boolean userPhotosLoaded;
    private SessionDetailMainCallback sessionDetailMainCallback;

    public DetailPhotosModel()
    {
    }

    private DetailPhotosModel(Parcel in)
    {
        // The order here must match writeToParcel exactly: planner list, user list, planner flag,
        // user flag.
        in.readTypedList(plannerCreatedPhotos, Asset.CREATOR);
        in.readTypedList(userCreatedPhotos, Asset.CREATOR);
        plannerPhotosLoaded = in.readInt() != 0;
        userPhotosLoaded = in.readInt() != 0;
    }

    public void setPlannerCreatedPhotos(List<Asset> photos)
    {
        // Copies the list so that later changes to the caller's list do not reach the model; a
        // null list fails in the ArrayList constructor.
        plannerCreatedPhotos = new ArrayList<Asset>(photos);
        plannerPhotosLoaded = true;
    }

    public void setUserCreatedPhotos(List<Asset> photos)
    {
        userCreatedPhotos = new ArrayList<Asset>(photos);
        userPhotosLoaded = true;
    }

    public void clearUserCreatedPhotos()
    {
        userCreatedPhotos = new ArrayList<Asset>();
        // Lowering the flag makes isUserPhotosLoaded report false again, not just an empty list.
        userPhotosLoaded = false;
    }

    public boolean isPlannerPhotosLoaded()
    {
        return plannerPhotosLoaded;
    }

    public boolean isUserPhotosLoaded()
    {
        return userPhotosLoaded;
    }

    public int plannerPhotosCount()
    {
        return plannerCreatedPhotos.size();
    }

    public int getAllPhotosCount()
    {
        return plannerCreatedPhotos.size() + userCreatedPhotos.size();
    }

    /**
     * The planner's photos in their own order, then the users' photos newest first.
     */
    public List<Asset> getAllSortedPhotos()
    {
        // Sorts a copy, so the stored order of user photos stays as it was set.
        List<Asset> userPhotos = new ArrayList<Asset>(userCreatedPhotos);
        Collections.sort(userPhotos, new Comparator<Asset>()
        {
            @Override
            public int compare(Asset lhs, Asset rhs)
            {
                Date left = lhs.getCreatedAt();
                Date right = rhs.getCreatedAt();
                if (left == null || right == null)
                {
                    // A photo without a date sorts after a dated one, and two undated photos count
                    // as equal. For example, a null left date and a dated right one give 1, so the
                    // left photo goes later.
                    return left == null ? (right == null ? 0 : 1) : -1;
                }
                // The operands are reversed to put the newest first: a left photo at time 200 and
                // a right one at time 100 give a negative result, so the left photo comes first.
                return right.compareTo(left);
            }
        });
        List<Asset> all = new ArrayList<Asset>(plannerCreatedPhotos);
        all.addAll(userPhotos);
        return all;
    }

    public SessionDetailMainCallback getSessionDetailMainCallback()
    {
        return sessionDetailMainCallback;
    }

    public void setSessionDetailMainCallback(SessionDetailMainCallback sessionDetailMainCallback)
    {
        // The callback is not written to the Parcel and must be set again after a restore.
        this.sessionDetailMainCallback = sessionDetailMainCallback;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeTypedList(plannerCreatedPhotos);
        dest.writeTypedList(userCreatedPhotos);
        dest.writeInt(plannerPhotosLoaded ? 1 : 0);
        dest.writeInt(userPhotosLoaded ? 1 : 0);
    }
}

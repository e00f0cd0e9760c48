/*
 * Holds the fields of one share, filled by build for an entity or through the setters for a photo.
 * writeToParcel and CREATOR.createFromParcel must handle the five fields in the same order: table
 * name, oid, share type as its enum name, image Uri, thumbnail. The share type travels as a
 * string, so a null type survives the round trip.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * What the user shares: an entity of the event (table name and oid, both null for a plain post) or
 * a photo (its local path and thumbnail). Parcelable so the sharing dialog keeps it across
 * recreation.
 */
public class SharedItem implements Parcelable
{
    private String entityTableName;
    private String entityOid;
    private CompassItem.ShareType shareType;
    private Uri imagePath;
    private Bitmap imageThumbnail;

    public SharedItem()
    {
    }

    /**
     * Sets only the entity fields; imagePath and imageThumbnail stay null.
     */
    public static SharedItem build(String entityTableName, String entityOid, CompassItem.ShareType shareType)
    {
        SharedItem item = new SharedItem();
        item.entityTableName = entityTableName;
        item.entityOid = entityOid;
        item.shareType = shareType;
        return item;
    }

    public String getEntityTableName()
    {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName)
    {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid()
    {
        return entityOid;
    }

    public void setEntityOid(String entityOid)
    {
        this.entityOid = entityOid;
    }

    public CompassItem.ShareType getShareType()
    {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType)
    {
        this.shareType = shareType;
    }

    public Uri getImagePath()
    {
        return imagePath;
    }

    public void setImagePath(Uri imagePath)
    {
        this.imagePath = imagePath;
    }

    public Bitmap getImageThumbnail()
    {
        return imageThumbnail;
    }

    public void setImageThumbnail(Bitmap imageThumbnail)
    {
        this.imageThumbnail = imageThumbnail;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(entityTableName);
        dest.writeString(entityOid);
        // Written by name, or null when unset; createFromParcel reverses this with valueOf, which
        // throws IllegalArgumentException for a name that is not a ShareType constant.
        dest.writeString(shareType == null ? null : shareType.name());
        dest.writeParcelable(imagePath, flags);
        // writeParcelable accepts null, so an item without a photo parcels and reads back with
        // null image fields.
        dest.writeParcelable(imageThumbnail, flags);
    }

    public static final Parcelable.Creator<SharedItem> CREATOR = new Parcelable.Creator<SharedItem>()
    {
        @Override
        public SharedItem createFromParcel(Parcel in)
        {
            // Reads must follow the write order in writeToParcel exactly; swapping a field on
            // either side shifts every later field.
            SharedItem item = new SharedItem();
            item.entityTableName = in.readString();
            item.entityOid = in.readString();
            String type = in.readString();
            item.shareType = type == null ? null : CompassItem.ShareType.valueOf(type);
            // The class loaders of Uri and Bitmap are passed so readParcelable can find their
            // creators.
            item.imagePath = in.readParcelable(Uri.class.getClassLoader());
            item.imageThumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            return item;
        }

        @Override
        public SharedItem[] newArray(int size)
        {
            return new SharedItem[size];
        }
    };
}

package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;

import org.apache.commons.lang3.StringUtils;

/**
 * What a feed item is about (its target): an object type such as "session" or "event" and an oid.
 * The row is looked up once, on first use, in the table of the capitalised type's model class.
 */
public class ParsedEntity implements Parcelable
{
    private final String objectType;
    private final String oid;
    private SyncObject row;
    private boolean looked;

    public ParsedEntity(String objectType, String oid)
    {
        this.objectType = objectType;
        this.oid = oid;
    }

    /**
     * @return the table of the type's model class ("session" -> activities), or null if unknown
     */
    public String getTableName()
    {
        return TextUtils.isEmpty(objectType) ? null : EntityMetadata.tableNameForClassName(StringUtils.capitalize(objectType));
    }

    public String getOid()
    {
        return oid;
    }

    /**
     * @return whether the row is on the device
     */
    public boolean exists()
    {
        return row() != null;
    }

    /**
     * @return the row's name (name, else display name, else first and last name), or null
     */
    public String getName()
    {
        SyncObject entity = row();
        if (entity == null)
        {
            return null;
        }
        for (String column : new String[]{"name", "display_name"})
        {
            if (!TextUtils.isEmpty(entity.getString(column)))
            {
                return entity.getString(column);
            }
        }
        String name = (StringUtils.defaultString(entity.getString("first_name")) + " " + StringUtils.defaultString(entity.getString("last_name"))).trim();
        return name.isEmpty() ? null : name;
    }

    private synchronized SyncObject row()
    {
        if (!looked)
        {
            looked = true;
            String table = getTableName();
            Class<? extends SyncObject> modelClass = table == null ? null : EntityMetadata.modelClassForTableName(table);
            row = modelClass == null || oid == null ? null : SyncObject.findFirstByOid(modelClass, oid);
        }
        return row;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(objectType);
        dest.writeString(oid);
    }

    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>()
    {
        @Override
        public ParsedEntity createFromParcel(Parcel in)
        {
            return new ParsedEntity(in.readString(), in.readString());
        }

        @Override
        public ParsedEntity[] newArray(int size)
        {
            return new ParsedEntity[size];
        }
    };
}

package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

/**
 * Something the user made about an entity of the event: a note, a share or a check-in. One row of
 * the event's compass_items table (item_type "note", "share" or "checkin", entity_table_name,
 * entity_record_oid, message).
 */
public class CompassItem extends SyncObject
{
    public static final Parcelable.Creator<CompassItem> CREATOR = SyncObject.creatorFor(CompassItem.class);

    /**
     * What a share carries: an entity (with an optional message) or a photo.
     */
    public enum ShareType
    {
        ENTITY,
        PHOTO
    }

    /**
     * The entity kinds that can be noted or shared, with their table (plural) and object
     * (singular) names, e.g. "activities" and "session".
     */
    public enum TableNameProvider
    {
        SESSION("activities", "session"),
        PERSON("people", "person"),
        ORGANIZATION("organizations", "organization"),
        LOCATION("locations", "location"),
        ATTENDEE("attendees", "attendee");

        private final String pluralForm;
        private final String singularForm;

        TableNameProvider(String pluralForm, String singularForm)
        {
            this.pluralForm = pluralForm;
            this.singularForm = singularForm;
        }

        public String getPluralForm()
        {
            return pluralForm;
        }

        public String getSingularForm()
        {
            return singularForm;
        }

        /**
         * The kind named by a table name or an object name, in any case; null for others.
         */
        public static TableNameProvider providerFor(String name)
        {
            for (TableNameProvider provider : values())
            {
                if (provider.pluralForm.equalsIgnoreCase(name) || provider.singularForm.equalsIgnoreCase(name))
                {
                    return provider;
                }
            }
            return null;
        }
    }

    /**
     * Finds the user's notes.
     */
    public static final class NoteFactory
    {
        private NoteFactory()
        {
        }

        public static CompassItem findWithEntityTableNameAndEntityOid(String entityTableName, String entityOid)
        {
            return SyncObject.findFirstByCriteria(CompassItem.class,
                    "item_type = 'note' AND entity_table_name = ? AND entity_record_oid = ?",
                    new String[]{entityTableName, entityOid});
        }
    }

    static boolean hasCheckinFor(String entityTableName, String entityOid)
    {
        return SyncObject.getCount(CompassItem.class, "item_type = 'checkin' AND entity_table_name = ? AND entity_record_oid = ?",
                new String[]{entityTableName, entityOid}) > 0;
    }

    /**
     * Deletes this note from the device and, when the user is signed in, from the hub's notes; the
     * callback hears the hub's answer.
     */
    public void deleteNoteAndSync(HttpClientResultCallback callback)
    {
        delete();
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassHttpClient.getInstance().delete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL).appendPath(getOid())
                    .appendAccessToken().toString(), callback);
        }
    }

    public String getEntityTableName()
    {
        return getString("entity_table_name");
    }

    public String getEntityRecordOid()
    {
        return getString("entity_record_oid");
    }

    public String getMessage()
    {
        return getString("message");
    }
}

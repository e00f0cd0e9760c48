package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the user's schedule: one row of the event's schedule_items table. It either points
 * at a session (entity_table_name "activities", entity_record_oid) or is an appointment of its own
 * (name, location, times, organizer, invitees in schedule_item_invitees). Start and end are in the
 * event's local time. Removing an item marks it status "deleted" until the hub has it.
 */
public class ScheduleItem extends SyncObject
{
    private static final String TAG = ScheduleItem.class.getSimpleName();

    public static final Parcelable.Creator<ScheduleItem> CREATOR = SyncObject.creatorFor(ScheduleItem.class);

    /**
     * The local change not yet confirmed by the hub, stored by name in the status column.
     */
    public enum Status
    {
        added,
        updated,
        deleted
    }

    /**
     * The quarter of an hour a time falls in.
     */
    public enum TimeInterval
    {
        INTERVAL_00,
        INTERVAL_15,
        INTERVAL_30,
        INTERVAL_45
    }

    /**
     * A new item gets its own oid; a stored one keeps its row's oid.
     */
    public ScheduleItem()
    {
        setOid(UUID.randomUUID().toString());
    }

    public String getEntityTableName()
    {
        return getString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName)
    {
        setValue("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid()
    {
        return getString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid)
    {
        setValue("entity_record_oid", entityRecordOid);
    }

    public void setName(String name)
    {
        setValue("name", name);
    }

    public void setLocation(String location)
    {
        setValue("location", location);
    }

    public void setLatitude(String latitude)
    {
        setValue("latitude", latitude);
    }

    public void setLongitude(String longitude)
    {
        setValue("longitude", longitude);
    }

    public void setStatus(Status status)
    {
        setValue("status", status);
    }

    /**
     * Only the user's own appointments can be edited or removed.
     */
    public boolean isEditable()
    {
        return getBoolean("is_editable");
    }

    /**
     * Stores the item with the given status.
     *
     * @return the row's pk, -1 on failure
     */
    public long saveWithStatus(Status status)
    {
        setStatus(status);
        return save();
    }

    /**
     * For an item of a session that still exists, takes the session's current name, place and
     * times (not stored).
     */
    public void updateWithBackingActivity()
    {
        if (!"activities".equals(getEntityTableName()) || getEntityRecordOid() == null)
        {
            return;
        }
        Session session = SyncObject.findFirstByOid(Session.class, getEntityRecordOid());
        if (session != null)
        {
            setName(session.getName());
            setLocation(session.getLocationName());
            copyDateValueFromSyncObject(session, "start_datetime", "start_datetime");
            copyDateValueFromSyncObject(session, "end_datetime", "end_datetime");
        }
    }

    /**
     * The item's invitees keyed by their attendee oid, each with its schedule_item_invitees row
     * as JSON. Invitees without a local attendee are left out.
     */
    public Map<String, JSONObject> getInvitees()
    {
        Map<String, JSONObject> invitees = new HashMap<String, JSONObject>();
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContext.DBContextType.EVENT,
                "SELECT i.*, a.oid AS attendee_oid FROM schedule_item_invitees i JOIN attendees a ON a.ident = i.ident"
                        + " WHERE i.schedule_item_oid = ?",
                new String[]{getOid()});
        for (ContentValues row : rows)
        {
            JSONObject invitee = new JSONObject();
            for (Map.Entry<String, Object> value : row.valueSet())
            {
                try
                {
                    invitee.put(value.getKey(), value.getValue() == null ? JSONObject.NULL : value.getValue());
                }
                catch (JSONException e)
                {
                    CCLogger.warn(TAG, "getInvitees", "skipping " + value.getKey());
                }
            }
            invitees.put(row.getAsString("attendee_oid"), invitee);
        }
        return invitees;
    }
}

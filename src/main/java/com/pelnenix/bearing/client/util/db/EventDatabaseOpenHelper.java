package com.pelnenix.bearing.client.util.db;

import android.content.Context;

/**
 * The database of one event, named after the event's oid.
 */
public class EventDatabaseOpenHelper extends DatabaseHelper
{
    private final String eventOid;

    public EventDatabaseOpenHelper(Context context, String eventOid)
    {
        super(context);
        this.eventOid = eventOid;
    }

    /**
     * Null without an event oid.
     */
    @Override
    public String getDBName()
    {
        return eventOid == null ? null : StorageManager.getEventDBName(eventOid);
    }

    @Override
    protected String getSchemaAssetName()
    {
        return "db/event_schema.sql";
    }
}

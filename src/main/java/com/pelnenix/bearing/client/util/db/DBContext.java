package com.pelnenix.bearing.client.util.db;

/**
 * Names one database: the app database or the database of one event.
 */
public abstract class DBContext
{
    /**
     * The event whose database this is, or null for the app database.
     */
    public abstract String getEventOid();

    public static class AppDb extends DBContext
    {
        @Override
        public String getEventOid()
        {
            return null;
        }
    }

    public static class EventDb extends DBContext
    {
        private final String eventOid;

        public EventDb(String eventOid)
        {
            this.eventOid = eventOid;
        }

        @Override
        public String getEventOid()
        {
            return eventOid;
        }
    }
}

package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.Track;

/**
 * Names of the selected event's items that a schedule filter points at, for the filter banner.
 */
final class ActiveEvent
{
    private ActiveEvent()
    {
    }

    /**
     * Null when the event has no such track.
     */
    static String getTrackName(String trackOid)
    {
        Track track = SyncObject.findFirstByOid(Track.class, trackOid);
        return track != null ? track.getName() : null;
    }

    /**
     * The name of the speaker or tag with this oid, or null.
     */
    static String getActiveEventCategoryNameFromCategoryOid(String categoryOid)
    {
        Person person = SyncObject.findFirstByOid(Person.class, categoryOid);
        if (person != null)
        {
            return person.displayName();
        }
        Tag tag = SyncObject.findFirstByOid(Tag.class, categoryOid);
        return tag != null ? tag.getName() : null;
    }
}

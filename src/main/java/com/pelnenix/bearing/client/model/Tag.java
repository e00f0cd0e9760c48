package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import java.util.List;

/**
 * A topic tag of the event: one row of the event's tags table. Entities are tagged through
 * entity_tags rows (entity_table_name, entity_record_oid, tag_oid).
 */
public class Tag extends SyncObject
{
    public static final Parcelable.Creator<Tag> CREATOR = SyncObject.creatorFor(Tag.class);

    public String getName()
    {
        return getString("name");
    }

    public static List<Tag> getRelatedTagsForEntity(String entityTableName, String entityOid, String orderBy)
    {
        return SyncObject.findByCriteria(Tag.class,
                "oid IN (SELECT tag_oid FROM entity_tags WHERE entity_table_name = ? AND entity_record_oid = ?)",
                new String[]{entityTableName, entityOid}, orderBy);
    }
}

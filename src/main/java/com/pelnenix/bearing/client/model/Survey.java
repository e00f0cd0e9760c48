package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A survey or poll of the event: one row of the event's surveys table. A survey belongs to one
 * entity (entity_table_name, entity_record_oid) or to every entity carrying its tag (tag_name).
 */
public class Survey extends SyncObject
{
    public static final Parcelable.Creator<Survey> CREATOR = SyncObject.creatorFor(Survey.class);

    public enum SurveyType
    {
        STANDARD("standard"),
        POLLING("polling");

        private final String value;

        SurveyType(String value)
        {
            this.value = value;
        }

        public String value()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return value;
        }
    }

    public String getName()
    {
        return getString("name");
    }

    public String getSurveyCaption()
    {
        return getString("caption");
    }

    /**
     * "standard" or "polling" (SurveyType values).
     */
    public String getSurveyType()
    {
        return getString("survey_type");
    }

    /**
     * The survey's id in the polling service; null when it has none.
     */
    public Long getCventSurveyId()
    {
        return hasValue("survey_id") ? getLong("survey_id") : null;
    }

    /**
     * Only a live survey can be opened.
     */
    public boolean isLive()
    {
        return getBoolean("live");
    }

    /**
     * The surveys of the given type for an entity: those made for it and those for one of its tag
     * names.
     */
    public static List<Survey> getRelatedSurveys(SyncObject entity, Set<String> tagNames, SurveyType type)
    {
        List<String> args = new ArrayList<String>();
        args.add(type.value());
        args.add(entity.getTableName());
        args.add(entity.getOid());
        StringBuilder where = new StringBuilder("survey_type = ? AND ((entity_table_name = ? AND entity_record_oid = ?)");
        if (!tagNames.isEmpty())
        {
            where.append(" OR tag_name IN (");
            for (String tagName : tagNames)
            {
                where.append(args.size() > 3 ? ", ?" : "?");
                args.add(tagName);
            }
            where.append(")");
        }
        where.append(")");
        return SyncObject.findByCriteria(Survey.class, where.toString(), args.toArray(new String[args.size()]), "name COLLATE NOCASE ASC");
    }

    /**
     * The same event, survey and entity always give the same context id.
     */
    public static UUID generateSurveyContext(String eventOid, String surveyId, String entityOid)
    {
        String key = eventOid + "|" + surveyId + "|" + entityOid;
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
    }
}

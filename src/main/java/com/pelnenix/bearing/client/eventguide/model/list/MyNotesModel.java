package com.pelnenix.bearing.client.eventguide.model.list;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's notes (compass_items of item_type "note"), last changed first, each with the name of
 * the item it is about. loadWithMore reads them all on the calling thread.
 */
public class MyNotesModel extends Model<List<MyNotesModel.MyNote>>
{
    /**
     * A note and the name of its item ("" when the item is not on the device).
     */
    public static class MyNote
    {
        private final CompassItem compassItem;
        private final String name;

        MyNote(CompassItem compassItem, String name)
        {
            this.compassItem = compassItem;
            this.name = name;
        }

        public CompassItem getCompassItem()
        {
            return compassItem;
        }

        public String getName()
        {
            return name;
        }
    }

    private volatile List<MyNote> notes = Collections.emptyList();

    @Override
    public void loadWithMore(boolean more)
    {
        List<MyNote> loaded = new ArrayList<MyNote>();
        for (CompassItem note : SyncObject.findByCriteria(CompassItem.class, "item_type = ?", new String[]{"note"}, "updated_at DESC"))
        {
            loaded.add(new MyNote(note, nameOf(note.getEntityTableName(), note.getEntityRecordOid())));
        }
        notes = loaded;
        didFinishLoad();
    }

    /**
     * The display name of the row (attendees are found by their contact id, then by oid).
     */
    public static String nameOf(String table, String oid)
    {
        SyncObject item = null;
        if ("attendees".equalsIgnoreCase(table))
        {
            item = SyncObject.findFirstByField(Attendee.class, "contact_id", oid);
        }
        Class<? extends SyncObject> modelClass = table != null ? EntityMetadata.modelClassForTableName(table) : null;
        if (item == null && modelClass != null)
        {
            item = SyncObject.findFirstByOid(modelClass, oid);
        }
        if (item == null)
        {
            return "";
        }
        for (String column : new String[]{"name", "display_name"})
        {
            if (!TextUtils.isEmpty(item.getString(column)))
            {
                return item.getString(column);
            }
        }
        String first = item.getString("first_name");
        String last = item.getString("last_name");
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    @Override
    public List<MyNote> getData()
    {
        return notes;
    }

    @Override
    public int getCount()
    {
        return notes.size();
    }

    @Override
    public MyNote getItem(int position)
    {
        return notes.get(position);
    }
}

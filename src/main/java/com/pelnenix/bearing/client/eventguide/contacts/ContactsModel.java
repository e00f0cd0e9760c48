/*
 * loadWithMore builds one WHERE clause from the mode flags, the query and the oids, and reads the
 * matching Contact rows through SyncObject. It wraps them in ContactItems, preceded by a
 * PendingContactsHeader in the plain list view. The whole list is swapped into items between
 * didStartLoad and didFinishLoad, so readers see either the old list or the new one, never a
 * half-built one. The flags, query and oids survive parceling, but the loaded items do not, so a
 * restored model starts empty.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event's contacts of the signed-in user, by name, read from the contacts table on the calling
 * thread. Three views: the pending requests (setLoadPendingContacts), the accepted contacts only
 * (setLoadConfirmedContacts, for export), or else the contact list: a PendingContactsHeader while
 * requests wait, then accepted and requested contacts. A query narrows the contacts to those whose
 * name or organization contains it; setOids to the given contacts.
 */
public class ContactsModel extends Model<List<IContactItem>>
{
    /**
     * Status names as stored in the table, used as bound arguments in every query here.
     */
    private static final String PENDING = Contact.Status.pending.name();
    private static final String REQUESTED = Contact.Status.requested.name();

    /**
     * volatile and replaced in a single assignment, so readers on other threads see a complete
     * list. It starts as the empty list so getCount and getItem work before the first load.
     */
    private volatile List<IContactItem> items = Collections.emptyList();
    private boolean loadPendingContacts;
    private boolean loadConfirmedContacts;
    private String query;
    private ArrayList<String> oids;

    public ContactsModel()
    {
    }

    private ContactsModel(Parcel in)
    {
        // Must read in exactly the order writeToParcel writes: superclass fields, the two flags as
        // 1/0 ints, query, then oids.
        readFromParcel(in);
        loadPendingContacts = in.readInt() == 1;
        loadConfirmedContacts = in.readInt() == 1;
        query = in.readString();
        oids = in.createStringArrayList();
        // items are not parcelled, so the restored model is reset to state none with its empty
        // list.
        setState(ModelState.none);
    }

    public void setLoadPendingContacts(boolean loadPendingContacts)
    {
        this.loadPendingContacts = loadPendingContacts;
    }

    public boolean isLoadingPendingContacts()
    {
        return loadPendingContacts;
    }

    public void setLoadConfirmedContacts(boolean loadConfirmedContacts)
    {
        this.loadConfirmedContacts = loadConfirmedContacts;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    /**
     * Lists only these contacts (null: no such limit).
     */
    public void setOids(ArrayList<String> oids)
    {
        this.oids = oids;
    }

    /**
     * @return whether contact requests wait for an answer (read from the database now)
     */
    public boolean hasPendingContacts()
    {
        return SyncObject.getCount(Contact.class, "status = ?", new String[]{PENDING}) > 0;
    }

    /**
     * @return whether the user has an accepted contact (read from the database now)
     */
    public boolean hasConfirmedContacts()
    {
        // Same condition as the confirmed view: a null status, or any status other than pending
        // and requested, counts as accepted.
        return SyncObject.getCount(Contact.class, "IFNULL(status, '') NOT IN (?, ?)", new String[]{PENDING, REQUESTED}) > 0;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        didStartLoad();
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // When both flags are set, the pending view wins.
        if (loadPendingContacts)
        {
            where.append("status = ?");
            args.add(PENDING);
        }
        else if (loadConfirmedContacts)
        {
            where.append("IFNULL(status, '') NOT IN (?, ?)");
            args.add(PENDING);
            args.add(REQUESTED);
        }
        else
        {
            where.append("IFNULL(status, '') <> ?");
            args.add(PENDING);
        }
        if (!TextUtils.isEmpty(query))
        {
            where.append(" AND (IFNULL(first_name, '') || ' ' || IFNULL(last_name, '') LIKE ? OR organization_name LIKE ?)");
            String like = "%" + query.trim() + "%";
            args.add(like);
            args.add(like);
        }
        if (oids != null)
        {
            where.append(" AND oid IN (").append(TextUtils.join(",", Collections.nCopies(oids.size(), "?"))).append(")");
            args.addAll(oids);
        }

        List<IContactItem> loaded = new ArrayList<IContactItem>();
        // The header appears only in the plain list, and not when the list is limited to oids. It
        // is counted separately because the main query leaves pending rows out.
        if (!loadPendingContacts && !loadConfirmedContacts && oids == null)
        {
            long pending = SyncObject.getCount(Contact.class, "status = ?", new String[]{PENDING});
            if (pending > 0)
                loaded.add(new PendingContactsHeader((int) pending));
        }
        for (Contact contact : SyncObject.findByCriteria(Contact.class, where.toString(), args.toArray(new String[args.size()]),
                "first_name COLLATE NOCASE, last_name COLLATE NOCASE"))
        {
            loaded.add(new ContactItem(contact));
        }
        // Assigned only once the list is complete.
        items = loaded;
        didFinishLoad();
    }

    @Override
    public List<IContactItem> getData()
    {
        return items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public IContactItem getItem(int position)
    {
        // The field is read once, so the bounds check and get use the same list even if a load
        // replaces it meanwhile. An out-of-range position gives null.
        List<IContactItem> current = items;
        return position >= 0 && position < current.size() ? current.get(position) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeInt(loadPendingContacts ? 1 : 0);
        dest.writeInt(loadConfirmedContacts ? 1 : 0);
        dest.writeString(query);
        dest.writeStringList(oids);
    }

    public static final Parcelable.Creator<ContactsModel> CREATOR = new Parcelable.Creator<ContactsModel>()
    {
        @Override
        public ContactsModel createFromParcel(Parcel in)
        {
            return new ContactsModel(in);
        }

        @Override
        public ContactsModel[] newArray(int size)
        {
            return new ContactsModel[size];
        }
    };
}

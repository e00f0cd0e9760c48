/*
 * Supplies CursorModel with pages of invitable attendees. query builds a parameterized SQL
 * statement for one page from the user's ident, the exclusions and the search text. itemFromCursor
 * turns each row into a JSONObject with an ordered_display_name, and sectionTitleFor gives each
 * item its section header. The setters only store values, so changes take effect on the next query
 * call.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attendees who can be invited to an appointment, as JSON rows of table attendees, by last
 * name in sections of their initial, a page at a time: those matching the query (in name,
 * organization or job title), without the excluded ones and without the user.
 */
public class InvitationListModel extends CursorModel<List<JSONObject>>
{
    private static final int PAGE_SIZE = 25;

    /**
     * LinkedHashMap keeps insertion order, which decides which rule is tried first.
     */
    private final Map<String, String> headerReplacements = new LinkedHashMap<String, String>();
    private String query;
    private List<String> exclusions = new ArrayList<String>();

    /**
     * Section titles matching the regular expression show the replacement instead (the first
     * matching rule wins).
     */
    public void replaceHeader(String regex, String replacement)
    {
        headerReplacements.put(regex, replacement);
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * Attendee oids left out of the list.
     */
    public void setExclusions(List<String> oids)
    {
        // The list is copied, so later changes to the caller's list do not alter the query.
        exclusions = new ArrayList<String>(oids);
    }

    @Override
    protected int getPageSize()
    {
        return PAGE_SIZE;
    }

    @Override
    protected Cursor query(int limit, int offset)
    {
        // IFNULL lets rows with a null ident pass the != test. With no ident the bound value is
        // "", which leaves out rows whose ident is null or empty.
        StringBuilder sql = new StringBuilder("SELECT * FROM attendees WHERE IFNULL(ident, '') != ?");
        List<String> args = new ArrayList<String>();
        String ident = User.getInstance().getIdent();
        args.add(ident != null ? ident : "");
        if (!exclusions.isEmpty())
        {
            // One placeholder per oid: two exclusions give "oid NOT IN (?,?)". Arguments are added
            // in the same order as their placeholders appear.
            sql.append(" AND oid NOT IN (").append(TextUtils.join(",", Collections.nCopies(exclusions.size(), "?"))).append(")");
            args.addAll(exclusions);
        }
        if (!TextUtils.isEmpty(query))
        {
            sql.append(" AND (first_name LIKE ? OR last_name LIKE ? OR display_name LIKE ? OR organization_name LIKE ? OR job_title LIKE ?)");
            // Five copies because the clause has five LIKE placeholders; "%ann%" matches "Joanne".
            for (int i = 0; i < 5; i++)
            {
                args.add("%" + query + "%");
            }
        }
        sql.append(" ORDER BY last_name COLLATE NOCASE, first_name COLLATE NOCASE LIMIT ? OFFSET ?");
        // Limit and offset are bound as strings after all filter arguments, matching the last two
        // placeholders.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(DBContext.DBContextType.EVENT, sql.toString(),
                args.toArray(new String[args.size()]));
    }

    @Override
    protected JSONObject itemFromCursor(Cursor cursor)
    {
        ContentValues values = (ContentValues) super.itemFromCursor(cursor);
        JSONObject json = new JSONObject();
        try
        {
            for (String key : values.keySet())
            {
                json.put(key, values.get(key));
            }
            // Example: last name "Smith" and first name "Ann" give "Smith, Ann"; with no last name
            // the result is just "Ann".
            if (TextUtils.isEmpty(json.optString("ordered_display_name")))
            {
                String name = TextUtils.isEmpty(json.optString("last_name")) ? json.optString("first_name")
                        : json.optString("last_name") + ", " + json.optString("first_name");
                json.put("ordered_display_name", name);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    protected String sectionTitleFor(Object item)
    {
        String name = ((JSONObject) item).optString("last_name");
        // Takes the first letter upper-cased, so "smith" gives "S". An empty last name gives "",
        // which is still tested against the rules.
        String title = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
        for (Map.Entry<String, String> rule : headerReplacements.entrySet())
        {
            // matches needs the whole title to fit the pattern, so replaceHeader("[^A-Z]", "#")
            // shows "É" as "#".
            if (title.matches(rule.getKey()))
            {
                return rule.getValue();
            }
        }
        return title;
    }
}

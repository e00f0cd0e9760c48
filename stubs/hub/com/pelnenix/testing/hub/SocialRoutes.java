/*
 * Registers HTTP handlers on the HubServer for contact sharing and an event feed, keeping all
 * state in the hub's named scopes: shares under "contactshares:<event>", posted items under
 * "feed:<event>", likes under "likes:<event>" keyed "item|user oid", and each event's last change
 * time under "feedchanged". Share stores one pending row per sender and receiver pair, accept and
 * ignore rewrite its status, and the list routes turn matching rows into the other attendee's row.
 * Feed reads merge copies of the event entry's fixed "feed" array with posted items, sort them
 * newest first by "published", attach like counts as the caller sees them and cut pages of ten.
 * Posts and like changes update "feedchanged", which the GET sends as Last-Modified and uses to
 * answer a first page with 304 when If-Modified-Since is not older.
 */
package com.pelnenix.testing.hub;

import static com.pelnenix.testing.hub.HubServer.HUB;
import static com.pelnenix.testing.hub.HubServer.error;
import static com.pelnenix.testing.hub.HubServer.json;

import com.pelnenix.testing.hub.HubServer.Req;
import com.pelnenix.testing.hub.HubServer.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hub stand-in, social: contact sharing between attendees (share, unshare,
 * received and shared lists, accept, ignore) and the event's social feed (pages, Last-Modified,
 * posts and likes).
 */
final class SocialRoutes
{
    private static final int PAGE = 10;
    private static final String CONTACTS = "client/v3/user/events/{event}/contacts/";

    private SocialRoutes()
    {
    }

    static void register(HubServer hub)
    {
        hub.on("POST", HUB, CONTACTS + "share_contact", r ->
        {
            String me = attendee(r);
            if (find(hub, r.var("event"), me, r.param("attendee_oid")) == null)
            {
                hub.store("contactshares:" + r.var("event"), new JSONObject().put("from_attendee_oid", me)
                        .put("to_attendee_oid", r.param("attendee_oid")).put("status", "pending"));
            }
            return json(new JSONObject());
        });
        hub.on("POST", HUB, CONTACTS + "unshare_contact", r ->
        {
            JSONObject share = find(hub, r.var("event"), attendee(r), r.param("attendee_oid"));
            if (share != null)
            {
                hub.scope("contactshares:" + r.var("event")).remove(share.getString("oid"));
            }
            return json(new JSONObject());
        });
        hub.on("GET", HUB, CONTACTS + "list_received", r -> contacts(hub, r, true, false));
        hub.on("GET", HUB, CONTACTS + "list_received/all", r -> contacts(hub, r, true, true));
        hub.on("GET", HUB, CONTACTS + "list_shared", r -> contacts(hub, r, false, true));
        hub.on("POST", HUB, CONTACTS + "accept", r -> answer(hub, r, "accepted"));
        hub.on("POST", HUB, CONTACTS + "ignore", r -> answer(hub, r, "ignored"));

        String feed = "client/v3/events/{event}/feeds";
        hub.on("*", HUB, feed, r -> feed(hub, r, false));
        hub.on("GET", HUB, feed + "/all", r -> feed(hub, r, true));
        hub.on("*", HUB, feed + "/{user}", r -> feed(hub, r, false));
        hub.on("GET", HUB, feed + "/{user}/all", r -> feed(hub, r, true));
        hub.on("*", HUB, feed + "/items/{item}/likes", r ->
        {
            JSONObject user = r.requireUser();
            String key = r.var("item") + "|" + user.getString("oid");
            for (JSONObject item : items(hub, r.var("event"), user))
            {
                if (item.getString("id").equals(r.var("item")))
                {
                    if (r.method.equals("POST"))
                    {
                        hub.store("likes:" + r.var("event"), new JSONObject().put("oid", key));
                    }
                    else if (r.method.equals("DELETE"))
                    {
                        hub.scope("likes:" + r.var("event")).remove(key);
                    }
                    changed(hub, r.var("event"));
                    JSONObject likes = item.getJSONObject("object").getJSONObject("likes");
                    int count = likes.getInt("totalItems") + (likes.getBoolean("includesYou") ? -1 : 0);
                    boolean mine = hub.scope("likes:" + r.var("event")).containsKey(key);
                    return json(new JSONObject().put("likes", likes.put("includesYou", mine).put("totalItems", count + (mine ? 1 : 0))));
                }
            }
            return error(404, "not_found");
        });
    }

    /** The signed-in user's attendee oid in the path's event, or a 403 when they are no attendee. */
    private static String attendee(Req r) throws JSONException
    {
        JSONObject profile = HubServer.profile(r.requireUser(), r.var("event"));
        if (profile == null)
        {
            throw new HubServer.Fail(error(403, "no_profile"));
        }
        return profile.getString("attendee_oid");
    }

    private static JSONObject find(HubServer hub, String event, String from, String to) throws JSONException
    {
        for (JSONObject s : hub.scope("contactshares:" + event).values())
        {
            if (s.getString("from_attendee_oid").equals(from) && s.getString("to_attendee_oid").equals(to))
            {
                return s;
            }
        }
        return null;
    }

    /**
     * Contacts rows (the other attendee's columns, oid = the share's): received shares (pending,
     * or with all also accepted ones) or the user's own shares (status requested until accepted).
     */
    private static Res contacts(HubServer hub, Req r, boolean received, boolean all) throws JSONException
    {
        String me = attendee(r);
        JSONArray a = new JSONArray();
        for (JSONObject s : hub.scope("contactshares:" + r.var("event")).values())
        {
            String status = s.getString("status");
            if (me.equals(s.getString(received ? "to_attendee_oid" : "from_attendee_oid"))
                    && (status.equals("pending") || (all && status.equals("accepted"))))
            {
                a.put(contact(hub, r.var("event"), s, received));
            }
        }
        return json(a);
    }

    private static JSONObject contact(HubServer hub, String event, JSONObject share, boolean received) throws JSONException
    {
        JSONObject row = ServiceRoutes.attendee(hub, event, share.getString(received ? "from_attendee_oid" : "to_attendee_oid"));
        String status = share.getString("status");
        return row.put("oid", share.getString("oid")).put("updated_at", share.getString("updated_at"))
                .put("status", !received && status.equals("pending") ? "requested" : status);
    }

    /** Accepts or ignores a share to the user ({"contact_oid"}); answers its contact row. */
    private static Res answer(HubServer hub, Req r, String status) throws JSONException
    {
        String me = attendee(r);
        JSONObject share = hub.scope("contactshares:" + r.var("event")).get(r.param("contact_oid"));
        if (share == null || !me.equals(share.getString("to_attendee_oid")))
        {
            return error(404, "not_found");
        }
        return json(contact(hub, r.var("event"), hub.store("contactshares:" + r.var("event"), share.put("status", status)), true));
    }

    /** The object types of the tables whose rows can be shared to the feed. */
    private static final java.util.Map<String, String> SINGULAR = java.util.Map.of("activities", "session", "people", "person",
            "organizations", "organization", "locations", "location");

    /** A row of a shareable table of the event's package, or null. */
    private static JSONObject row(HubServer hub, String event, String table, String oid) throws JSONException
    {
        JSONArray rows = table == null || !SINGULAR.containsKey(table) ? null : hub.entry(event).getJSONObject("tables").optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++)
        {
            if (rows.getJSONObject(i).optString("oid").equals(oid))
            {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static void changed(HubServer hub, String event) throws JSONException
    {
        hub.scope("feedchanged").put(event, new JSONObject().put("at", new Date().getTime()));
    }

    /** The event's feed items, newest first, with likes as this user sees them. */
    private static List<JSONObject> items(HubServer hub, String event, JSONObject user) throws JSONException
    {
        List<JSONObject> items = new ArrayList<>();
        JSONArray given = hub.entry(event).optJSONArray("feed");
        for (int i = 0; given != null && i < given.length(); i++)
        {
            items.add(new JSONObject(given.getJSONObject(i).toString()));
        }
        for (JSONObject posted : hub.scope("feed:" + event).values())
        {
            items.add(new JSONObject(posted.toString()));
        }
        items.sort(Comparator.comparing((JSONObject i) -> i.optString("published")).reversed());
        for (JSONObject item : items)
        {
            int count = 0;
            for (String key : hub.scope("likes:" + event).keySet())
            {
                count += key.startsWith(item.getString("id") + "|") ? 1 : 0;
            }
            JSONObject object = item.optJSONObject("object");
            if (object == null)
            {
                item.put("object", object = new JSONObject().put("id", item.getString("id")));
            }
            object.put("likes", new JSONObject().put("totalItems", count)
                    .put("includesYou", user != null && hub.scope("likes:" + event).containsKey(item.getString("id") + "|" + user.getString("oid")))
                    .put("likesUrl", hub.url(HUB, "client/v3/events/" + event + "/feeds/items/" + item.getString("id") + "/likes")));
        }
        return items;
    }

    /**
     * GET: one page of the feed ("page" from 1; "next" links the following page); without /all
     * items from outside networks (tweets, Instagram, Flickr) are left out. A first page not
     * changed since If-Modified-Since is a 304. POST: the user's post {"content"[, "image"]
     * [, "entity_table_name", "entity_record_oid"]}, a "share" about the event or that row.
     */
    private static Res feed(HubServer hub, Req r, boolean all) throws Exception
    {
        String event = r.var("event");
        JSONObject user = r.user();
        if (r.method.equals("POST"))
        {
            user = r.requireUser();
            JSONObject event1 = hub.entry(event).getJSONObject("event");
            String image = r.param("image");
            String id = hub.newOid("F");
            JSONObject target = new JSONObject().put("id", event).put("objectType", "event").put("displayName", event1.optString("name"));
            JSONObject entity = row(hub, event, r.param("entity_table_name"), r.param("entity_record_oid"));
            if (entity != null)
            {
                target = new JSONObject().put("id", entity.getString("oid")).put("objectType", SINGULAR.get(r.param("entity_table_name")))
                        .put("displayName", entity.optString("name", entity.optString("display_name")));
            }
            hub.scope("feed:" + event).put(id, new JSONObject().put("id", id).put("verb", "share").put("published", HubServer.format(new Date()))
                    .put("actor", new JSONObject().put("id", user.getString("oid")).put("ident", user.getString("ident"))
                            .put("objectType", "person").put("displayName", user.getString("display_name")).put("image", user.isNull("avatar_url") ? "" : user.optString("avatar_url")))
                    .put("object", new JSONObject().put("id", id).put("objectType", image == null ? "text" : "photo")
                            .put("content", r.param("content")).put("image", image == null ? "" : image))
                    .put("target", target));
            changed(hub, event);
            return json(201, hub.scope("feed:" + event).get(id));
        }
        long at = hub.scope("feedchanged").containsKey(event) ? hub.scope("feedchanged").get(event).getLong("at") : hub.started.getTime();
        int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        String since = r.header("If-Modified-Since");
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        if (page == 1 && since != null && !since.isEmpty() && at / 1000 <= http.parse(since).getTime() / 1000)
        {
            return new Res(304, null, new byte[0]);
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : items(hub, event, user))
        {
            String type = item.getJSONObject("object").optString("objectType");
            if (all || !(type.equals("tweet") || type.equals("instagram") || type.equals("flickr")))
            {
                items.add(item);
            }
        }
        JSONObject result = new JSONObject().put("items",
                HubServer.array(items.subList(Math.min(items.size(), (page - 1) * PAGE), Math.min(items.size(), page * PAGE))));
        if (items.size() > page * PAGE)
        {
            result.put("next", hub.url(HUB, "client/v3/events/" + event + "/feeds" + (r.var("user") == null ? "" : "/" + r.var("user"))
                    + (all ? "/all" : "") + "?page=" + (page + 1)));
        }
        return json(result).header("Last-Modified", HubServer.httpDate(new Date(at)));
    }
}

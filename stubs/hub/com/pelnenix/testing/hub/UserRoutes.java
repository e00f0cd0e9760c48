/*
 * Registers the per-user routes of an event, keeping each collection in a scope named "u:<user
 * oid>:<event>:<kind>" so rows stay apart per user and event. The generic "{kind}" routes accept
 * only the names in KINDS and are registered after the aggregate, photo and lead routes. Schedule
 * items are read across every user's scope: a user sees their own items and those whose invitees
 * list their ident, and a write to an oid missing from their own scope is handled as an answer to
 * an invitation. The aggregate route gathers these scopes into one "tables" object. The
 * notifications route records the device's subscription before it returns the event's
 * notifications from "since" on, oldest first.
 */
package com.pelnenix.testing.hub;

import static com.pelnenix.testing.hub.HubServer.CENTER;
import static com.pelnenix.testing.hub.HubServer.HUB;
import static com.pelnenix.testing.hub.HubServer.error;
import static com.pelnenix.testing.hub.HubServer.json;

import com.pelnenix.testing.hub.HubServer.Req;
import com.pelnenix.testing.hub.HubServer.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Hub stand-in, the user's data in an event: bookmarks, ratings, notes,
 * check-ins, shares, social connections, leads, schedule items with invitees, photos, the user
 * aggregate and notifications. Registered last: its "{kind}" routes would take the paths of the
 * other files.
 */
final class UserRoutes
{
    /** Collections kept per user and event as posted rows. */
    private static final List<String> KINDS = Arrays.asList("bookmarks", "ratings", "notes", "checkins", "shares",
            "social_connections", "leads", "schedule_items");
    /** The compass_items item_type of the collections that are compass items. */
    private static final Map<String, String> ITEM_TYPES = Map.of("notes", "note", "checkins", "checkin", "shares", "share");
    private static final String USER_EVENT = "client/v3/user/events/{event}/";

    private UserRoutes()
    {
    }

    static void register(HubServer hub)
    {
        hub.on("GET", HUB, "client/v3/user/event/{event}/aggregate", r -> aggregate(hub, r));
        hub.on("POST", HUB, USER_EVENT + "photos", r -> postPhoto(hub, r));
        hub.on("GET", HUB, USER_EVENT + "photos/for_entity/{type}/{entity}", r ->
        {
            JSONArray a = new JSONArray();
            for (JSONObject p : hub.scope("photos:" + r.var("event")).values())
            {
                if (r.var("type").equals(p.optString("entity_type")) && r.var("entity").equals(p.optString("entity_oid")))
                {
                    a.put(p);
                }
            }
            return json(new JSONObject().put("photos", a));
        });
        hub.on("GET", HUB, USER_EVENT + "photos/{file}", r ->
        {
            byte[] image = hub.files.get("photo/" + r.var("file"));
            return image == null ? error(404, "not_found") : new Res(200, "image/jpeg", image);
        });
        hub.on("POST", HUB, USER_EVENT + "leads", r -> postLead(hub, r));
        hub.on("*", HUB, USER_EVENT + "{kind}", r -> collection(hub, r));
        hub.on("*", HUB, USER_EVENT + "{kind}/{oid}", r -> collection(hub, r));
        hub.on("*", CENTER, "notifications/subscriptions/{device}/Event/{event}", r -> notifications(hub, r));
    }

    private static String scope(JSONObject user, String eventOid, String kind) throws JSONException
    {
        return "u:" + user.getString("oid") + ":" + eventOid + ":" + kind;
    }

    /**
     * The user's data as tables: bookmarks, ratings, compass_items (notes, check-ins, shares),
     * schedule_items (own and invited to) with their schedule_item_invitees, and user_groups (from
     * the event profile's "user_groups" oids).
     */
    private static Res aggregate(HubServer hub, Req r) throws JSONException
    {
        JSONObject user = r.requireUser();
        String event = r.var("event");
        hub.entry(event);
        JSONArray compassItems = new JSONArray();
        for (String kind : ITEM_TYPES.keySet())
        {
            for (JSONObject row : hub.scope(scope(user, event, kind)).values())
            {
                compassItems.put(row);
            }
        }
        JSONArray items = scheduleItems(hub, user, event);
        JSONArray invitees = new JSONArray();
        for (int i = 0; i < items.length(); i++)
        {
            JSONArray list = items.getJSONObject(i).optJSONArray("invitees");
            for (int j = 0; list != null && j < list.length(); j++)
            {
                invitees.put(list.get(j));
            }
        }
        JSONArray groups = new JSONArray();
        JSONObject profile = HubServer.profile(user, event);
        JSONArray groupOids = profile == null ? null : profile.optJSONArray("user_groups");
        for (int i = 0; groupOids != null && i < groupOids.length(); i++)
        {
            groups.put(new JSONObject().put("oid", user.getString("oid") + "-" + groupOids.getString(i)).put("group_oid", groupOids.getString(i)));
        }
        return json(new JSONObject().put("tables", new JSONObject()
                .put("bookmarks", HubServer.array(hub.scope(scope(user, event, "bookmarks")).values()))
                .put("ratings", HubServer.array(hub.scope(scope(user, event, "ratings")).values()))
                .put("compass_items", compassItems).put("schedule_items", items)
                .put("schedule_item_invitees", invitees).put("user_groups", groups)));
    }

    /** The user's schedule items (is_editable 1) and those they are invited to (0, organizer named). */
    private static JSONArray scheduleItems(HubServer hub, JSONObject user, String event) throws JSONException
    {
        JSONArray a = new JSONArray();
        for (JSONObject item : allScheduleItems(hub, event))
        {
            boolean mine = user.getString("oid").equals(item.getString("user_oid"));
            if (mine || invitee(item, user.getString("ident")) != null)
            {
                JSONObject owner = hub.users.get(item.getString("user_oid"));
                a.put(new JSONObject(item.toString()).put("is_editable", mine ? 1 : 0)
                        .put("organizer", item.optString("organizer", owner.getString("display_name"))));
            }
        }
        return a;
    }

    private static List<JSONObject> allScheduleItems(HubServer hub, String eventOid)
    {
        List<JSONObject> items = new ArrayList<>();
        for (Map.Entry<String, Map<String, JSONObject>> e : hub.rows.entrySet())
        {
            if (e.getKey().startsWith("u:") && e.getKey().endsWith(":" + eventOid + ":schedule_items"))
            {
                items.addAll(e.getValue().values());
            }
        }
        return items;
    }

    private static JSONObject invitee(JSONObject item, String ident) throws JSONException
    {
        JSONArray list = item.optJSONArray("invitees");
        for (int i = 0; list != null && i < list.length(); i++)
        {
            if (ident.equals(list.getJSONObject(i).optString("ident")))
            {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * GET lists (or reads one), POST stores the posted row or rows (the request's one wrapping key
     * such as {"bookmark": {...}} is unwrapped), PUT merges into the row of the path's oid, DELETE
     * removes it. Schedule items: POST {"schedule_item": row, "invitees": [rows]}; PUT by an
     * invitee {"status": "accepted"|"declined"} answers the invitation.
     */
    private static Res collection(HubServer hub, Req r) throws JSONException
    {
        String kind = r.var("kind");
        String event = r.var("event");
        if (!KINDS.contains(kind))
        {
            return error(404, "not_found");
        }
        JSONObject user = r.requireUser();
        hub.entry(event);
        String scope = scope(user, event, kind);
        String oid = r.var("oid");
        if (kind.equals("schedule_items") && oid != null && !r.method.equals("GET")
                && hub.scope(scope).get(oid) == null)
        {
            return answerInvitation(hub, r, user);
        }
        switch (r.method)
        {
            case "GET":
                if (oid == null)
                {
                    return json(kind.equals("schedule_items") ? scheduleItems(hub, user, event)
                            : HubServer.array(hub.scope(scope).values()));
                }
                JSONObject row = hub.scope(scope).get(oid);
                return row == null ? error(404, "not_found") : json(row);
            case "DELETE":
                return hub.scope(scope).remove(oid) == null ? error(404, "not_found") : json(new JSONObject());
            default:
                JSONObject body = r.json();
                body.remove("access_token");
                JSONArray invitees = body.optJSONArray("invitees");
                body.remove("invitees");
                Object only = body.length() == 1 ? body.get(body.keys().next()) : null;
                Object posted = only instanceof JSONObject || only instanceof JSONArray ? only : body;
                JSONArray in = posted instanceof JSONArray ? (JSONArray) posted : new JSONArray().put(posted);
                JSONArray out = new JSONArray();
                for (int i = 0; i < in.length(); i++)
                {
                    JSONObject one = in.getJSONObject(i).put("user_oid", user.getString("oid"));
                    if (oid != null)
                    {
                        one.put("oid", oid);
                    }
                    if (ITEM_TYPES.containsKey(kind) && !one.has("item_type"))
                    {
                        one.put("item_type", ITEM_TYPES.get(kind));
                    }
                    JSONObject stored = hub.store(scope, one);
                    for (int j = 0; invitees != null && j < invitees.length(); j++)
                    {
                        invite(hub, stored, invitees.getJSONObject(j));
                    }
                    out.put(stored);
                }
                return json(posted instanceof JSONArray ? out : out.get(0));
        }
    }

    /**
     * A scanned badge ({"lead": {"oid", "raw_code", "event_oid"}}): kept with the user's leads and
     * answered as {"lead": row} with the names of the attendee whose oid or ident is the raw code.
     */
    private static Res postLead(HubServer hub, Req r) throws JSONException
    {
        JSONObject user = r.requireUser();
        JSONObject lead = r.json().optJSONObject("lead");
        if (lead == null || lead.optString("raw_code").isEmpty())
        {
            return error(400, "no_lead");
        }
        for (JSONObject a : ServiceRoutes.attendees(hub, r.var("event"), true))
        {
            if (lead.getString("raw_code").equals(a.getString("oid")) || lead.getString("raw_code").equalsIgnoreCase(a.optString("ident")))
            {
                lead.put("first_name", a.optString("first_name")).put("last_name", a.optString("last_name"))
                        .put("organization_name", a.optString("organization_name"));
            }
        }
        lead.put("user_oid", user.getString("oid"));
        return json(new JSONObject().put("lead", hub.store(scope(user, r.var("event"), "leads"), lead)));
    }

    /** Adds an invitee row (ident; state pending) to a schedule item unless that ident is invited. */
    private static void invite(HubServer hub, JSONObject item, JSONObject invitee) throws JSONException
    {
        if (invitee(item, invitee.getString("ident")) == null)
        {
            if (!item.has("invitees"))
            {
                item.put("invitees", new JSONArray());
            }
            item.getJSONArray("invitees").put(new JSONObject().put("oid", hub.newOid("I")).put("schedule_item_oid", item.getString("oid"))
                    .put("ident", invitee.getString("ident")).put("state", "pending").put("updated_at", HubServer.now()));
        }
    }

    /** An invitee's answer (PUT {"status"}) to, or leaving (DELETE), another user's schedule item. */
    private static Res answerInvitation(HubServer hub, Req r, JSONObject user) throws JSONException
    {
        for (JSONObject item : allScheduleItems(hub, r.var("event")))
        {
            JSONObject invitee = item.getString("oid").equals(r.var("oid")) ? invitee(item, user.getString("ident")) : null;
            if (invitee != null)
            {
                invitee.put("state", r.method.equals("DELETE") ? "declined" : r.param("status")).put("updated_at", HubServer.now());
                item.put("updated_at", HubServer.now());
                return json(item);
            }
        }
        return error(404, "not_found");
    }

    /**
     * A photo of an item, shown in that item's gallery: multipart (the image part, with its
     * fields such as entity_type, entity_oid, caption) or JSON.
     */
    private static Res postPhoto(HubServer hub, Req r) throws JSONException
    {
        JSONObject user = r.requireUser();
        hub.entry(r.var("event"));
        JSONObject photo = r.json();
        photo.remove("access_token");
        photo.put("user_oid", user.getString("oid")).put("user_display_name", user.getString("display_name"));
        byte[] image = HubServer.upload(r);
        if (image != r.body)
        {
            String file = hub.newOid("P") + ".jpg";
            hub.files.put("photo/" + file, image);
            photo.put("url", hub.url(HUB, "client/v3/user/events/" + r.var("event") + "/photos/" + file));
        }
        photo.put("thumbnail_url", photo.optString("url"));
        return json(hub.store("photos:" + r.var("event"), photo));
    }

    /**
     * The notifications of an event published at or after "since", oldest first, each as
     * {"notification": row}; the call subscribes the device. DELETE unsubscribes it.
     */
    private static Res notifications(HubServer hub, Req r) throws JSONException
    {
        String event = r.var("event");
        JSONObject entry = hub.entry(event);
        Map<String, JSONObject> subscriptions = hub.scope("subscriptions:" + event);
        if (r.method.equals("DELETE"))
        {
            subscriptions.remove(r.var("device"));
            return json(new JSONObject());
        }
        subscriptions.put(r.var("device"), new JSONObject().put("ident", r.query.get("ident")));
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = entry.optJSONArray("notifications");
        Date from = HubServer.parseDate(r.query.get("since"));
        for (int i = 0; all != null && i < all.length(); i++)
        {
            JSONObject n = all.getJSONObject(i);
            Date at = HubServer.parseDate(n.optString("published_at", null));
            if (from == null || at == null || !at.before(from))
            {
                out.add(n);
            }
        }
        out.sort((a, b) -> a.optString("published_at").compareTo(b.optString("published_at")));
        JSONArray wrapped = new JSONArray();
        for (JSONObject n : out)
        {
            wrapped.put(new JSONObject().put("notification", n));
        }
        return json(wrapped);
    }
}

/*
 * Serves the event routes from the data-file entries held in HubServer, using in-memory scopes for
 * per-user state. Event lists and packages pass through allowed, so a preview event reaches only
 * admins and users with a profile for it; otherwise the request gets 401 without a user and 403
 * with one. A correct access code records the event under the user's "unlocked:" scope, after
 * which eventRow includes its package URL. The sync routes use since to keep rows whose updated_at
 * or deleted_at is not before the date segment, and the aggregate reports per-table counts of
 * those rows. The remaining routes return surveys, themes and activity extras from the entry, a
 * fresh UUID token per respondent post, a generated one-page PDF, a one-colour PNG and an HTML
 * guide page.
 */
package com.pelnenix.testing.hub;

import static com.pelnenix.testing.hub.HubServer.CENTER;
import static com.pelnenix.testing.hub.HubServer.GUIDE;
import static com.pelnenix.testing.hub.HubServer.HUB;
import static com.pelnenix.testing.hub.HubServer.error;
import static com.pelnenix.testing.hub.HubServer.escape;
import static com.pelnenix.testing.hub.HubServer.html;
import static com.pelnenix.testing.hub.HubServer.json;

import com.pelnenix.testing.hub.HubServer.Req;
import com.pelnenix.testing.hub.HubServer.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Hub stand-in, event hub and event center: the app's event list, event
 * packages, event codes, download registrations, the event sync (aggregate, new and updated,
 * deleted), theme, surveys and respondents, activity extras, documents, images and online-guide
 * pages.
 */
final class EventRoutes
{
    private EventRoutes()
    {
    }

    static void register(HubServer hub)
    {
        HubServer.Handler list = r ->
        {
            JSONArray a = new JSONArray();
            for (JSONObject entry : hub.events.values())
            {
                if (allowed(entry, r.user()))
                {
                    a.put(eventRow(hub, entry, r.user()));
                }
            }
            return json(a);
        };
        hub.on("GET", HUB, "client/v3/events", list);
        hub.on("GET", HUB, "client/v3/apps/{app}/events", list);
        hub.on("GET", HUB, "client/v3/events/{event}", r -> json(eventRow(hub, allowedEntry(hub, r), r.user())));
        hub.on("GET", HUB, "client/v3/events/{event}/package", r ->
        {
            JSONObject entry = allowedEntry(hub, r);
            return json(new JSONObject().put("event", eventRow(hub, entry, null)).put("tables", entry.getJSONObject("tables")));
        });
        hub.on("POST", HUB, "client/v3/events/{event}/check_access", r ->
        {
            String code = hub.entry(r.var("event")).optString("access_code");
            if (!code.isEmpty() && !code.equalsIgnoreCase(String.valueOf(r.param("short_code")).trim()))
            {
                return error(403, "invalid_code");
            }
            JSONObject user = r.user();
            if (user != null)
            {
                hub.scope("unlocked:" + user.getString("oid")).put(r.var("event"), new JSONObject());
            }
            return json(new JSONObject().put("database_url", packageUrl(hub, r.var("event"))));
        });
        hub.on("*", HUB, "client/v3/user/apps/{app}/event_downloads", r ->
        {
            String scope = "downloads:" + r.requireUser().getString("oid");
            String key = r.param("event_oid") + "/" + r.param("platform");
            if (r.method.equals("GET"))
            {
                return json(HubServer.array(hub.scope(scope).values()));
            }
            hub.entry(r.param("event_oid"));
            if (r.method.equals("POST"))
            {
                hub.store(scope, new JSONObject().put("oid", key).put("event_oid", r.param("event_oid")).put("platform", r.param("platform")));
            }
            else
            {
                hub.scope(scope).remove(key);
            }
            return json(new JSONObject());
        });
        hub.on("GET", CENTER, "e/{event}/synchronization/aggregate/{date}", r ->
        {
            JSONObject entry = hub.entry(r.var("event"));
            JSONObject tables = entry.getJSONObject("tables");
            JSONObject deleted = entry.optJSONObject("deleted") != null ? entry.getJSONObject("deleted") : new JSONObject();
            JSONObject changed = new JSONObject();
            for (String t : tables.keySet())
            {
                int updated = since(hub, tables.getJSONArray(t), r.var("date")).length();
                int gone = deleted.has(t) ? since(hub, deleted.getJSONArray(t), r.var("date")).length() : 0;
                if (updated + gone > 0)
                {
                    changed.put(t, new JSONObject().put("new_and_updated", updated).put("deleted", gone));
                }
            }
            return json(new JSONObject().put("sync_date", HubServer.format(new Date())).put("tables", changed));
        });
        hub.on("GET", CENTER, "e/{event}/{table}/new_and_updated/{date}", r ->
        {
            JSONArray rows = hub.entry(r.var("event")).getJSONObject("tables").optJSONArray(r.var("table"));
            return rows == null ? error(404, "not_found") : json(since(hub, rows, r.var("date")));
        });
        hub.on("GET", CENTER, "e/{event}/{table}/deleted/{date}", r ->
        {
            JSONObject deleted = hub.entry(r.var("event")).optJSONObject("deleted");
            JSONArray rows = deleted == null || !deleted.has(r.var("table")) ? new JSONArray() : since(hub, deleted.getJSONArray(r.var("table")), r.var("date"));
            JSONArray oids = new JSONArray();
            for (int i = 0; i < rows.length(); i++)
            {
                oids.put(rows.getJSONObject(i).getString("oid"));
            }
            return json(oids);
        });
        hub.on("GET", CENTER, "api/client/events/{event}/theme", r ->
        {
            JSONObject theme = hub.entry(r.var("event")).optJSONObject("theme");
            return theme == null ? error(404, "not_found") : json(theme);
        });
        hub.on("GET", CENTER, "api/client/events/{event}/surveys", r -> json(optArray(hub.entry(r.var("event")), "surveys")));
        hub.on("GET", HUB, "client/v3/events/{event}/activities.json", r -> json(optArray(hub.entry(r.var("event")), "activity_extras")));
        hub.on("POST", HUB, "client/v3/events/{key}/respondents", r ->
        {
            String token = UUID.randomUUID().toString();
            hub.store("respondents:" + r.var("key"), new JSONObject().put("oid", token));
            return json(new JSONObject().put("access_token", token));
        });
        hub.on("GET", CENTER, "e/{event}/documents/*", r ->
        {
            hub.entry(r.var("event"));
            String name = r.segments.get(r.segments.size() - 1);
            return new Res(200, "application/pdf", pdf(name.replaceAll("\\.pdf$", "")));
        });
        hub.on("GET", "*", "images/{name}", r -> HubServer.png(r.var("name"),
                Integer.parseInt(r.query.getOrDefault("w", "64")), Integer.parseInt(r.query.getOrDefault("h", "64"))));
        hub.on("GET", GUIDE, "{shortName}/*", r -> guidePage(hub, r));
    }

    private static JSONArray optArray(JSONObject entry, String key) throws JSONException
    {
        return entry.optJSONArray(key) != null ? entry.getJSONArray(key) : new JSONArray();
    }

    /** A preview event only for app admins and its attendees; any other for everyone. */
    private static boolean allowed(JSONObject entry, JSONObject user) throws JSONException
    {
        return !entry.getJSONObject("event").optBoolean("preview") || (user != null
                && (user.getBoolean("admin") || HubServer.profile(user, entry.getJSONObject("event").getString("oid")) != null));
    }

    private static JSONObject allowedEntry(HubServer hub, Req r) throws JSONException
    {
        JSONObject entry = hub.entry(r.var("event"));
        if (!allowed(entry, r.user()))
        {
            throw new HubServer.Fail(error(r.user() == null ? 401 : 403, r.user() == null ? "unauthorized" : "forbidden"));
        }
        return entry;
    }

    static String packageUrl(HubServer hub, String eventOid)
    {
        return hub.url(HUB, "client/v3/events/" + eventOid + "/package");
    }

    /**
     * The event row as listed: with its download URL unless a code hides it from this user, and
     * with the social feed URLs.
     */
    static JSONObject eventRow(HubServer hub, JSONObject entry, JSONObject user) throws JSONException
    {
        JSONObject row = new JSONObject(entry.getJSONObject("event").toString());
        String oid = row.getString("oid");
        if (entry.optString("access_code").isEmpty()
                || (user != null && hub.scope("unlocked:" + user.getString("oid")).containsKey(oid)))
        {
            row.put("database_url", packageUrl(hub, oid));
        }
        else
        {
            row.remove("database_url");
        }
        if (!row.has("feeds"))
        {
            String feed = hub.url(HUB, "client/v3/events/" + oid + "/feeds");
            row.put("feeds", new JSONObject().put("common", feed).put("user", feed + "/:user_oid").toString());
        }
        return row;
    }

    /**
     * The rows changed at or after the date of a sync URL segment ("...Z.js") or since= value;
     * rows without updated_at (or deleted_at) changed when the hub started.
     */
    static JSONArray since(HubServer hub, JSONArray rows, String date) throws JSONException
    {
        Date from = HubServer.parseDate(date);
        JSONArray changed = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.getJSONObject(i);
            Date at = HubServer.parseDate(row.optString("updated_at", row.optString("deleted_at", null)));
            if (from == null || !(at != null ? at : hub.started).before(from))
            {
                changed.put(row);
            }
        }
        return changed;
    }

    /** A one-page PDF showing the document's name. */
    static byte[] pdf(String title)
    {
        String text = "BT /F1 18 Tf 30 60 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
                "<</Type/Catalog/Pages 2 0 R>>",
                "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 140]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++)
        {
            offsets.add(out.size());
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets)
        {
            tail.append(String.format("%010d 00000 n \n", o));
        }
        tail.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** The online guide's page of an item (&lt;short name&gt;/&lt;class&gt;/&lt;oid&gt;) or of the event. */
    private static Res guidePage(HubServer hub, Req r) throws JSONException
    {
        for (JSONObject entry : hub.events.values())
        {
            JSONObject event = entry.getJSONObject("event");
            if (r.var("shortName").equals(event.optString("short_name")))
            {
                String oid = r.segments.get(r.segments.size() - 1);
                JSONObject item = event;
                JSONObject tables = entry.getJSONObject("tables");
                for (String t : tables.keySet())
                {
                    JSONArray rows = tables.getJSONArray(t);
                    for (int i = 0; i < rows.length(); i++)
                    {
                        if (oid.equals(rows.getJSONObject(i).optString("oid")))
                        {
                            item = rows.getJSONObject(i);
                        }
                    }
                }
                String name = item.optString("name", item.optString("display_name", oid));
                return html("<!DOCTYPE html><html><head><title>" + escape(name) + "</title></head><body style=\"font-family:sans-serif\"><h1>"
                        + escape(name) + "</h1><p>" + escape(item.optString("description")) + "</p><p>"
                        + escape(event.optString("name")) + "</p></body></html>");
            }
        }
        return error(404, "unknown_event");
    }
}

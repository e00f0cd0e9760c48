package com.pelnenix.testing.hub;

import static com.pelnenix.testing.hub.HubServer.AUTH;
import static com.pelnenix.testing.hub.HubServer.CHAT;
import static com.pelnenix.testing.hub.HubServer.DIRECTORY;
import static com.pelnenix.testing.hub.HubServer.LIVE_QA;
import static com.pelnenix.testing.hub.HubServer.error;
import static com.pelnenix.testing.hub.HubServer.escape;
import static com.pelnenix.testing.hub.HubServer.html;
import static com.pelnenix.testing.hub.HubServer.json;

import com.pelnenix.testing.hub.HubServer.Req;
import com.pelnenix.testing.hub.HubServer.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Hub stand-in, event services: the attendee directory, chat (channels, messages, subscriptions,
 * blocking), live Q&amp;A (session state, questions, moderator page) and the game's players.
 */
final class ServiceRoutes
{
    private static final String CHAT_BASE = "api/e/{event}/chat/";
    private static final int PAGE = 50;

    private ServiceRoutes()
    {
    }

    static void register(HubServer hub)
    {
        hub.on("GET", DIRECTORY, "attendee_directory/{event}/sync", r ->
        {
            me(r);
            JSONArray visible = new JSONArray();
            JSONArray hidden = new JSONArray();
            for (JSONObject row : attendees(hub, r.var("event"), true))
            {
                (row.remove("hidden") == null ? visible : hidden).put(row);
            }
            JSONArray changed = EventRoutes.since(hub, visible, r.query.get("since"));
            JSONArray gone = EventRoutes.since(hub, hidden, r.query.get("since"));
            int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
            JSONArray rows = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(changed.length(), page * PAGE); i++)
            {
                rows.put(changed.get(i));
            }
            JSONArray deleted = new JSONArray();
            for (int i = 0; page == 1 && i < gone.length(); i++)
            {
                deleted.put(gone.getJSONObject(i).getString("oid"));
            }
            String since = r.query.get("since");
            return json(new JSONObject().put("attendees", rows).put("deleted", deleted).put("sync_date", HubServer.format(new Date()))
                    .put("next", changed.length() <= page * PAGE ? JSONObject.NULL : hub.url(DIRECTORY, "attendee_directory/" + r.var("event")
                            + "/sync?page=" + (page + 1) + (since == null ? "" : "&since=" + HubServer.encode(since)))));
        });

        hub.on("*", CHAT, CHAT_BASE + "channels", r -> channels(hub, r));
        hub.on("*", CHAT, CHAT_BASE + "subscriptions", r -> mark(hub, r, "subscriptions", "channel"));
        hub.on("DELETE", CHAT, CHAT_BASE + "subscriptions/{name}", r -> mark(hub, r, "subscriptions", "channel"));
        hub.on("*", CHAT, CHAT_BASE + "block", r -> mark(hub, r, "block", "attendee_oid"));
        hub.on("DELETE", CHAT, CHAT_BASE + "block/{name}", r -> mark(hub, r, "block", "attendee_oid"));

        String periods = "questions/events/{event}/periods/{session}";
        hub.on("GET", AUTH, periods, r ->
        {
            JSONObject session = liveQa(hub, r);
            JSONObject user = r.user();
            boolean enabled = session != null;
            return json(new JSONObject().put("enabled", enabled).put("open", enabled && session.optBoolean("open"))
                    .put("moderator", enabled && user != null && session.optJSONArray("moderators") != null
                            && session.getJSONArray("moderators").toString().contains(JSONObject.quote(user.getString("ident"))))
                    .put("url", hub.url(LIVE_QA, r.var("event") + "/questions?session_oid=" + HubServer.encode(r.var("session"))))
                    .put("post_question_url", hub.url(AUTH, "questions/events/" + r.var("event") + "/periods/" + r.var("session") + "/questions"))
                    .put("question_count", hub.scope("questions:" + r.var("event") + ":" + r.var("session")).size()));
        });
        hub.on("*", AUTH, periods + "/questions", r ->
        {
            JSONObject session = liveQa(hub, r);
            String scope = "questions:" + r.var("event") + ":" + r.var("session");
            if (session == null)
            {
                return error(404, "not_found");
            }
            if (r.method.equals("POST"))
            {
                if (!session.optBoolean("open"))
                {
                    return error(403, "forbidden");
                }
                JSONObject user = r.user();
                return json(201, hub.store(scope, new JSONObject().put("text", r.param("text") != null ? r.param("text") : r.param("question"))
                        .put("asked_by", user == null ? "" : user.getString("display_name"))));
            }
            return json(HubServer.array(hub.scope(scope).values()));
        });
        hub.on("GET", LIVE_QA, "{event}/questions", r ->
        {
            r.requireUser();
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><title>Questions</title></head><body style=\"font-family:sans-serif\"><h1>Questions</h1><ol>");
            for (String key : hub.rows.keySet())
            {
                String session = r.query.get("session_oid");
                if (key.startsWith("questions:" + r.var("event") + ":") && (session == null || key.endsWith(":" + session)))
                {
                    for (JSONObject q : hub.rows.get(key).values())
                    {
                        page.append("<li>").append(escape(q.getString("text"))).append(" <i>").append(escape(q.optString("asked_by"))).append("</i></li>");
                    }
                }
            }
            return html(page.append("</ol></body></html>").toString());
        });

        hub.on("GET", "*", "games/{event}", r ->
        {
            JSONObject game = hub.entry(r.var("event")).optJSONObject("game");
            return game == null ? error(404, "no_game") : json(game);
        });
        hub.on("*", "*", "games/{event}/players", r -> player(hub, r));
        hub.on("*", "*", "games/{event}/players/{uuid}", r -> player(hub, r));
        hub.on("POST", "*", "games/{event}/players/{uuid}/actions", r -> player(hub, r));
    }

    /**
     * The event's attendees as rows of table attendees: the data file's and the registered users'
     * (those hidden on the attendee list only when asked, marked "hidden").
     */
    static List<JSONObject> attendees(HubServer hub, String event, boolean withHidden) throws JSONException
    {
        List<JSONObject> list = new ArrayList<>();
        JSONArray given = hub.entry(event).optJSONArray("attendees");
        for (int i = 0; given != null && i < given.length(); i++)
        {
            list.add(new JSONObject(given.getJSONObject(i).toString()));
        }
        for (JSONObject user : hub.users.values())
        {
            JSONObject profile = HubServer.profile(user, event);
            boolean hidden = profile != null && profile.optBoolean("hide_on_attendee_list");
            if (profile != null && (withHidden || !hidden))
            {
                String updated = user.getString("updated_at").compareTo(profile.getString("updated_at")) > 0
                        ? user.getString("updated_at") : profile.getString("updated_at");
                list.add(new JSONObject().put("oid", profile.getString("attendee_oid")).put("ident", user.getString("ident"))
                        .put("first_name", user.optString("first_name")).put("last_name", user.optString("last_name"))
                        .put("display_name", user.optString("display_name"))
                        .put("ordered_display_name", (user.optString("last_name") + ", " + user.optString("first_name")).replaceAll("^, ", ""))
                        .put("job_title", user.optString("title")).put("organization_name", user.optString("company"))
                        .put("avatar_url", user.opt("avatar_url")).put("messaging_id", profile.getString("attendee_oid"))
                        .put("updated_at", updated).put("hidden", hidden ? true : null));
            }
        }
        return list;
    }

    static JSONObject attendee(HubServer hub, String event, String oid) throws JSONException
    {
        for (JSONObject a : attendees(hub, event, false))
        {
            if (a.getString("oid").equals(oid))
            {
                return a;
            }
        }
        return new JSONObject().put("oid", oid);
    }

    private static String me(Req r) throws JSONException
    {
        JSONObject profile = HubServer.profile(r.requireUser(), r.var("event"));
        if (profile == null)
        {
            throw new HubServer.Fail(error(403, "forbidden"));
        }
        return profile.getString("attendee_oid");
    }

    /**
     * GET: the channels the user is a member of, each with its "messages" (those of attendees the
     * user blocked left out). POST {"channel": oid, "body": text}: a message to that channel.
     * POST {"attendee_oids": [...]} or {"attendee_oid"}: the channel of the user and those
     * attendees, made on first use.
     */
    private static Res channels(HubServer hub, Req r) throws JSONException
    {
        String me = me(r);
        Map<String, JSONObject> channels = hub.scope("channels:" + r.var("event"));
        JSONObject channel = channels.get(String.valueOf(r.param("channel")));
        if (r.method.equals("POST") && channel != null)
        {
            if (!channel.getJSONArray("members").toString().contains(JSONObject.quote(me)))
            {
                return error(403, "forbidden");
            }
            JSONObject m = hub.store("messages:" + r.var("event") + ":" + channel.getString("oid"),
                    new JSONObject().put("sender_oid", me).put("body", r.param("body")));
            hub.store("channels:" + r.var("event"), channel);
            return json(m);
        }
        if (r.method.equals("POST"))
        {
            TreeSet<String> members = new TreeSet<>();
            members.add(me);
            JSONArray with = r.json().optJSONArray("attendee_oids");
            for (int i = 0; with != null && i < with.length(); i++)
            {
                members.add(with.getString(i));
            }
            if (r.param("attendee_oid") != null)
            {
                members.add(r.param("attendee_oid"));
            }
            String name = String.join("-", members);
            channel = channels.containsKey(name) ? channels.get(name)
                    : hub.store("channels:" + r.var("event"), new JSONObject().put("oid", name).put("name", name).put("members", new JSONArray(members)));
            return json(channel);
        }
        JSONArray a = new JSONArray();
        for (JSONObject c : channels.values())
        {
            if (c.getJSONArray("members").toString().contains(JSONObject.quote(me)))
            {
                JSONArray messages = new JSONArray();
                for (JSONObject m : hub.scope("messages:" + r.var("event") + ":" + c.getString("oid")).values())
                {
                    if (!hub.scope("block:" + r.var("event") + ":" + me).containsKey(m.getString("sender_oid")))
                    {
                        messages.put(m);
                    }
                }
                a.put(new JSONObject(c.toString()).put("messages", messages));
            }
        }
        return json(a);
    }

    /** A user's set of names (subscribed channels, blocked attendees): GET lists, POST adds, DELETE removes. */
    private static Res mark(HubServer hub, Req r, String kind, String field) throws JSONException
    {
        String scope = kind + ":" + r.var("event") + ":" + me(r);
        String name = r.var("name") != null ? r.var("name") : r.param(field);
        if (r.method.equals("POST"))
        {
            hub.store(scope, new JSONObject().put("oid", name).put(field, name));
        }
        else if (r.method.equals("DELETE"))
        {
            hub.scope(scope).remove(name);
        }
        return json(HubServer.array(hub.scope(scope).values()));
    }

    private static JSONObject liveQa(HubServer hub, Req r) throws JSONException
    {
        JSONObject all = hub.entry(r.var("event")).optJSONObject("live_qa");
        return all == null ? null : all.optJSONObject(r.var("session"));
    }

    /**
     * Game players: POST to players gives the caller's player (the signed-in user's, made on first
     * use, or a new anonymous one); with {"player": {"anonymous_access_token"}} that anonymous
     * player is merged into the user's. GET and PUT ({"player": {"player_visible",
     * "game_opt_out"}}) act on the player of the uuid, for its user or anonymous token (header
     * Access-Token); POST .../actions {"trigger_name"} counts an action towards the achievements.
     * Answers {"player": {...with "progress"}}.
     */
    private static Res player(HubServer hub, Req r) throws JSONException
    {
        String event = r.var("event");
        JSONObject game = hub.entry(event).optJSONObject("game");
        Map<String, JSONObject> players = hub.scope("players:" + event);
        JSONObject user = r.user();
        JSONObject body = r.json().optJSONObject("player") != null ? r.json().getJSONObject("player") : new JSONObject();
        JSONObject player = null;
        for (JSONObject p : players.values())
        {
            boolean mine = r.var("uuid") != null ? p.getString("oid").equals(r.var("uuid"))
                    : user != null && user.getString("oid").equals(p.optString("user_oid"));
            player = mine ? p : player;
        }
        if (r.var("uuid") == null && r.method.equals("POST"))
        {
            JSONObject anonymous = null;
            for (JSONObject p : players.values())
            {
                boolean named = !p.has("user_oid") && p.getString("anonymous_access_token").equals(body.optString("anonymous_access_token"));
                anonymous = named ? p : anonymous;
            }
            if (player == null)
            {
                player = anonymous != null ? anonymous : hub.store("players:" + event, new JSONObject().put("uuid", "")
                        .put("event_oid", event).put("anonymous_access_token", UUID.randomUUID().toString()).put("score", 0)
                        .put("player_visible", true).put("game_opt_out", false).put("progress", new JSONArray()));
                player.put("uuid", player.getString("oid"));
            }
            else if (anonymous != null)
            {
                JSONArray done = anonymous.getJSONArray("progress");
                for (int i = 0; i < done.length(); i++)
                {
                    for (int n = 0; n < done.getJSONObject(i).getInt("completed"); n++)
                    {
                        count(game, player, done.getJSONObject(i).getString("trigger_name"));
                    }
                }
                players.remove(anonymous.getString("oid"));
            }
            if (user != null)
            {
                player.put("user_oid", user.getString("oid"));
            }
        }
        else if (player == null)
        {
            return error(404, "not_found");
        }
        else if (!(user != null ? user.getString("oid").equals(player.optString("user_oid"))
                : player.getString("anonymous_access_token").equals(r.header("Access-Token"))))
        {
            return error(401, "unauthorized");
        }
        else if (r.method.equals("PUT"))
        {
            for (String k : new String[] {"player_visible", "game_opt_out"})
            {
                if (body.has(k))
                {
                    player.put(k, body.getBoolean(k));
                }
            }
        }
        else if (r.method.equals("POST"))
        {
            count(game, player, r.param("trigger_name"));
        }
        rank(players);
        return json(new JSONObject().put("player", player));
    }

    /**
     * Counts one action: progress entries are {achievement_uid, trigger_name, total (the rule's
     * times), completed (actions so far)}; a rule reaching its times scores the achievement's points.
     */
    private static void count(JSONObject game, JSONObject player, String trigger) throws JSONException
    {
        JSONArray rules = game == null ? null : game.optJSONArray("rule_actions");
        for (int i = 0; rules != null && i < rules.length(); i++)
        {
            JSONObject rule = rules.getJSONObject(i);
            if (!rule.getString("trigger_name").equals(trigger))
            {
                continue;
            }
            JSONObject progress = null;
            JSONArray list = player.getJSONArray("progress");
            for (int p = 0; p < list.length(); p++)
            {
                if (list.getJSONObject(p).getString("achievement_uid").equals(rule.getString("achievement_uid"))
                        && list.getJSONObject(p).getString("trigger_name").equals(trigger))
                {
                    progress = list.getJSONObject(p);
                }
            }
            if (progress == null)
            {
                list.put(progress = new JSONObject().put("achievement_uid", rule.getString("achievement_uid"))
                        .put("trigger_name", trigger).put("total", rule.optInt("times", 1)).put("completed", 0));
            }
            if (progress.getInt("completed") >= progress.getInt("total"))
            {
                continue;
            }
            progress.put("completed", progress.getInt("completed") + 1);
            if (progress.getInt("completed") == progress.getInt("total") && complete(rules, list, rule.getString("achievement_uid")))
            {
                JSONArray achievements = game.optJSONArray("achievements");
                for (int a = 0; achievements != null && a < achievements.length(); a++)
                {
                    if (achievements.getJSONObject(a).getString("uid").equals(rule.getString("achievement_uid")))
                    {
                        player.put("score", player.getInt("score") + achievements.getJSONObject(a).optInt("points"));
                    }
                }
            }
        }
    }

    /** True when the player has done every rule of the achievement as often as it says. */
    private static boolean complete(JSONArray rules, JSONArray progress, String achievement) throws JSONException
    {
        int done = 0;
        int needed = 0;
        for (int i = 0; i < rules.length(); i++)
        {
            needed += rules.getJSONObject(i).getString("achievement_uid").equals(achievement) ? 1 : 0;
        }
        for (int p = 0; p < progress.length(); p++)
        {
            JSONObject entry = progress.getJSONObject(p);
            done += entry.getString("achievement_uid").equals(achievement) && entry.getInt("completed") >= entry.getInt("total") ? 1 : 0;
        }
        return done == needed;
    }

    /** Ranks the visible players who have not opted out by score. */
    private static void rank(Map<String, JSONObject> players) throws JSONException
    {
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject p : players.values())
        {
            if (p.getBoolean("player_visible") && !p.getBoolean("game_opt_out"))
            {
                ranked.add(p);
            }
            else
            {
                p.put("rank", JSONObject.NULL);
            }
        }
        ranked.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        for (int i = 0; i < ranked.size(); i++)
        {
            ranked.get(i).put("rank", i + 1);
        }
    }
}

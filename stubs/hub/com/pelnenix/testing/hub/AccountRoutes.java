package com.pelnenix.testing.hub;

import static com.pelnenix.testing.hub.HubServer.ACCOUNTS;
import static com.pelnenix.testing.hub.HubServer.AUTH;
import static com.pelnenix.testing.hub.HubServer.HUB;
import static com.pelnenix.testing.hub.HubServer.encode;
import static com.pelnenix.testing.hub.HubServer.error;
import static com.pelnenix.testing.hub.HubServer.escape;
import static com.pelnenix.testing.hub.HubServer.html;
import static com.pelnenix.testing.hub.HubServer.json;
import static com.pelnenix.testing.hub.HubServer.redirect;

import com.pelnenix.testing.hub.HubServer.Req;
import com.pelnenix.testing.hub.HubServer.Res;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

/**
 * Hub stand-in, accounts and sign-in service: the OAuth sign-in page, code and
 * token exchange, the user, the account and profile pages, the avatar, event profiles
 * (attendance) and hiding on the attendee list.
 */
final class AccountRoutes
{
    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "email", "company", "title"};

    private AccountRoutes()
    {
    }

    static void register(HubServer hub)
    {
        HubServer.Handler signIn = r -> signIn(hub, r);
        hub.on("*", ACCOUNTS, "oauth/event_site/authorize", signIn);
        hub.on("*", ACCOUNTS, "oauth/event_site/{event}/authorize", signIn);
        hub.on("*", AUTH, "login/e/{event}/login", signIn);
        hub.on("POST", ACCOUNTS, "oauth/access_token", r -> accessToken(hub, r));
        hub.on("GET", ACCOUNTS, "oauth/user.json", r -> json(r.requireUser()));
        hub.on("*", ACCOUNTS, "oauth/logout", r ->
        {
            hub.tokens.remove("access:" + r.token());
            return json(new JSONObject());
        });
        hub.on("*", ACCOUNTS, "user/edit", r -> profilePage(hub, r, null));
        hub.on("*", ACCOUNTS, "user/profile", r -> profilePage(hub, r, null));
        hub.on("*", ACCOUNTS, "registrations/{event}/profile", r -> profilePage(hub, r, r.var("event")));
        hub.on("POST", ACCOUNTS, "client/v3/user/avatar", r -> uploadAvatar(hub, r));
        hub.on("GET", ACCOUNTS, "client/v3/user/avatar/{file}", r ->
        {
            byte[] png = hub.files.get("avatar/" + r.var("file"));
            return png == null ? error(404, "not_found") : new Res(200, "image/png", png);
        });
        hub.on("POST", HUB, "client/v3/user/request_attendance", r ->
        {
            JSONObject user = r.requireUser();
            hub.entry(r.param("event_oid"));
            attend(hub, user, r.param("event_oid"));
            return json(new JSONObject().put("registered", true));
        });
        hub.on("GET", HUB, "client/v3/user/event_associations", r -> json(r.requireUser().getJSONArray("associated_event_oids")));
        hub.on("GET", HUB, "oauth/{event}/check.json", r ->
        {
            r.requireUser();
            return json(new JSONObject().put("valid", true));
        });
        hub.on("PUT", HUB, "client/v3/events/{event}/attendee_directory", r ->
        {
            JSONObject profile = HubServer.profile(r.requireUser(), r.var("event"));
            if (profile == null)
            {
                return error(403, "forbidden");
            }
            profile.put("hide_on_attendee_list", Boolean.parseBoolean(r.param("hidden")));
            profile.put("updated_at", HubServer.now());
            return json(new JSONObject());
        });
    }

    /**
     * The sign-in page (action=signup: the sign-up page); its form posts back here and is answered
     * with a redirect to redirect_uri carrying a code.
     */
    private static Res signIn(HubServer hub, Req r) throws JSONException
    {
        String redirect = r.param("redirect_uri") != null ? r.param("redirect_uri") : r.param("authorized_redirect");
        String name = r.param("email") != null ? r.param("email") : r.param("username");
        String password = r.param("password");
        String error = "";
        if (r.method.equals("POST"))
        {
            if (redirect == null)
            {
                return error(400, "redirect_uri missing");
            }
            // Any non-blank name with any non-empty password signs in here; no password is checked
            // against an account, unlike a real OAuth sign-in page.
            if (name != null && !name.trim().isEmpty() && password != null && !password.isEmpty())
            {
                String code = UUID.randomUUID().toString();
                String event = r.var("event") == null ? "" : r.var("event");
                hub.tokens.put("code:" + code, user(hub, name.trim()).getString("oid") + "|" + event);
                String state = r.param("state");
                return redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&auth_method=pelnenix"
                        + (event.isEmpty() ? "" : "&event_oid=" + encode(event)) + (state == null ? "" : "&state=" + encode(state)));
            }
            error = "<p style=\"color:#b00020\">Enter a user name and a password.</p>";
        }
        String title = "signup".equals(r.param("action")) ? "Sign up" : "Sign in";
        return html("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
                + "</title></head><body style=\"font-family:sans-serif\"><h1>" + title + "</h1>" + error
                + "<form method=\"post\"><input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + escape(r.param("state")) + "\">"
                + "<p><label>User name or email<br><input name=\"email\" value=\"" + escape(name) + "\"></label></p>"
                + "<p><label>Password<br><input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">" + title + "</button></p></form></body></html>");
    }

    /**
     * The user of a sign-in name, made on first sign-in (oid stable per name) with the event
     * profiles the data file's events give that name ("profiles": {name: {profile fields}}).
     */
    private static JSONObject user(HubServer hub, String name) throws JSONException
    {
        String oid = String.format("U%08X", name.toLowerCase(Locale.US).hashCode());
        JSONObject user = hub.users.get(oid);
        if (user == null)
        {
            String email = name.contains("@") ? name : name + "@example.com";
            user = new JSONObject().put("oid", oid).put("ident", email).put("email", email)
                    .put("first_name", name.contains("@") ? name.substring(0, name.indexOf('@')) : name).put("last_name", "")
                    .put("company", "").put("title", "").put("avatar_url", JSONObject.NULL)
                    .put("admin", hub.admins.toString().contains(JSONObject.quote(name)))
                    .put("associated_event_oids", new JSONArray()).put("event_profiles", new JSONArray());
            names(user);
            hub.users.put(oid, user);
            for (JSONObject entry : hub.events.values())
            {
                JSONObject preset = entry.optJSONObject("profiles") == null ? null : entry.getJSONObject("profiles").optJSONObject(name);
                if (preset != null)
                {
                    JSONObject profile = attend(hub, user, entry.getJSONObject("event").getString("oid"));
                    for (String k : preset.keySet())
                    {
                        profile.put(k, preset.get(k));
                    }
                }
            }
        }
        return user;
    }

    private static void names(JSONObject user) throws JSONException
    {
        user.put("display_name", (user.optString("first_name") + " " + user.optString("last_name")).trim());
        user.put("updated_at", HubServer.now());
    }

    /** Registers the user as an attendee of the event (an event profile) unless they are one. */
    static JSONObject attend(HubServer hub, JSONObject user, String eventOid) throws JSONException
    {
        JSONObject profile = HubServer.profile(user, eventOid);
        if (profile == null)
        {
            profile = new JSONObject().put("event_oid", eventOid).put("attendee_oid", "A" + user.getString("oid").substring(1))
                    .put("registered", true).put("organization_oid", JSONObject.NULL).put("lead_gatherer", false)
                    .put("lead_submit_url", hub.url(HUB, "client/v3/user/events/" + eventOid + "/leads"))
                    .put("hide_on_attendee_list", false).put("updated_at", HubServer.now());
            user.getJSONArray("event_profiles").put(profile);
            user.getJSONArray("associated_event_oids").put(eventOid);
        }
        return profile;
    }

    /** Trades a sign-in code or a refresh token for tokens; a code from an event's page gives that event_oid. */
    private static Res accessToken(HubServer hub, Req r) throws JSONException
    {
        boolean refresh = "refresh_token".equals(r.param("grant_type"));
        String grant = hub.tokens.remove(refresh ? "refresh:" + r.param("refresh_token") : "code:" + r.param("code"));
        if (grant == null)
        {
            return error(401, "invalid_grant");
        }
        String[] userAndEvent = (grant + "|").split("\\|", -1);
        String access = UUID.randomUUID().toString().replace("-", "");
        String renew = UUID.randomUUID().toString().replace("-", "");
        hub.tokens.put("access:" + access, userAndEvent[0]);
        hub.tokens.put("refresh:" + renew, grant);
        return json(new JSONObject().put("access_token", access).put("refresh_token", renew).put("token_type", "bearer")
                .put("expires_in", 7200).put("event_oid", userAndEvent[1].isEmpty() ? JSONObject.NULL : userAndEvent[1]));
    }

    /**
     * The account and profile web pages: a form of the user's fields (and, for an event, the
     * attendee-list setting; opening it registers the user for the event) that saves and then
     * goes to redirect_uri.
     */
    private static Res profilePage(HubServer hub, Req r, String eventOid) throws JSONException
    {
        JSONObject user = r.requireUser();
        JSONObject profile = eventOid == null || hub.entry(eventOid) == null ? null : attend(hub, user, eventOid);
        String redirect = r.param("redirect_uri");
        if (r.method.equals("POST"))
        {
            for (String k : PROFILE_FIELDS)
            {
                if (r.param(k) != null)
                {
                    user.put(k, r.param(k));
                }
            }
            names(user);
            if (profile != null)
            {
                profile.put("hide_on_attendee_list", "on".equals(r.param("hide_on_attendee_list")));
                profile.put("updated_at", HubServer.now());
            }
            return redirect != null && !redirect.isEmpty() ? redirect(redirect) : json(user);
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Profile</title></head><body style=\"font-family:sans-serif\"><h1>Profile</h1><form method=\"post\">"
                + "<input type=\"hidden\" name=\"access_token\" value=\"" + escape(r.token()) + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">");
        for (String k : PROFILE_FIELDS)
        {
            page.append("<p><label>").append(k.replace('_', ' ')).append("<br><input name=\"").append(k)
                    .append("\" value=\"").append(escape(user.optString(k))).append("\"></label></p>");
        }
        if (profile != null)
        {
            page.append("<p><label><input type=\"checkbox\" name=\"hide_on_attendee_list\"")
                    .append(profile.optBoolean("hide_on_attendee_list") ? " checked" : "").append("> Hide me on the attendee list</label></p>");
        }
        return html(page.append("<p><button type=\"submit\">Save</button></p></form></body></html>").toString());
    }

    /** Keeps the uploaded picture (the multipart file part) and points avatar_url at it. */
    private static Res uploadAvatar(HubServer hub, Req r) throws JSONException
    {
        JSONObject user = r.requireUser();
        byte[] png = HubServer.upload(r);
        if (png.length == 0)
        {
            return error(400, "no_image");
        }
        String file = user.getString("oid") + "-" + hub.newOid("") + ".png";
        hub.files.put("avatar/" + file, png);
        user.put("avatar_url", hub.url(ACCOUNTS, "client/v3/user/avatar/" + file));
        user.put("updated_at", HubServer.now());
        return json(new JSONObject().put("avatar_url", user.getString("avatar_url")));
    }
}

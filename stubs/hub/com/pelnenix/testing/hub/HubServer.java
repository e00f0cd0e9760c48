package com.pelnenix.testing.hub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's event backend, which cannot be had here: the hub, accounts and
 * authentication service, event center, online event guide, chat, attendee directory and live Q&A
 * hosts of CompassUriBuilder, plus the game service. Each host is served as
 * http://127.0.0.1:&lt;port&gt;/&lt;host&gt;/&lt;path&gt;. Events come from a JSON data file; users,
 * tokens and everything the app posts are kept in memory; the route classes serve the hosts.
 */
public final class HubServer
{
    static final String HUB = "hub.eventguide.example";
    static final String ACCOUNTS = "accounts.eventguide.example";
    static final String CENTER = "center.eventguide.example";
    static final String GUIDE = "guide.eventguide.example";
    static final String CHAT = "chat.eventguide.example";
    static final String DIRECTORY = "directory.eventguide.example";
    static final String AUTH = "auth.eventguide.example";
    static final String LIVE_QA = "liveqa.eventguide.example";

    final String base;
    final Date started = new Date();
    /** Event oid to its data-file entry ({"event", "tables", hub-only keys}). */
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** User oid to user object (as the hub's user endpoint answers it). */
    final Map<String, JSONObject> users = new HashMap<>();
    /** "access:"/"refresh:" tokens to user oids; sign-in "code:"s to "&lt;user oid&gt;|&lt;event oid or empty&gt;". */
    final Map<String, String> tokens = new HashMap<>();
    /** Sign-in names of app-level admins (data file "admins"): they see preview events. */
    final JSONArray admins;
    /** Posted rows by scope (e.g. "u:&lt;user&gt;:&lt;event&gt;:bookmarks"), each by oid in post order. */
    final Map<String, Map<String, JSONObject>> rows = new HashMap<>();
    /** Uploaded bytes (avatars, photos) by path under the base URL. */
    final Map<String, byte[]> files = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private long serial;

    private HubServer(String base, File dataFile) throws IOException, JSONException
    {
        this.base = base;
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(text.replace("${base}", base));
        JSONArray list = data.getJSONArray("events");
        admins = data.optJSONArray("admins") != null ? data.getJSONArray("admins") : new JSONArray();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject entry = list.getJSONObject(i);
            events.put(entry.getJSONObject("event").getString("oid"), entry);
        }
        AccountRoutes.register(this);
        EventRoutes.register(this);
        SocialRoutes.register(this);
        ServiceRoutes.register(this);
        UserRoutes.register(this);
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0 = any free port) and returns its base URL. Its
     * threads are daemons (the server is started from one), so it ends with the JVM.
     */
    public static String start(int port, File dataFile) throws IOException, JSONException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HubServer hub = new HubServer("http://127.0.0.1:" + server.getAddress().getPort(), dataFile);
        server.createContext("/", hub::handle);
        server.setExecutor(Executors.newSingleThreadExecutor(r ->
        {
            Thread t = new Thread(r, "hub");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try
        {
            starter.join();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return hub.base;
    }

    /** Arguments: data file [port]. Prints the base URL and serves until killed. */
    public static void main(String[] args) throws Exception
    {
        System.out.println(start(args.length > 1 ? Integer.parseInt(args[1]) : 0, new File(args[0])));
        Thread.currentThread().join();
    }

    /* ---------------- routing ---------------- */

    interface Handler
    {
        Res handle(Req r) throws Exception;
    }

    private static final class Route
    {
        final String method;
        final String host;
        final String[] parts;
        final Handler handler;

        Route(String method, String host, String pattern, Handler handler)
        {
            this.method = method;
            this.host = host;
            this.parts = pattern.isEmpty() ? new String[0] : pattern.split("/");
            this.handler = handler;
        }

        /** "{x}" takes one segment, a final "*" the rest (possibly none). */
        boolean matches(Req r)
        {
            if (!(method.equals("*") || method.equals(r.method)) || !(host.equals("*") || host.equals(r.host)))
            {
                return false;
            }
            r.vars.clear();
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].equals("*"))
                {
                    r.vars.put("*", String.join("/", r.segments.subList(i, r.segments.size())));
                    return true;
                }
                if (i >= r.segments.size())
                {
                    return false;
                }
                if (parts[i].startsWith("{"))
                {
                    r.vars.put(parts[i].substring(1, parts[i].length() - 1), r.segments.get(i));
                }
                else if (!parts[i].equals(r.segments.get(i)))
                {
                    return false;
                }
            }
            return parts.length == r.segments.size();
        }
    }

    /** Adds a route; method "*" or host "*" match any. */
    void on(String method, String host, String pattern, Handler handler)
    {
        routes.add(new Route(method, host, pattern, handler));
    }

    private synchronized void handle(HttpExchange x) throws IOException
    {
        Res res;
        try
        {
            Req r = new Req(this, x);
            res = null;
            for (Route route : routes)
            {
                if (route.matches(r))
                {
                    res = route.handler.handle(r);
                    break;
                }
            }
            if (res == null)
            {
                res = error(404, "not_found");
            }
        }
        catch (Fail f)
        {
            res = f.res;
        }
        catch (Exception e)
        {
            res = error(e instanceof JSONException ? 400 : 500, String.valueOf(e.getMessage()));
        }
        res.headers.forEach((k, v) -> x.getResponseHeaders().set(k, v));
        if (res.type != null)
        {
            x.getResponseHeaders().set("Content-Type", res.type);
        }
        boolean noBody = res.status == 304 || res.status == 204 || x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(res.status, noBody ? -1 : res.body.length);
        if (!noBody)
        {
            try (OutputStream out = x.getResponseBody())
            {
                out.write(res.body);
            }
        }
        x.close();
    }

    /** One request: host and path segments after it, query, headers and body. */
    static final class Req
    {
        final HubServer hub;
        final String method;
        final String host;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> query;
        final Map<String, String> vars = new HashMap<>();
        final Headers headers;
        final byte[] body;
        private JSONObject json;

        Req(HubServer hub, HttpExchange x) throws IOException
        {
            this.hub = hub;
            method = x.getRequestMethod().equals("HEAD") ? "GET" : x.getRequestMethod();
            headers = x.getRequestHeaders();
            for (String s : x.getRequestURI().getRawPath().split("/"))
            {
                if (!s.isEmpty())
                {
                    segments.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
                }
            }
            host = segments.isEmpty() ? "" : segments.remove(0);
            query = form(x.getRequestURI().getRawQuery());
            try (InputStream in = x.getRequestBody())
            {
                body = in.readAllBytes();
            }
        }

        String var(String name)
        {
            return vars.get(name);
        }

        String header(String name)
        {
            return headers.getFirst(name);
        }

        /** The body as an object: JSON, form fields, or multipart text fields; {} when empty. */
        JSONObject json() throws JSONException
        {
            if (json == null)
            {
                String type = String.valueOf(header("Content-Type"));
                String text = new String(body, StandardCharsets.UTF_8).trim();
                if (type.startsWith("multipart/"))
                {
                    json = new JSONObject();
                    for (Part p : Multipart.parts(this))
                    {
                        if (p.filename == null)
                        {
                            json.put(p.name, new String(p.data, StandardCharsets.UTF_8));
                        }
                    }
                }
                else if (text.startsWith("{"))
                {
                    json = new JSONObject(text);
                }
                else if (text.startsWith("["))
                {
                    json = new JSONObject().put("items", new JSONArray(text));
                }
                else
                {
                    json = new JSONObject(form(text));
                }
            }
            return json;
        }

        /** A parameter from the query, else from the body. */
        String param(String name) throws JSONException
        {
            String v = query.get(name);
            if (v == null && json().has(name) && !json().isNull(name))
            {
                v = json().get(name).toString();
            }
            return v;
        }

        String token() throws JSONException
        {
            String t = param("access_token");
            String auth = header("Authorization");
            if (t == null && auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7))
            {
                t = auth.substring(7).trim();
            }
            return t != null ? t : header("Access-Token");
        }

        /** The signed-in user, or null. */
        JSONObject user() throws JSONException
        {
            String oid = hub.tokens.get("access:" + token());
            return oid == null ? null : hub.users.get(oid);
        }

        JSONObject requireUser() throws JSONException
        {
            JSONObject u = user();
            if (u == null)
            {
                throw new Fail(error(401, "unauthorized"));
            }
            return u;
        }
    }

    /** A response. */
    static final class Res
    {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Res(int status, String type, byte[] body)
        {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value)
        {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown to answer at once with its response. */
    static final class Fail extends RuntimeException
    {
        final Res res;

        Fail(Res res)
        {
            super(null, null, false, false);
            this.res = res;
        }
    }

    static Res json(int status, Object o)
    {
        return new Res(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Res json(Object o)
    {
        return json(200, o);
    }

    static Res html(String page)
    {
        return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Res redirect(String location)
    {
        return new Res(302, null, new byte[0]).header("Location", location);
    }

    static Res error(int status, String message)
    {
        return json(status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /* ---------------- shared helpers ---------------- */

    static Map<String, String> form(String raw)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty())
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s)
    {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String escape(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Absolute URL of a path on one of the served hosts. */
    String url(String host, String path)
    {
        return base + "/" + host + "/" + path;
    }

    synchronized String newOid(String prefix)
    {
        return prefix + Long.toHexString(System.currentTimeMillis()) + (++serial);
    }

    private static SimpleDateFormat utc(String pattern)
    {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A REST date (sync dates, URLs). */
    static String format(Date d)
    {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d);
    }

    /** Now as stored in rows (the database's UTC text). */
    static String now()
    {
        return utc("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    static String httpDate(Date d)
    {
        return utc("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(d);
    }

    /** Reads "yyyy-MM-ddTHH:mm:ss..." or "yyyy-MM-dd HH:mm:ss..." as UTC; null when unreadable. */
    static Date parseDate(String s)
    {
        try
        {
            return s == null || s.length() < 19 ? null : utc("yyyy-MM-dd HH:mm:ss").parse(s.substring(0, 19).replace('T', ' '));
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /** The data-file entry of an event, or a 404. */
    JSONObject entry(String eventOid) throws JSONException
    {
        JSONObject e = events.get(eventOid);
        if (e == null)
        {
            throw new Fail(error(404, "unknown_event"));
        }
        return e;
    }

    /** The rows kept under a scope, created empty on first use. */
    Map<String, JSONObject> scope(String key)
    {
        return rows.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** Stores a posted row under a scope: gives it an oid if it has none, stamps it and merges it over the earlier one. */
    JSONObject store(String scope, JSONObject row) throws JSONException
    {
        row.remove("access_token");
        String oid = row.optString("oid", "");
        if (oid.isEmpty())
        {
            oid = newOid("R");
            row.put("oid", oid);
        }
        JSONObject old = scope(scope).get(oid);
        if (old != null)
        {
            for (String k : row.keySet())
            {
                old.put(k, row.get(k));
            }
            row = old;
        }
        else
        {
            row.put("created_at", now());
        }
        row.put("updated_at", now());
        scope(scope).put(oid, row);
        return row;
    }

    static JSONArray array(Iterable<JSONObject> list)
    {
        JSONArray a = new JSONArray();
        list.forEach(a::put);
        return a;
    }

    /** The event profile of a user for an event, or null. */
    static JSONObject profile(JSONObject user, String eventOid) throws JSONException
    {
        JSONArray profiles = user.getJSONArray("event_profiles");
        for (int i = 0; i < profiles.length(); i++)
        {
            if (eventOid.equals(profiles.getJSONObject(i).optString("event_oid")))
            {
                return profiles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The request body's bytes, or those of its first file part when multipart. */
    static byte[] upload(Req r)
    {
        for (Part p : Multipart.parts(r))
        {
            if (p.filename != null)
            {
                return p.data;
            }
        }
        return r.body;
    }

    /** One part of a multipart/form-data body. */
    static final class Part
    {
        String name;
        String filename;
        byte[] data;
    }

    /** Splits a multipart/form-data body (ISO-8859-1 keeps bytes one to one). */
    static final class Multipart
    {
        static List<Part> parts(Req r)
        {
            List<Part> parts = new ArrayList<>();
            String type = String.valueOf(r.header("Content-Type"));
            int b = type.indexOf("boundary=");
            if (!type.startsWith("multipart/") || b < 0)
            {
                return parts;
            }
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            String text = new String(r.body, StandardCharsets.ISO_8859_1);
            for (String chunk : text.split(java.util.regex.Pattern.quote(boundary)))
            {
                int split = chunk.indexOf("\r\n\r\n");
                if (split < 0)
                {
                    continue;
                }
                String head = chunk.substring(0, split);
                String data = chunk.substring(split + 4);
                if (data.endsWith("\r\n"))
                {
                    data = data.substring(0, data.length() - 2);
                }
                Part p = new Part();
                p.name = attribute(head, "name");
                p.filename = attribute(head, "filename");
                p.data = data.getBytes(StandardCharsets.ISO_8859_1);
                parts.add(p);
            }
            return parts;
        }

        private static String attribute(String head, String name)
        {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }

    /** Writes a small PNG of one colour (from the name) for image URLs. */
    static Res png(String name, int w, int h) throws IOException
    {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return new Res(200, "image/png", out.toByteArray());
    }
}

package com.pelnenix.util.testing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Integration-test switch: when the system property bearing.hub.url is set, requests for the app's
 * base hosts (and the game host PlayerJSON builds) are sent to the hub stand-in at that URL as
 * {@code <url>/<host>/<path>}.
 */
public final class CalabashHelper
{
    private static final String HUB_URL = System.getProperty("bearing.hub.url");

    public static final boolean TESTING_INTEGRATION = HUB_URL != null && !HUB_URL.isEmpty();

    private static final Set<String> PROXIED_HOSTS = new HashSet<>(Arrays.asList(
            "hub.eventguide.example",
            "accounts.eventguide.example",
            "center.eventguide.example",
            "guide.eventguide.example",
            "chat.eventguide.example",
            "directory.eventguide.example",
            "auth.eventguide.example",
            "liveqa.eventguide.example",
            "game.pelnenix.com"));

    private CalabashHelper()
    {
    }

    public static boolean isProxied(String authority)
    {
        return authority != null && PROXIED_HOSTS.contains(authority);
    }

    /**
     * Returns the stand-in URL for the given host and path, or null when not testing.
     */
    public static String mapUrl(String scheme, String authority, String path)
    {
        if (!TESTING_INTEGRATION)
        {
            return null;
        }
        String base = HUB_URL.endsWith("/") ? HUB_URL.substring(0, HUB_URL.length() - 1) : HUB_URL;
        String p = (path == null) ? "" : path;
        while (p.startsWith("/"))
        {
            p = p.substring(1);
        }
        return base + "/" + authority + "/" + p;
    }
}

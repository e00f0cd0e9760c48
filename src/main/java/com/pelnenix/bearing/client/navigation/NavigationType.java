package com.pelnenix.bearing.client.navigation;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The kinds of url the guide can open: nx links (the app's own screens, written with "nx" or the
 * app's url scheme), web pages, e-mail and phone links. Anything else is INVALID.
 */
public enum NavigationType
{
    NX,
    WEB,
    EMAIL,
    PHONE,
    INVALID;

    public static NavigationType typeForUrl(String urlString)
    {
        if (TextUtils.isEmpty(urlString))
        {
            return INVALID;
        }
        Uri uri = Uri.parse(urlString.trim());
        String scheme = uri.getScheme();
        if (scheme == null)
        {
            return INVALID;
        }
        if (scheme.equalsIgnoreCase("nx") || scheme.equalsIgnoreCase(ApplicationDelegate.getContext().getString(R.string.cc_url_scheme)))
        {
            return TextUtils.isEmpty(uri.getHost()) ? INVALID : NX;
        }
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
        {
            return WEB;
        }
        if (scheme.equalsIgnoreCase("mailto"))
        {
            return EMAIL;
        }
        if (scheme.equalsIgnoreCase("tel"))
        {
            return PHONE;
        }
        return INVALID;
    }

    /**
     * True for nx://click links (a tracked click, e.g. nx://click/&lt;shortName&gt;).
     */
    public static boolean isClickUrl(String urlString)
    {
        return isSameAuthorityUrl(urlString, "nx://click");
    }

    /**
     * True when both urls are nx links to the same host, e.g. "nx://mySchedule?tab=1" and
     * "nx://mySchedule".
     */
    public static boolean isSameAuthorityUrl(String urlString, String otherUrlString)
    {
        if (typeForUrl(urlString) != NX || typeForUrl(otherUrlString) != NX)
        {
            return false;
        }
        return Uri.parse(urlString.trim()).getHost().equalsIgnoreCase(Uri.parse(otherUrlString.trim()).getHost());
    }
}

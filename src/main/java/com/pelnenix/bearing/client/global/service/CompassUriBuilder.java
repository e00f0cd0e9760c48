/*
 * Turns symbolic endpoint types into Android Uri builders for the client's server calls. A static
 * map from UrlType to full URL strings is filled from string resources when the class loads
 * (event-independent entries). It is extended with event-scoped entries whenever
 * refreshEventSpecificUrlMapping runs. Each instance copies one mapped URL (or a caller-supplied
 * base) into its own Uri.Builder at construction and then grows it through chained append calls
 * before build or toString. Instances read the shared map only when constructed, so the event
 * refresh must run before building any event-scoped URL.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CalabashHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * A convenience class for building CompassUrls
 *
 * CompassUrls are resolved from a UrlType to the server api URL, and can be extended with
 * path segments and query parameters.
 */
public final class CompassUriBuilder {

    // This HashMap contains all the urls the app may need.
    private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();

    /**
     * Base hosts read from string resources when the class loads. They are passed to buildUrl as
     * the authority, or for NX_URL as the scheme. Because they are static finals initialised in
     * textual order, they are already set when the static block below runs.
     */
    public static final String HUB_URL = 
            ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
    public static final String ACCOUNTS_URL = 
            ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
    public static final String EVENT_CENTER_URL = 
            ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
    public static final String EVENT_GUIDE_URL = 
            ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
    public static final String NX_URL = 
            ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);
    public static final String CHAT_URL = ApplicationDelegate.getContext().getString(R.string.cc_chat);
	public static final String ATTENDEE_DIRECTORY_URL =
			ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);
	public static final String AUTHENTICATION_SERVICE_URL =
			ApplicationDelegate.getContext().getString(R.string.cc_authentication_service);
    public static final String LIVE_QA_URL =
            ApplicationDelegate.getContext().getString(R.string.cc_live_qa_basesync);

    public static final String TAG = CompassUriBuilder.class.getSimpleName();

    /**
     * Per-instance builder that every append method mutates. Without a usable base it stays an
     * empty Uri.Builder, so isInitialized should be checked before relying on the result.
     */
    Uri.Builder builder = new Uri.Builder();

    /**
     * Event captured by the last refreshEventSpecificUrlMapping call. It is null after a refresh
     * with no selected event.
     */
    public static Event theEvent = null;

    /**
     * True only when a constructor found a non-empty base URL or a mapped UrlType. The no-argument
     * constructor leaves it false.
     */
    private boolean initialized;

    static {
        // Fills the shared map with the event-independent URLs. It must stay below the URL
        // constants, because the getters it uses would otherwise still return null during class
        // initialisation.
        refreshUrlMapping();
    }

    /**
     * Keys of the shared map. Only types put by getHubSpecificUrls or generateEventSpecficUrls
     * resolve; any other value leaves the instance uninitialised and logs an error.
     */
    public enum UrlType {
        NX_SCHEME,
        NX_AUTHENTICATE_CALLBACK,
        NX_WEBVIEWDONE_CALLBACK,
        V3_CLIENT,
        V3_BASE_URL,
        V3_EVENT_FETCH_SCOPED_URL,
        V3_EVENT_FETCH_URL,
        V3_ASSOCIATED_EVENT_URL,
        V3_OAUTH_AUTHENTICATE_URL,
        V3_OAUTH_LOGOUT_URL,
        V3_OAUTH_TOKEN_FETCH_URL,
        V3_OAUTH_USER_FETCH_URL,
        V3_EVENT_REQUEST_ATTENDANCE,
        V3_OAUTH_AUTHENTICATE_EVENT_URL,
        V3_COMPASS_USER_ACCOUNT_URL,
        V3_COMPASS_USER_PROFILE_URL,
		V3_REG_CODE_USER_PROFILE_URL,
        V3_USER_AVATAR_URL,
		V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
        V3_CONTACT_SHARING_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
        V3_CONTACT_SHARING_LIST_SHARED_URL,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_CONTACT_SHARING_UNSHARE_CONTACT_URL,
        V3_MY_SCHEDULE_LIST_ITEMS_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
        V3_SYNC_AGGREGATE,
        V3_SYNC_NEW_UPDATED,
        V3_SYNC_DELETED,
        V3_SYNC_USER_AGGREGATE,
        V3_USER_DOWNLOADS,
        V3_CHECK_EVENT_ACCESS,
        V3_BOOKMARK_URL,
        V3_RATING_URL,
        V3_DOCUMENT_VIEWER_URL,
        V3_NOTES_URL,
        V3_CHECKIN_URL,
        V3_SHARES_URL,
		V3_ATTENDEE_DIRECTORY_URL,
        V3_EVENT_THEME,
        V3_EVENT_SURVEYS,
        V3_PUSH_NOTIFICATIONS,
        V3_ACTIVITIY_FETCH_EXTRAS,
        V3_ONLINE_EVENT_GUIDE,
        V3_PHOTO_UPLOAD_URL,
        V3_GALLERY_URL,
        V3_CHECK_CREDENTIALS,
        V3_SOCIAL_ONE_TAP,
        V3_SOCIAL_FEED,
        V3_MESSAGING_CHANNELS,
        V3_MESSAGING_SUBSCRIPTIONS,
        V3_MESSAGING_BLOCK,
        V3_LIVE_QA_STATE,
        V3_LIVE_QA_MODERATOR_WEBVIEW
    }

    /**
     * Starts from an empty Uri.Builder with initialized false. A caller typically fills it later
     * through encodedPath and the append methods.
     */
    public CompassUriBuilder () {}

    /**
     * Parses baseUrl and continues from its scheme, authority, path and query. A null or empty
     * baseUrl keeps the empty builder and marks the instance uninitialised.
     */
    public CompassUriBuilder(String baseUrl) {
        if (!StringUtility.isNullOrEmpty(baseUrl)) {
            builder = Uri.parse(baseUrl).buildUpon();
            initialized = true;
        }
        else {
            initialized = false;
        }
    }

    /**
     * Resolves the type against the shared map at this moment. Later map refreshes do not change a
     * builder that has already been created.
     */
    public CompassUriBuilder(UrlType urlType) {
        init(urlType);
    }


    /**
     * Re-parses the stored string so later appendPath calls extend the stored path. On a miss it
     * only logs and clears the flag, and the builder field keeps its empty default.
     */
    private void init(UrlType urlType) {
        if (urlMapper.containsKey(urlType)) {
            Uri baseUri = Uri.parse(urlMapper.get(urlType));
            builder = baseUri.buildUpon();
            initialized = true;
        }
        else {
            CCLogger.error(
                    TAG, "CompassUriBuilder",
                    String.format("could not resolve URL from type. type = %s", urlType));
            initialized = false;
        }
    }


    public boolean isInitialized() {
        return initialized;
    }


    /**
     * Appends one segment made of the formatted date plus ".js" to the mapped URL.
     */
    public CompassUriBuilder(UrlType urlType, Date utcEffectiveDate){
        this(urlType);
        appendRestUrlDate(utcEffectiveDate);
    }

    /**
     * Only V3_CHECK_EVENT_ACCESS adds segments. For example, the mapped client/v3/events becomes
     * client/v3/events/<eTag>/check_access. For any other type the eTag argument is ignored.
     */
    public CompassUriBuilder(UrlType urlType, String eTag) {
        this(urlType);
        if (urlType == UrlType.V3_CHECK_EVENT_ACCESS) {
            builder.appendPath(eTag);
            builder.appendPath("check_access");
        }
    }

    /**
     * Builds sync URLs from the event-scoped base e/<eventOid>. For example, V3_SYNC_DELETED with
     * table "sessions" yields e/<eventOid>/sessions/deleted/<formatted date>.js. The containsKey
     * check repeats init's lookup, so nothing is appended when the type is unmapped.
     */
    public CompassUriBuilder(UrlType urlType, String tableName, Date utcEffectiveDate) {
        this(urlType);
        if (urlMapper.containsKey(urlType)) {
            builder.appendPath(tableName);
            String suffix = null;
            // The two sync types differ only in this segment: "new_and_updated" or "deleted".
            switch (urlType) {
                case V3_SYNC_NEW_UPDATED:
                    suffix = "new_and_updated";
                    break;

                case V3_SYNC_DELETED:
                    suffix = "deleted";
                    break;

                default:
                    suffix = null;
                    break;
            }

            builder.appendPath(suffix);
            builder.appendPath(DateUtility.formatDatetimeForRESTURL(utcEffectiveDate) + ".js");
        }
    }

    /**
     * Application identifier from resources, inserted into the app-scoped event list and download
     * paths.
     */
    public static String getAppOid() {
        return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
    }

    /**
     * Adds or overwrites the event-independent entries without removing anything. Event-scoped
     * entries already in the map survive the call.
     */
    public static void refreshUrlMapping() {
        HashMap<UrlType, String> hubUrls = getHubSpecificUrls();
        urlMapper.putAll(hubUrls);
    }

    /**
     * Returns a fresh map of event-independent URLs built through buildUrl. The paths are relative
     * or absolute, but Uri.Builder makes a path absolute whenever an authority is present, so a
     * leading slash does not change the result.
     */
    private static HashMap<UrlType, String> getHubSpecificUrls() {

        HashMap<UrlType, String> urlMap = new HashMap<UrlType, String>();

        // The two callback URLs use the NX_URL resource as the scheme and a fixed name as the
        // authority, with an empty path.
        urlMap.put(UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(
                CompassUriBuilder.getNxAppOidBaseUrl(),
                ApplicationDelegate.getContext().getString(R.string.cc_authentication_host), ""));
        urlMap.put(UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(
                CompassUriBuilder.getNxAppOidBaseUrl(), "nxwebviewdone", ""));

        urlMap.put(UrlType.V3_BASE_URL, buildUrl(
                "https", CompassUriBuilder.getHubBaseUrl(), ""));
        urlMap.put(UrlType.V3_CLIENT, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(), "client/v3/"));
        urlMap.put(UrlType.V3_EVENT_FETCH_URL, buildUrl(
                "https", CompassUriBuilder.getHubBaseUrl(),
                "client/v3/events"));
        urlMap.put(UrlType.V3_EVENT_FETCH_SCOPED_URL, buildUrl(
                "https", CompassUriBuilder.getHubBaseUrl(), String.format(
                        "client/v3/apps/%s/events", getAppOid())));
        urlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/event_site/authorize"));
        urlMap.put(UrlType.V3_EVENT_REQUEST_ATTENDANCE, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/user/request_attendance"));
        urlMap.put(UrlType.V3_OAUTH_LOGOUT_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/logout"));
        urlMap.put(UrlType.V3_OAUTH_TOKEN_FETCH_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/access_token"));
        urlMap.put(UrlType.V3_OAUTH_USER_FETCH_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "oauth/user.json"));
        urlMap.put(UrlType.V3_COMPASS_USER_ACCOUNT_URL,buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "user/edit"));
        urlMap.put(UrlType.V3_COMPASS_USER_PROFILE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "user/profile"));
        urlMap.put(UrlType.V3_USER_AVATAR_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), "client/v3/user/avatar"));
        urlMap.put(UrlType.V3_USER_DOWNLOADS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/user/apps/%s/event_downloads", getAppOid())));
        urlMap.put(UrlType.V3_CHECK_EVENT_ACCESS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/events")));
        urlMap.put(UrlType.V3_ASSOCIATED_EVENT_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), "client/v3/user/event_associations"));
        urlMap.put(UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), "notifications"));

        return urlMap;
    }

    protected static String buildUrl(String scheme, String authority, String path) {
        Uri.Builder builder = null;

        // During integration test runs a proxied host can be redirected to a mapped URL. When the
        // mapper returns null, the normal construction below is used.
        if (CalabashHelper.TESTING_INTEGRATION && CalabashHelper.isProxied(authority)) {
            String mockUrl = CalabashHelper.mapUrl(scheme, authority, path);
            if (mockUrl != null) {
                builder = Uri.parse(mockUrl).buildUpon();
            }
        }

        // The fallback applies both outside tests and when no mock mapping exists, so every call
        // returns some URL string.
        if (builder == null) {
            builder = new Uri.Builder();
            builder.scheme(scheme).encodedAuthority(authority).path(path);
        }

        return builder.build().toString();
    }

    /**
     * Key set of the last generated event map, remembered so clearEventSpecificUrls knows which
     * entries to remove.
     */
    private static Set<UrlType> eventSpecificUrls;

    /**
     * Reads the currently selected event. With none, the event entries are removed. Otherwise
     * every event entry is replaced with one built from the new oid; the key set is the same on
     * each call, so no entry from the previous event survives.
     */
    public static void refreshEventSpecificUrlMapping() {
        theEvent = Event.getSelectedEvent();

        if (theEvent == null) {
            clearEventSpecificUrls();
        }
        else {
            String eventOid = theEvent.getOid();
            HashMap<UrlType, String> urlMap = generateEventSpecficUrls(eventOid);
            urlMapper.putAll(urlMap);
        }
    }

    private static HashMap<UrlType, String> generateEventSpecficUrls(String eventOid) {

        HashMap<UrlType, String> urlMap = new HashMap<UrlType, String>();

        // This entry's path ends in a slash. Android's appendPath joins a segment directly after
        // an existing trailing slash, so later appends do not produce a double slash.
        urlMap.put(UrlType.V3_CONTACT_SHARING_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(), String.format("/%s/contacts/", eventOid)));

        urlMap.put(UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl(
                "https",
                CompassUriBuilder.getAccountAuthBaseUrl(),
                String.format("oauth/event_site/%s/authorize", eventOid)));

        urlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/list_received", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/list_shared", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/accept", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/ignore", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/share_contact", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CONTACT_SHARING_UNSHARE_CONTACT_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/contacts/unshare_contact", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/schedule_items", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_NOTES_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/notes", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_CHECKIN_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/checkins", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_SHARES_URL, buildUrl(
                "https",
                CompassUriBuilder.getHubBaseUrl(),
                String.format("%s/%s/shares", "client/v3/user/events", eventOid)));
		urlMap.put(UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", CompassUriBuilder.getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", eventOid)));
        urlMap.put(UrlType.V3_EVENT_THEME, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", eventOid)));
        urlMap.put(UrlType.V3_EVENT_SURVEYS, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", eventOid)));
        urlMap.put(UrlType.V3_BOOKMARK_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/bookmarks", "client/v3/user/events", eventOid)));
        urlMap.put(UrlType.V3_RATING_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("%s/%s/ratings", "client/v3/user/events", eventOid)));

        urlMap.put(UrlType.V3_SYNC_AGGREGATE, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s/synchronization/aggregate/", eventOid)));
        urlMap.put(UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/event/%s/aggregate",eventOid)));
        urlMap.put(UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s/documents/named", eventOid)));
        urlMap.put(UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s", eventOid)));
        urlMap.put(UrlType.V3_SYNC_DELETED, buildUrl("https", CompassUriBuilder.getEventCenterBaseUrl(), String.format("e/%s", eventOid)));

        urlMap.put(UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/events/%s/activities.json", eventOid)));

        // The event guide URL uses the selected event's short name rather than its oid. With no
        // selected event the path is just "/".
        Event activeEvent = Event.getSelectedEvent();
        String eventShortName = (activeEvent != null) ? activeEvent.getShortName() : "";
        urlMap.put(UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName)));
        urlMap.put(UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/events/%s/photos", eventOid)));
        urlMap.put(UrlType.V3_GALLERY_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/", eventOid)));
        urlMap.put(UrlType.V3_CHECK_CREDENTIALS, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("oauth/%s/check.json", eventOid)));
		urlMap.put(UrlType.V3_REG_CODE_USER_PROFILE_URL, buildUrl("https", CompassUriBuilder.getAccountAuthBaseUrl(), String.format("registrations/%s/profile", eventOid)));
		urlMap.put(UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", CompassUriBuilder.getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", eventOid)));
        urlMap.put(UrlType.V3_SOCIAL_ONE_TAP, buildUrl(
                "https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", eventOid)));
        urlMap.put(UrlType.V3_SOCIAL_FEED, buildUrl(
                "https", CompassUriBuilder.getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", eventOid)));
        urlMap.put(UrlType.V3_MESSAGING_CHANNELS, buildUrl(
                "https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/channels", eventOid)));
        urlMap.put(UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl(
                "https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/subscriptions", eventOid)));
        urlMap.put(UrlType.V3_MESSAGING_BLOCK, buildUrl(
                "https", CompassUriBuilder.getChatBaseUrl(), String.format("/api/e/%s/chat/block", eventOid)));
        urlMap.put(UrlType.V3_LIVE_QA_STATE, buildUrl(
                "https", CompassUriBuilder.getAuthenticationServiceUrl(), String.format("questions/events/%s/periods", eventOid)));
        urlMap.put(UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl(
                "https", CompassUriBuilder.getLiveQaUrl(), String.format("%s/questions", eventOid)));

        // Records the keySet view of the map being returned. The caller's putAll copies the
        // entries into the shared map, and this view is what the clear step iterates later.
        eventSpecificUrls = urlMap.keySet();

        return urlMap;
    }

    /**
     * Removes exactly the types recorded at the last generation, then empties the set. Clearing a
     * keySet view also empties the per-call map it came from, which is no longer needed. A second
     * call, or a call before any generation, removes nothing.
     */
    static void clearEventSpecificUrls() {
        if (eventSpecificUrls != null) {
            for (UrlType urlType : eventSpecificUrls) {
                urlMapper.remove(urlType);
            }

            //Clear out the set for the next event launch.
            eventSpecificUrls.clear();
        }
    }

    /**
     * These getters return the load-time resource constants and do not re-read resources.
     */
    public static String getEventCenterBaseUrl() {
        return EVENT_CENTER_URL;
    }

    public static String getNxAppOidBaseUrl() {
        return NX_URL;
    }

    public static String getHubBaseUrl() {
        return HUB_URL;
    }

    public static String getAccountAuthBaseUrl() {
        return ACCOUNTS_URL;
    }

    public static String getOnlineEventGuideBaseUrl() {
        return EVENT_GUIDE_URL;
    }

    public static String getChatBaseUrl() {
        return CHAT_URL;
    }

	public static String getAttendeeDirectoryBaseUrl() {
		return ATTENDEE_DIRECTORY_URL;
	}

    public static String getAuthenticationServiceUrl() {
        return AUTHENTICATION_SERVICE_URL;
    }

    public static String getLiveQaUrl() {
        return LIVE_QA_URL;
    }

    /**
     * Appends the segment as already encoded, so a "/" or "%" inside it is kept literally and can
     * add several path levels.
     */
    public CompassUriBuilder appendEncodedPath(String newSegment) {
        builder.appendEncodedPath(newSegment);

        return this;
    }

    /**
     * Percent-encodes the segment, so a "/" inside it becomes %2F and stays within one path level.
     */
    public CompassUriBuilder appendPath(String newSegment) {
        builder.appendPath(newSegment);
        return this;
    }

    /**
     * Uri.Builder encodes both key and value and keeps repeated keys. It returns this so calls can
     * be chained.
     */
    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);

        return this;
    }

    /**
     * Adds access_token only while authenticated. Otherwise the URL is returned unchanged, without
     * a token parameter.
     */
    public CompassUriBuilder appendAccessToken() {
    	return (AuthenticationHelper.isAuthenticated()) ? 
    			appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken()) : this;
    }
    
    /**
     * Shared by the date constructor. The ".js" suffix is part of the same segment as the
     * formatted date.
     */
    private CompassUriBuilder appendRestUrlDate(Date date) {
        builder.appendPath(DateUtility.formatDatetimeForRESTURL(date) + ".js");
        return this;
    }

    /**
     * Each call builds a new Uri from the current builder state, so later appends do not affect
     * Uri objects already returned.
     */
    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString(){
        return builder.build().toString();
    }

    /**
     * Replaces the whole path instead of appending to it, and treats the argument as already
     * encoded. Unlike the append methods it does not return this.
     */
    public void encodedPath(String path) {
        builder.encodedPath(path);
    }
    
    public static String addContext(String url, String contextVal) {
        if (!TextUtils.isEmpty(contextVal)) {
            url = String.format("%s%s%s=%s", url, url.contains("?") ? "&" : "?", 
                    "context", contextVal);
        }
        return url;
    }
    
    public static String buildOEGDetailPageUrl(String type, String oid) {
        String urlString = null;
        
        String classname = EntityMetadata.modelClassNameForTableName(type);
        if (classname != null) {
            CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE);
            // Locale.US keeps the lowercasing independent of the device language, such as the
            // Turkish dotless i.
            builder.appendPath(classname.toLowerCase(Locale.US));
            builder.appendPath(oid);
            urlString = builder.toString();
        }
        
        return urlString;
    }
    
    public static String getSurveyRespondentUrl(String respondentKey) {
    	String url = null;
		if (!TextUtils.isEmpty(respondentKey)) {
			CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
			builder.appendPath(respondentKey).appendPath("respondents");
			url = builder.toString();
		}
    	return url;
    }
    
	/**
	 * Builds this URL directly instead of through the shared map, so it works before any event
	 * refresh. Unlike buildUrl, authority() here encodes the resource host.
	 */
	public static String getAuthenticationUrl(String eventOid, String redirectUrl) {
		// Construct authentication service login url
		Uri.Builder builder = new Uri.Builder();
		builder
	        .scheme("https")
	        .authority(ApplicationDelegate.getContext().getString(R.string.cc_authentication_service))
	        .appendPath("login")
	        .appendPath("e")
	        .appendPath(eventOid)
	        .appendPath("login")
	        .appendQueryParameter("authorized_redirect", redirectUrl);
		return builder.toString();
	}
}

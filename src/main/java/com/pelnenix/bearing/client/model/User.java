package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user (singleton). The user can hold several profiles, each a row of the app
 * database's users table: the app-level one (event_oid NULL) and one per event signed in to on its
 * own. A profile keeps its OAuth tokens and the user object the hub last returned (user.json).
 * The profile in use is the selected event's if it has one, else the app-level one.
 */
public class User
{
    private static final String TAG = User.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC;

    private static final String TABLE = "users";
    private static final String APP_PROFILE = "";

    private static User instance;

    /**
     * Stored profiles keyed by event oid ("" for the app-level profile).
     */
    private final Map<String, ContentValues> profiles = new HashMap<String, ContentValues>();

    private User()
    {
    }

    public static synchronized User getInstance()
    {
        if (instance == null)
        {
            instance = new User();
            instance.reload();
        }
        return instance;
    }

    /**
     * Reads every stored profile again, dropping what was held in memory.
     */
    public synchronized void reload()
    {
        profiles.clear();
        for (ContentValues row : helper().resultsForQuery(DBContext.DBContextType.APP, "SELECT * FROM " + TABLE, null))
        {
            profiles.put(keyFor(row.getAsString("event_oid")), row);
        }
        if (DEBUG) CCLogger.log(TAG, "reload", "profiles = " + profiles.keySet());
    }

    public void updateUserProfiles()
    {
        reload();
    }

    /**
     * Reads the app-level profile again (after its tokens changed in storage).
     */
    public synchronized void updateAppAccessTokenInfo()
    {
        ContentValues row = loadProfile(APP_PROFILE);
        if (row == null)
        {
            profiles.remove(APP_PROFILE);
        }
        else
        {
            profiles.put(APP_PROFILE, row);
        }
    }

    /**
     * The access token of the profile in use; null when signed out.
     */
    public synchronized String getAccessToken()
    {
        ContentValues profile = currentProfile();
        return profile == null ? null : profile.getAsString("access_token");
    }

    /**
     * Stores the hub's token answer ({"access_token", "refresh_token", ...}) in the profile of the
     * given event, or in the app-level profile when eventOid is null.
     */
    public synchronized void saveOauth2Tokens(JSONObject tokenResponse, String eventOid)
    {
        String key = keyFor(eventOid);
        ContentValues profile = profiles.get(key);
        if (profile == null)
        {
            profile = new ContentValues();
            profile.put("event_oid", eventOid);
        }
        profile.put("access_token", tokenResponse.optString("access_token", null));
        profile.put("refresh_token", tokenResponse.optString("refresh_token", null));
        profiles.put(key, store(profile));
    }

    /**
     * Forgets the tokens of the profile in use.
     */
    public synchronized void clearOauth2Tokens()
    {
        ContentValues profile = currentProfile();
        if (profile != null)
        {
            profile.putNull("access_token");
            profile.putNull("refresh_token");
            store(profile);
        }
    }

    /**
     * Fetches the user object from the hub with the current token and stores it in the profile in
     * use. Blocks; call it off the main thread.
     *
     * @return true when the hub answered with a user
     */
    public boolean updateSynchronously()
    {
        String token = getAccessToken();
        if (TextUtils.isEmpty(token))
        {
            return false;
        }
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_USER_FETCH_URL);
        builder.appendQueryParameter("access_token", token);
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(builder.toString());
        JSONObject user = (result != null && result.isSuccess() && result.getResult() != null) ? result.getResult().getJSONObject() : null;
        if (user == null)
        {
            CCLogger.warn(TAG, "updateSynchronously", "no user from the hub: " + (result == null ? null : result.getError()));
            return false;
        }
        synchronized (this)
        {
            ContentValues profile = currentProfile();
            if (profile == null || !token.equals(profile.getAsString("access_token")))
            {
                return false;
            }
            profile.put("oid", user.optString("oid", null));
            profile.put("ident", user.optString("ident", null));
            profile.put("email", user.optString("email", null));
            profile.put("first_name", user.optString("first_name", null));
            profile.put("last_name", user.optString("last_name", null));
            profile.put("display_name", user.optString("display_name", null));
            profile.put("avatar_url", user.isNull("avatar_url") ? null : user.optString("avatar_url"));
            profile.put("user_json", user.toString());
            store(profile);
        }
        return true;
    }

    /**
     * Called after a new avatar was uploaded: fetches the user again so the new avatar URL is
     * used, then tells the screens showing the user to refresh.
     */
    public void updateAvatar(BitmapHandler bitmapHandler)
    {
        if (updateSynchronously())
        {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
        }
    }

    public String getOid()
    {
        return currentValue("oid");
    }

    public String getIdent()
    {
        return currentValue("ident");
    }

    /**
     * The display name, else first and last name joined; null when unknown.
     */
    public String displayName()
    {
        String name = currentValue("display_name");
        if (TextUtils.isEmpty(name))
        {
            String first = currentValue("first_name");
            String last = currentValue("last_name");
            name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        }
        return TextUtils.isEmpty(name) ? null : name;
    }

    /**
     * The avatar to show, or null when the user has none.
     */
    public ILoadable getUserIcon()
    {
        String url = currentValue("avatar_url");
        return TextUtils.isEmpty(url) ? null : new ListLoadable(null, url, DBContext.DBContextType.APP, false);
    }

    public synchronized boolean isAuthenticatedAsAppUser()
    {
        ContentValues profile = profiles.get(APP_PROFILE);
        return profile != null && !TextUtils.isEmpty(profile.getAsString("access_token"));
    }

    public synchronized boolean isAdminAtAppLevel()
    {
        JSONObject user = userJson(profiles.get(APP_PROFILE));
        return user != null && user.optBoolean("admin");
    }

    public synchronized boolean hasUserProfiles()
    {
        return !profiles.isEmpty();
    }

    public synchronized boolean hasProfileForEvent(String eventOid)
    {
        return eventOid != null && profiles.containsKey(eventOid);
    }

    /**
     * Deletes the stored profile of the event.
     */
    public synchronized void clearEventProfile(String eventOid)
    {
        if (eventOid != null)
        {
            helper().delete(DBContext.DBContextType.APP, TABLE, "event_oid = ?", new String[]{eventOid});
            profiles.remove(eventOid);
        }
    }

    /**
     * Forgets the user details cached in a profile (the app-level one for null). A profile left
     * without a token is deleted.
     */
    public synchronized void clearCachedProfile(String eventOid)
    {
        ContentValues profile = profiles.get(keyFor(eventOid));
        if (profile == null)
        {
            return;
        }
        if (TextUtils.isEmpty(profile.getAsString("access_token")))
        {
            deleteProfile(eventOid);
            profiles.remove(keyFor(eventOid));
        }
        else
        {
            for (String column : new String[]{"oid", "ident", "email", "first_name", "last_name", "display_name", "avatar_url", "user_json"})
            {
                profile.putNull(column);
            }
            store(profile);
        }
    }

    public String getOrganizationOidForEvent(String eventOid)
    {
        JSONObject eventProfile = eventProfile(eventOid);
        return eventProfile == null ? null : eventProfile.optString("organization_oid", null);
    }

    /**
     * True when the user is registered as an attendee of the selected event, so is on its attendee
     * list (for FLOW's NavigationAccessController).
     */
    public boolean isRegisteredForSelectedEvent()
    {
        JSONObject eventProfile = eventProfile(Event.getSelectedEventOid());
        return eventProfile != null && eventProfile.optBoolean("registered");
    }

    /**
     * The user's attendee oid in the selected event (also their messaging id), or null.
     */
    public String getAttendeeOidForSelectedEvent()
    {
        JSONObject eventProfile = eventProfile(Event.getSelectedEventOid());
        return eventProfile == null ? null : eventProfile.optString("attendee_oid", null);
    }

    public boolean isLeadGathererForSelectedEvent()
    {
        JSONObject eventProfile = eventProfile(Event.getSelectedEventOid());
        return eventProfile != null && eventProfile.optBoolean("lead_gatherer");
    }

    /**
     * Where the selected event's scanned leads are sent.
     */
    public String getLeadSubmitUrl()
    {
        JSONObject eventProfile = eventProfile(Event.getSelectedEventOid());
        return eventProfile == null ? null : eventProfile.optString("lead_submit_url", null);
    }

    /**
     * The survey the user fills in for each lead of the selected event, or null.
     */
    public Survey getLeadRetrievalSimpleSurvey()
    {
        JSONObject eventProfile = eventProfile(Event.getSelectedEventOid());
        JSONObject surveyJson = eventProfile == null ? null : eventProfile.optJSONObject("lead_retrieval_survey");
        if (surveyJson == null)
        {
            return null;
        }
        Survey survey = new Survey();
        Iterator<String> keys = surveyJson.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = surveyJson.opt(key);
            survey.setValue(key, value == JSONObject.NULL ? null : value);
        }
        return survey;
    }

    /**
     * Downloaded preview events the user is no longer associated with.
     */
    public int getDissociatedPreviewEventsCount()
    {
        return getDissociatedPreviewEvents().size();
    }

    /**
     * Removes every downloaded preview event the user is no longer associated with: its database
     * and files, its survey respondent, its profile and its directory entry.
     */
    public void deleteDissociatedPreviewEvents()
    {
        for (Event event : getDissociatedPreviewEvents())
        {
            CCLogger.warn(TAG, "deleteDissociatedPreviewEvents", "removing preview event " + event.getOid());
            SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
            new EventModuleManager(event.toJSON()).removeEvent();
            clearEventProfile(event.getOid());
            event.delete();
        }
    }

    private List<Event> getDissociatedPreviewEvents()
    {
        List<String> associated = new ArrayList<String>();
        synchronized (this)
        {
            JSONObject user = userJson(profiles.get(APP_PROFILE));
            if (user == null)
            {
                return new ArrayList<Event>();
            }
            JSONArray oids = user.optJSONArray("associated_event_oids");
            for (int i = 0; oids != null && i < oids.length(); i++)
            {
                associated.add(oids.optString(i));
            }
        }
        List<Event> dissociated = new ArrayList<Event>();
        for (Event event : Event.getDownloadedEvents())
        {
            if (event.isPreview() && !associated.contains(event.getOid()))
            {
                dissociated.add(event);
            }
        }
        return dissociated;
    }

    public static void broadcastUserChanged()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userChanged"));
    }

    /**
     * @param loggedOut true when the user signed out of the event
     * @param eventOid  the event whose user changed
     */
    public static void broadcastUserChanged(boolean loggedOut, String eventOid)
    {
        Intent intent = new Intent("com.pelnenix.userChanged");
        intent.putExtra("loggedOut", loggedOut);
        intent.putExtra("oid", eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    private static DatabaseQueryHelper helper()
    {
        return StorageManager.getInstance().getDatabaseQueryHelper();
    }

    private static String keyFor(String eventOid)
    {
        return eventOid == null ? APP_PROFILE : eventOid;
    }

    private ContentValues currentProfile()
    {
        String eventOid = Event.getSelectedEventOid();
        ContentValues profile = eventOid == null ? null : profiles.get(eventOid);
        return profile != null ? profile : profiles.get(APP_PROFILE);
    }

    private synchronized String currentValue(String column)
    {
        ContentValues profile = currentProfile();
        return profile == null ? null : profile.getAsString(column);
    }

    private JSONObject eventProfile(String eventOid)
    {
        JSONObject user;
        synchronized (this)
        {
            user = userJson(currentProfile());
        }
        JSONArray eventProfiles = user == null ? null : user.optJSONArray("event_profiles");
        for (int i = 0; eventOid != null && eventProfiles != null && i < eventProfiles.length(); i++)
        {
            JSONObject eventProfile = eventProfiles.optJSONObject(i);
            if (eventProfile != null && eventOid.equals(eventProfile.optString("event_oid")))
            {
                return eventProfile;
            }
        }
        return null;
    }

    private static JSONObject userJson(ContentValues profile)
    {
        String json = profile == null ? null : profile.getAsString("user_json");
        if (TextUtils.isEmpty(json))
        {
            return null;
        }
        try
        {
            return new JSONObject(json);
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "userJson", "stored user is not JSON");
            return null;
        }
    }

    private static ContentValues loadProfile(String key)
    {
        List<ContentValues> rows = APP_PROFILE.equals(key)
                ? helper().resultsForQuery(DBContext.DBContextType.APP, "SELECT * FROM " + TABLE + " WHERE event_oid IS NULL", null)
                : helper().resultsForQuery(DBContext.DBContextType.APP, "SELECT * FROM " + TABLE + " WHERE event_oid = ?", new String[]{key});
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static void deleteProfile(String eventOid)
    {
        if (eventOid == null)
        {
            helper().delete(DBContext.DBContextType.APP, TABLE, "event_oid IS NULL", null);
        }
        else
        {
            helper().delete(DBContext.DBContextType.APP, TABLE, "event_oid = ?", new String[]{eventOid});
        }
    }

    /**
     * Inserts or updates the profile's row and returns the profile as stored.
     */
    private static ContentValues store(ContentValues profile)
    {
        Long pk = profile.getAsLong("pk");
        if (pk == null)
        {
            long newPk = helper().insert(DBContext.DBContextType.APP, TABLE, profile);
            if (newPk != -1)
            {
                profile.put("pk", newPk);
            }
        }
        else
        {
            helper().update(DBContext.DBContextType.APP, TABLE, profile, "pk = ?", new String[]{String.valueOf(pk)});
        }
        return profile;
    }
}

/*
 * Wipes user-specific data when a user logs out, either for the whole session through clean() or
 * for one event through clean(eventOid). clean() chooses its path by whether an event is selected:
 * with a selection it clears that event's profile, cookies and tables and reloads player data;
 * with no selection, and only for an app-level user, it clears the access token, cookies, preview
 * events and the data of every downloaded event. Every event wipe goes through
 * clearEventData(String, Event), which points StorageManager at the event's database before
 * deleting rows, so the selected event can change as a side effect. When no user profiles remain,
 * cached downloads and app settings are reset too.
 */
package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for managing login/logout cleanup.
 */

public class LogOutCleanupManager
{
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();

    /**
     * Tables emptied in the EVENT database context for each event that is wiped; names with no
     * table in that database are skipped, so adding a name here is enough to include it.
     */
    private static final String[] USER_DATA_TABLES =
    {
            "bookmarks",
            "compass_items",
            "ratings",
            "contacts",
            "reminders",
            "schedule_items",
            "schedule_item_invitees",
            "social_connections",
            "notifications",
            "user_groups",
            "attendees",
            "deleted_items"
    };

    /**
     * Gates only extra logging; the cleanup steps run the same either way.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_MY_EVENTS;

    /**
     * Full logout: the last notification sync date is dropped first, and the hidden-events setting
     * is dropped last, whichever branch runs.
     */
    protected void clean()
    {
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        if (Event.getSelectedEvent() != null)
        {
            String eventOid = Event.getSelectedEventOid();
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearSelectedEventUserData();
            clearPlayerData(eventOid);
            User.broadcastUserChanged(true, eventOid);
        }
        else
        {
            // Reached only with no selected event; if the user is not authenticated as an app
            // user, only the two setting deletions and the profile check below take effect.
            if (User.getInstance().isAuthenticatedAsAppUser())
            {
                clearCCUserData();
                User.broadcastUserChanged();
            }
        }

        // When there are no more user profiles, clean up app-level data as well
        if (!User.getInstance().hasUserProfiles())
        {
            onNoMoreUserProfiles();
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Narrower logout for one event: unlike clean(), it clears no player data, broadcasts no user
     * change and never checks for remaining profiles; with a null or empty oid it only deletes the
     * two settings.
     */
    protected void clean(String eventOid)
    {
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        if (!TextUtils.isEmpty(eventOid))
        {
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);
            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Called when there are no more user profiles.
     */
    private void onNoMoreUserProfiles()
    {
        clearCachedDownloads();
        cleanAppSettings();
    }

    private void clearCCUserData()
    {
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        clearEventData();
        onLogout();
        CompassHttpClient.reinitialize();
    }

    /**
     * Steps run only while an event is selected; the profile is cleared before the tables, and the
     * HTTP client is rebuilt after the cookies are gone.
     */
    private void clearSelectedEventUserData()
    {
        if (Event.getSelectedEvent() != null) {
            clearCurrentProfile(Event.getSelectedEventOid());
            clearCookies();
            clearEventData(null, Event.getSelectedEvent());
            onLogout();
            CompassHttpClient.reinitialize();
        }
    }

    /**
     * Passes the oid with a null event, so clearEventData uses this oid and does not change the
     * selected event.
     */
    private void clearEventUserData(String eventOid)
    {
        if (eventOid != null) {
            PreferencesHelper.setLastUser("", eventOid);
            clearCurrentProfile(eventOid);
            clearCookies();
            clearEventData(eventOid, null);
            onLogout();
            CompassHttpClient.reinitialize();
        }
    }

    /**
     * Stores the string "false" for the three login-to-sync flags and the check-in flag, and
     * deletes the badge cache setting.
     */
    protected void cleanAppSettings()
    {
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncBookmarks");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncRatings");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "loginToSyncSchedule");
        AppSetting.saveSettingValueForName(Boolean.FALSE.toString(), "hasUserCheckedInToSessionOnce");
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    /**
     * Removes all of the preview events from the local storage.
     */
    private void clearPreviewEvents()
    {
        List<Event> myEvents = Event.getEvents(null, true);

        if (myEvents.isEmpty())
        {
            return;
        }

        // Downloaded preview events are removed through EventModuleManager.
        for (Event myEvent : myEvents)
        {
            // Only preview events are touched; a preview event that is not downloaded is just
            // deleted from the list, while a downloaded one first has its respondent reset, its
            // module removed and its event profile cleared.
            if (myEvent.isPreview())
            {
                if (myEvent.isDownloaded())
                {
                    // clear each private event's respondent and respective user profile
                    SurveyRespondentAccessToken.clearRespondentForEvent(myEvent.getOid());
                    CCLogger.warn(TAG, "clearPreviewEvents: removing private event = " + myEvent.getName());

                    EventModuleManager manager = new EventModuleManager(myEvent.toJSON());
                    manager.removeEvent();

                    User.getInstance().clearEventProfile(myEvent.getOid());
                }

                // remove the cached event from the list
                myEvent.delete();
            }
        }
    }

    /**
     * Clears every downloaded event. Each call for a non-selected event makes that event the
     * selected one, so the originally selected event is cleared last, which switches the selection
     * back to it. For example, with selection A and downloads A, B, C: B and C are cleared
     * (selection ends at C), then A is cleared and becomes selected again.
     */
    private void clearEventData()
    {
        List<Event> myEvents = Event.getDownloadedEvents();
        if (DEBUG)
        {
            CCLogger.log(TAG, "clearEventData", String.format("downloaded events count = %s", myEvents.size()));
        }

        try
        {
            Event selectedEvent = Event.getSelectedEvent();
            // The skip uses reference comparison, so the selected event is skipped only when the
            // list holds the same object that getSelectedEvent() returned.
            for (Event event : myEvents)
            {
                // The selected event is cleared last.
                if (selectedEvent != event)
                {
                    clearEventData(null, event);
                }
            }

            if (selectedEvent != null)
            {
                //Deleting user data from the selected event.
                clearEventData(null, selectedEvent);
            }
            else
            {
                // With no original selection, the loop would leave the last cleared event
                // selected; this resets it to none.
                Event.setSelectedEvent((Event) null);
            }
        }
        catch (Exception e)
        {
            // An exception stops the loop, so any events not yet reached keep their user data.
            CCLogger.error(TAG, "clearEventData", String.format("Error deleting cached events. Error message = %s", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Deletes the user data of an event. If eventOid is empty, the selected event's oid is used.
     *
     * @param eventOid The oid of the event whose user data we want to delete.
     * @param event    The event we want to delete data from.
     */
    private void clearEventData(String eventOid, Event event)
    {
        if (DEBUG)
        {
            if (event != null)
            {
                boolean eventDownloaded = event != null ? event.isDownloaded() : false;
                CCLogger.log(TAG, "clearEventData", String.format("event = %s, downloaded = %s", event, eventDownloaded));
            }

            if (!TextUtils.isEmpty(eventOid))
            {
                CCLogger.log(TAG, "clearEventData", String.format("eventOid = %s", eventOid));
            }
        }

        // With neither an oid nor an event there is no database to target, so nothing is deleted.
        if (TextUtils.isEmpty(eventOid) && event == null)
        {
            // Invalid data
            return;
        }

        if (TextUtils.isEmpty(eventOid))
        {
            // An empty oid falls back to the selected event's oid, which may itself be null.
            eventOid = Event.getSelectedEventOid();
        }

        // Switches to the given event when it differs from the resolved oid, e.g. selected A with
        // event B closes B's database, selects B and continues with oid B; when the oids match,
        // nothing switches.
        if (event != null
                && (eventOid == null || eventOid.compareTo(event.getOid()) != 0))
        {
            // Close the event database if the event is not the selected event
            StorageManager.getInstance().closeEventDatabase(event.getOid());
            Event.setSelectedEvent(event);
            eventOid = event.getOid();
        }

        // The database oid is only set when an oid is known; the deletes below run against
        // whatever event database StorageManager then uses.
        if (!TextUtils.isEmpty(eventOid))
        {
            StorageManager.setEventDatabaseOid(eventOid);
        }

        // Clear attendee sync data first
        clearAttendeeSyncData();

        // Runs after attendee sync is stopped, with the resolved oid, so the respondent reset and
        // the table deletes below apply to the same event.
        SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

        // Remove user-specific alarms
        ReminderManager mgr = new ReminderManager(ApplicationDelegate.getContext());
        mgr.removeAllAlarmsForLogOut();

        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();

        for (String table : USER_DATA_TABLES)
        {
            if (DEBUG)
            {
                CCLogger.log(TAG, "clearEventData: clearing objects of table=" + table);
            }

            // Deletion is limited to tables present in the EVENT context, so an event database
            // lacking a table does not fail the loop.
            if (helper.isTableExists(table, DBContext.DBContextType.EVENT))
            {
                helper.deleteAll(DBContext.DBContextType.EVENT, table);
            }
        }

        // Bulk un-share items from curated feeds
        FeedItem.deleteAllEventShareInFilteredFeeds();

        // also clear any "Includes you" text from unfiltered feeds
        FeedItem.clearLikesIncludesYouInUnfilteredFeeds();

        // Clean up event settings
        EventSetting.cleanupOnLogout();

        // Reset the rights change dialog setting
        AccessHandler.setShowRightsChangeDialogSetting(false);
    }

    /**
     * Stops the running attendee sync, then deletes the next-sync and remaining-URLs settings.
     */
    private void clearAttendeeSyncData()
    {
        AttendeeSync attendeeSync = new AttendeeSync();
        attendeeSync.stopAttendeeSync();
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    /**
     * Runs only when the "game" feature is enabled; the current player is cleared and then loaded
     * again for the given event.
     */
    private void clearPlayerData(String eventOid)
    {
        if (ApplicationSettings.isFeatureEnabled("game"))
        {
            Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
            Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
        }
    }

    /**
     * Sends the local "com.pelnenix.userUpdated" broadcast; each of the three clear paths calls
     * this after its data is wiped.
     */
    private void onLogout()
    {
        CCLogger.warn(TAG, "finish: did finish data cleanup");

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Deletes the event downloading attributes for the paused events
     */
    private void clearCachedDownloads()
    {
        // The setting holds either one JSON object or a JSON array of events; an object is wrapped
        // in an array only when its parsed Event has an oid, otherwise nothing is removed.
        AppSetting pausedEvents = AppSetting.settingForName("cachedDownloadInfo");

        if (pausedEvents == null || StringUtility.isNullOrEmpty(pausedEvents.getAttributeValue()))
        {
            return;
        }

        try
        {
            JSONArray events;
            if (pausedEvents.getAttributeValue().startsWith("{")) {
                JSONObject object = JSONObjectInstrumentation.init(pausedEvents.getAttributeValue());
                Event event = Event.fromJSON(object);
                events = new JSONArray();
                if (event.getOid() != null) {
                    events.put(object);
                }
            }
            else {
                events = JSONArrayInstrumentation.init(pausedEvents.getAttributeValue());
            }

            for (int i = 0; i < events.length(); i++)
            {
                EventDownloadHelper.removeEvent(Event.fromJSON(events.getJSONObject(i)));
            }
        }
        catch (Exception e)
        {
            // A parse failure is only logged; the setting is still deleted below, so the downloads
            // it named are not retried.
            CCLogger.error(TAG, "clearCachedDownloads", String.format("Error - failed to parse json for paused events = %s. Error message = %s", pausedEvents, e.getLocalizedMessage()), e);
        }

        pausedEvents.delete();
    }

    private void clearCookies()
    {
        // The sync manager instance is created before CookieManager is used; removeAllCookie
        // clears every WebView cookie, not just this user's.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void clearUserInfo()
    {
        AuthenticationHelper.clearAccessToken();
        // The ident is read before the cached profile is cleared, so the badge cache entry removed
        // is the one for the user logging out.
        String ident = User.getInstance().getIdent();
        MyBadgeCache helper = new MyBadgeCache();
        helper.remove(ident).save();
        User.getInstance().clearCachedProfile(null);
        User.getInstance().updateAppAccessTokenInfo();

        if (DEBUG)
        {
            CCLogger.log(TAG, "clearUserInfo");
        }
    }

    /**
     * Clears the event profile and the cached profile for this oid, then refreshes the user's
     * profile list.
     */
    private void clearCurrentProfile(String eventOid)
    {
        // Delete user's event profile of the current event if able
        User.getInstance().clearEventProfile(eventOid);
        User.getInstance().clearCachedProfile(eventOid);
        User.getInstance().updateUserProfiles();
    }

    // when user logs out, no longer display "hidden events download" notification row
    // in my events.
    private void clearHasHiddenEventsInPreview()
    {
        // Deleting the setting stops the hidden-events download row from showing in my events once
        // the user has logged out.
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }
}

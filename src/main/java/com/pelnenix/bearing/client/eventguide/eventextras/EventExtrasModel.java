/*
 * Builds the ordered list behind the event extras screen: one JSONArray that mixes String section
 * headers with JSONObject rows, each row carrying a title, an icon and an "nxurl" navigation path.
 * loadWithMore fills the array only when an active event is set and the model is not already
 * loaded, or when more is requested. Feature flags choose between a side-navigation layout and a
 * tablet/phone layout. While building the event guide section, the model also indexes launch items
 * by oid so getLaunchItem can map a row back to its LaunchItem.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model for events extras displayed in the event guide.
 *
 */
public class EventExtrasModel extends Model<JSONArray> implements ISectionedModel {

    private static final String TAG = EventExtrasModel.class.getSimpleName();
    private boolean isTablet = false;
    /**
     * Filled only by initEventGuide and keyed by launch item oid; it is cleared on each rebuild of
     * that section, so lookups reflect the last load.
     */
    private Map<String, LaunchItem> launchItemMap = new ConcurrentHashMap<>();
    /**
     * Null when the constructor got no Context; every title getter then falls back to a literal
     * English string.
     */
    private Resources resources;
    private String eventGuideSection;
    private String eventExtrasSection;
    /**
     * Headers are plain Strings and rows are JSONObjects; getHeaderStringForPosition tells them
     * apart by type.
     */
    private JSONArray data;
    /**
     * Set by initActivityFeedState; when true, the separate activity feed row is left out of the
     * extras section.
     */
    private boolean isActivityFeedInEventGuide = false;
    Event event;

    public EventExtrasModel(Context context, boolean isTablet, JSONArray savedData) {
        this.isTablet = isTablet;

        if (context != null) {
            resources = context.getResources();
            eventGuideSection = resources.getString(R.string.cc_event_guide);
            if (ApplicationSettings.isFeatureEnabled("side_nav")) {
                eventExtrasSection = resources.getString(R.string.cc_my_items);
            }
            else {
                eventExtrasSection = resources.getString(R.string.cc_event_extras);
            }
        }

        // Restoring saved rows marks the model loaded, so a later loadWithMore(false) keeps them
        // instead of rebuilding.
        if (savedData != null) {
            data = savedData;
            setState(ModelState.loaded);
        }

        event = ActiveEventHelper.getActiveEvent(context);
    }

    public void setEvent(Event event) {
        this.event = event;

    }

    /**
     * Uses the event guide string when no event is set; that branch reads resources, so it relies
     * on the model having been built with a Context.
     */
    public JSONObject getHomeButtonItem() {
        return event != null ? buildListItem(event.getName(), R.drawable.house_icon, "nx://home")
                             : buildListItem(resources.getString(R.string.cc_event_guide), R.drawable.house_icon, "nx://home");
    }

    public JSONArray getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data != null ? data.length() : 0;
    }

    @Override
    public Object getItem(final int position) {
        if (data != null) {
            try {
                // For a position out of range, JSONArray.get throws JSONException, which is logged
                // and turned into a null result.
                return data.get(position);
            }
            catch (JSONException e) {
                CCLogger.error(getClass(), "getData", "encountered exception " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void loadWithMore(final boolean more) {
        // Rebuilds when not yet loaded or when more is true; with no event set nothing happens and
        // any earlier data is kept.
        if (getState() != ModelState.loaded || more) {

            if (event != null) {
                // A fresh array replaces the old rows, so repeated loads never append duplicates.
                data = new JSONArray();
                if (ApplicationSettings.isFeatureEnabled("side_nav")) {
                    // Side-nav order is an optional home header, then the extras section with its
                    // header, then the event guide section. initActivityFeedState must run before
                    // initEventExtras, because initActivityFeedItem reads the flag it sets.
                    if (showHomeButton()) {
                        initHomeButton();
                    }
                    initActivityFeedState();
                    initEventExtras(true);
                    initEventGuide();
                }
                else {
                    // Without side nav, tablets get the event guide section first and a header on
                    // the extras; non-tablets get only the headerless extras rows. The activity
                    // feed flag is not recomputed on this path and keeps its last value.
                    if (isTablet) {
                        initEventGuide();
                    }
                    initEventExtras(isTablet);
                }
            }
        }
    }

    /**
     * One badgeable launch item is enough to set the flag: items [plain, badgeable] give true, and
     * an empty list gives false.
     */
    private void initActivityFeedState() {
        LaunchButtonDataSource launchButtonDataSource = new LaunchButtonDataSource();
        List<?> launchItems = launchButtonDataSource.getLaunchItems();
        boolean activityFeedInEventGuide = false;
        for (Object object : launchItems) {
            if (object instanceof LaunchItem) {
                LaunchItem item = (LaunchItem) object;
                if(item.isBadgeable()) {
                    activityFeedInEventGuide = true;
                }
            }
        }
        setIsActivityFeedInEventGuide(activityFeedInEventGuide);
    }

    private void initHomeButton() {
        // Stored as a plain String, so getHeaderStringForPosition reports this position as a
        // header.
        data.put("home_header");
    }

    private void initEventGuide() {
        JSONObject listItem;
        LaunchButtonDataSource launchButtonDataSource = new LaunchButtonDataSource();
        List<?> launchItems = launchButtonDataSource.getLaunchItems();

        launchItemMap.clear();

        // The section header is added only when there is at least one launch item; entries that
        // are not LaunchItem instances are skipped below but still count toward this size check.
        if (launchItems.size() > 0) {
            data.put(eventGuideSection);
        }
        for (Object object : launchItems) {
            if (object instanceof LaunchItem) {
                LaunchItem item = (LaunchItem) object;
                // A duplicate oid overwrites the earlier map entry, while both rows stay in data.
                launchItemMap.put(item.getOid(), item);
                listItem = buildListItem(item);
                data.put(listItem);
            }
        }
    }

    /**
     * Must run with event non-null, which loadWithMore guarantees; the messaging check below
     * dereferences it directly. Rows follow a fixed order: lead scanning, home link (no side nav),
     * activity feed, schedule, messages, contacts, notes, my badge (no side nav), then Twitter.
     */
    private void initEventExtras(boolean showHeader) {
        CompassUriBuilder builder;
        JSONObject listItem;

        if (showHeader) {
            data.put(eventExtrasSection);
        }

        if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
            // The lead scanning row needs the app flag, the event feature, and the current user
            // being a lead gatherer for the selected event.
            if (event != null && event.featureEnabled(Event.Feature.LEAD_SCANNING) && User.getInstance().isLeadGathererForSelectedEvent()) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://leadsList");
                listItem = buildListItem(getLeadScanningTitle(), R.drawable.leadretrieval, builder.toString());

                data.put(listItem);
            }
        }

        // without side nav, add a link back to the home screen
        if (!ApplicationSettings.isFeatureEnabled("side_nav")) {
            listItem = buildListItem((resources != null) ? resources.getString(R.string.cc_event_guide) : "Event Guide", R.drawable.ic_extra_eventguide, "nx://home");
            data.put(listItem);
        }
        initActivityFeedItem();
        builder = new CompassUriBuilder();
        builder.encodedPath("nx://mySchedule");
        listItem = buildListItem(getMyScheduleTitle(), R.drawable.myschedule, builder.toString());

        data.put(listItem);

        if (event.featureEnabled(Event.Feature.MESSAGING)) {
            builder = new CompassUriBuilder();
            builder.encodedPath("nx://inbox");
            listItem = buildListItem(getMyMessagesTitle(), R.drawable.mymessages, builder.toString());

            data.put(listItem);
        }

        builder = new CompassUriBuilder();
        builder.encodedPath("nx://contacts");
        // The title is also passed as listName so the target screen can show the same label.
        builder.appendQueryParameter("listName", getMyContactsTitle());
        builder.appendQueryParameter("contactsList", "acceptedContacts");
        listItem = buildListItem(getMyContactsTitle(), R.drawable.mycontacts, builder.toString());

        data.put(listItem);

        builder = new CompassUriBuilder();
        builder.encodedPath("nx://notes");
        builder.appendQueryParameter("listName", getMyNotesTitle());

        listItem = buildListItem(getMyNotesTitle(), R.drawable.mynotes, builder.toString());

        data.put(listItem);
        if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
            // With side nav, the badge row is left out of this list.
            if (event != null && event.featureEnabled(Event.Feature.LEAD_SCANNING) && !ApplicationSettings.isFeatureEnabled("side_nav")) {
                builder = new CompassUriBuilder();
                builder.encodedPath("nx://myBadge");
                String myBadgeTitle = (resources != null) ? resources.getString(R.string.cc_my_badge) : "My Badge";
                builder.appendQueryParameter("listName", myBadgeTitle);
                listItem = buildListItem(myBadgeTitle, R.drawable.ic_extra_mybadge, builder.toString());

                data.put(listItem);
            }
        }

        String inbound_twitter_query = SettingsHelper.settingValueForName("default_inbound_twitter_query", DBContext.DBContextType.EVENT);
        String twitter_user = SettingsHelper.settingValueForName("default_inbound_twitter_user", DBContext.DBContextType.EVENT);
        // The Twitter row appears when either the inbound query setting or the user setting is
        // non-empty for the event.
        if (!TextUtils.isEmpty(inbound_twitter_query) || !TextUtils.isEmpty(twitter_user)) {
            listItem = buildListItem((resources != null) ? resources.getString(R.string.cc_twitter) : "Twitter", R.drawable.ic_extra_twitter, "nx://twitter");
            data.put(listItem);
        }
    }

    private void initActivityFeedItem() {
        // Skipped when a badgeable launch item already appears in the event guide section.
        if(!getIsActivityFeedInEventGuide()) {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://eventCompass");
            JSONObject listItem = buildListItem(getActivityFeedTitle(), R.drawable.activityfeed, builder.toString());
            data.put(listItem);
        }
    }

    @Override
    public boolean isEmpty() {
        return data == null || data.length() == 0;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object obj = getItem(position);
        // Only String entries count as headers; rows and positions that are out of range give
        // null.
        return (obj instanceof String) ? (String) obj : null;
    }

    /**
     * The home button is shown on non-tablets only.
     */
    public boolean showHomeButton() {
        return !isTablet;
    }

    /**
     * Marks the row with launch_item true and keeps the item's image_name, which the tablet
     * adapter uses to load the icon by key rather than by res_id. An item without a URL still gets
     * an empty builder under nxurl.
     */
    JSONObject buildListItem(LaunchItem item) {
        JSONObject listItem = new JSONObject();
        try {
            listItem.put("oid", item.getOid());
            listItem.put("title", item.getDisplayName());
            listItem.put("image_name", item.getIconName());
            listItem.put("launch_item", true);

            CompassUriBuilder builder = new CompassUriBuilder();
            if (item.getUrl() != null) {
                builder.encodedPath(item.getUrl());
            }
            listItem.put("nxurl", builder);
        }
        catch (JSONException e) {
            CCLogger.error(getClass().getSimpleName() + ":getData encountered exception " + e.getMessage());
        }

        return listItem;
    }

    /**
     * Rows built here carry a res_id drawable. nxurl is added only for a non-empty path, so a null
     * or "" path yields a row with no navigation target.
     */
    public static JSONObject buildListItem(String title, int resId, String nxurl) {
        JSONObject listItem = new JSONObject();
        try {
            listItem.put("title", title);
            listItem.put("res_id", resId);

            if (!TextUtils.isEmpty(nxurl)) {
                CompassUriBuilder builder = new CompassUriBuilder();
                builder.encodedPath(nxurl);
                listItem.put("nxurl", builder.toString());
            }
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "buildListItem", "encountered exception " + e.getMessage());
        }
        return listItem;
    }

    private String getLeadScanningTitle() {
        return (resources != null) ? resources.getString(R.string.cc_lead_scanning) : "Lead Scanning";
    }

    private String getMyScheduleTitle() {
        return (resources != null) ? resources.getString(R.string.cc_my_schedule) : "My Schedule";
    }

    private String getMyMessagesTitle() {
        return (resources != null) ? resources.getString(R.string.cc_messages) : "My Messages";
    }

    private String getMyContactsTitle() {
        return (resources != null) ? resources.getString(R.string.cc_contacts) : "My Contacts";
    }

    private String getMyNotesTitle() {
        return (resources != null) ? resources.getString(R.string.cc_notes) : "My Notes";
    }

    private String getActivityFeedTitle() {
        return (resources != null) ? resources.getString(R.string.cc_event_compass) : "Activity Feed";
    }

    /**
     * Returns null for an unknown key, or before initEventGuide has run.
     */
    public LaunchItem getLaunchItem(String key) {
        return launchItemMap.get(key);
    }

    public boolean getIsActivityFeedInEventGuide () {
        return isActivityFeedInEventGuide;
    }

    void setIsActivityFeedInEventGuide (boolean isActivityFeedInEventGuide) {
        this.isActivityFeedInEventGuide = isActivityFeedInEventGuide;
    }



}

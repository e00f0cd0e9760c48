/*
 * Holds a paged social feed for the selected event, fetched over HTTP, cached in the database and
 * linked to the entity each feed item targets. loadWithMore(false) clears the next-page URL, so
 * the fetch builds the first-page URL from the event's feeds JSON and sends the stored
 * If-Modified-Since value; loadWithMore(true) follows the stored next-page URL. A successful first
 * page replaces both the in-memory list and the cached rows, while later pages are only added in
 * memory. On failure the model falls back to cached rows when its list is empty, and a
 * not-modified reply restores the saved second-page URL. FILTERED and UNFILTERED models keep
 * separate settings, tables and URLs, and the whole state round-trips through a Parcel in a fixed
 * field order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWallModel extends Model<List<FeedItem >> implements Parcelable
{
    private static final String TAG = SocialWallModel.class.getSimpleName();
    /**
     * Feed items in display order; parsed items are appended, and an item already present is moved
     * to the end.
     */
    final List< FeedItem > data = new ArrayList<>();
    /**
     * Links each FeedItem to the entity its target names, using FeedItem's equals and hashCode as
     * keys; items with no target have no entry.
     */
    final Map<FeedItem, ParsedEntity> entityMapping = new HashMap<>();
    /**
     * Starts true; afterwards set from whether a page carried a "next" link, or by the error
     * handling.
     */
    private boolean hasMore = true;
    /**
     * Next page to fetch; null or empty means the first page, which is exactly what isFirstPage
     * tests.
     */
    private String urlToNextPage;

    /**
     * Selects the feed variant; the int values are its Parcel encoding.
     */
    public static enum Type
    {
        FILTERED(0),
        UNFILTERED(1);

        private final int value;
        Type(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }

        /**
         * Decodes the Parcel value; any number other than 0 or 1, such as 7, becomes UNFILTERED.
         */
        public static Type valueOf(int value) {
            switch (value) {
                case 0:
                    return FILTERED;
                case 1:
                    return UNFILTERED;
                default:
                    return UNFILTERED;
            }
        }
    }

    /**
     * Replaced by both constructors; the Parcel constructor restores it as the last field read.
     */
    Type modelType = Type.FILTERED;

    /**
     * Parcelable requirements
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match readFromParcel exactly: base state, items, hasMore as 1 or 0, next
     * URL, entity map, then type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(data);
        dest.writeInt(hasMore() ? 1 : 0);
        dest.writeString(urlToNextPage);
        writeEntityMapping(dest, flags);
        dest.writeInt(modelType.value());
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // readList appends into the existing list rather than replacing it.
        in.readList(data, FeedItem.class.getClassLoader());
        setHasMore(in.readInt() == 1);
        urlToNextPage = in.readString();
        readEntityMapping(in);
        modelType = Type.valueOf(in.readInt());
    }

    /**
     * Reads the count written by writeEntityMapping, then that many key and value pairs, after
     * dropping any current entries.
     */
    private void readEntityMapping(Parcel in) {
        entityMapping.clear();
        int size = in.readInt();

        for (int i = 0; i < size; i++) {
            FeedItem item = in.readParcelable(FeedItem.class.getClassLoader());
            ParsedEntity parsedEntity = in.readParcelable(ParsedEntity.class.getClassLoader());
            entityMapping.put(item, parsedEntity);
        }
    }

    /**
     * Writes the size first so the reader knows how many pairs follow; every key and value must be
     * Parcelable.
     */
    private void writeEntityMapping(Parcel out, int flags) {
        out.writeInt(entityMapping.size());
        for (FeedItem item : entityMapping.keySet()) {
            out.writeParcelable(item, flags);
            out.writeParcelable(entityMapping.get(item), flags);
        }
    }

    public static final Parcelable.Creator<SocialWallModel> CREATOR = new Parcelable.Creator<SocialWallModel>() {

        @Override
        public SocialWallModel createFromParcel(Parcel in) {
            return new SocialWallModel(in);
        }

        @Override
        public SocialWallModel[] newArray(int size) {
            return new SocialWallModel[size];
        }

    };

    /**
     * Field initializers run before this body, so data and entityMapping already exist when
     * readFromParcel fills them.
     */
    public SocialWallModel(Parcel p) {
        readFromParcel(p);
    }

    public SocialWallModel(Type type) {
        modelType = type;
    }

    public List<FeedItem> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return getData().size();
    }

    @Override
    public Object getItem(int position) {
        // Indexes straight into the list; an index outside 0 to getCount() - 1 throws
        // IndexOutOfBoundsException.
        return getData().get(position);
    }

    /**
     * A fresh load forgets the next-page URL, which makes isFirstPage true and sends the request
     * to the first-page URL with If-Modified-Since.
     */
    @Override
    public void loadWithMore(boolean loadMore) {
        if (!loadMore)
            urlToNextPage = null;
        fetchSocialFeed(loadMore);
    }

    @Override
    public boolean isEmpty() {
        return this.getCount() == 0;
    }

    /**
     * Returns null for items with no target, since no mapping is made for them.
     */
    public ParsedEntity getParsedEntity(int position) {
        FeedItem item = (FeedItem) getItem(position);
        ParsedEntity parsedEntity = entityMapping.get(item);

        return parsedEntity;
    }

    /**
     * Fetch the social feed and then store the data for it.
     */
    private void fetchSocialFeed(boolean loadMore) {
        String fetchSocialFeedUrl = getFetchSocialFeedsUrl();

            // Returns without any load callback when no URL can be built, for example with no
            // selected event or no feeds value.
            if(TextUtils.isEmpty(fetchSocialFeedUrl)){
                return;
            }

            HttpHeaders httpHeaders = new HttpHeaders();

            if (!loadMore) {  // Only send If-Modified-Since when loading from the first page.
                String lastModified;
                // Each type keeps its own last-modified setting, so a filtered reply never
                // suppresses an unfiltered reload.
                switch (modelType) {
                    case UNFILTERED:
                        lastModified = EventSetting.settingValueForName("unfilteredSocialWallLastModified");
                        break;
                    default:
                        lastModified = EventSetting.settingValueForName("Last-Modified");
                        break;
                };

                httpHeaders.add("If-Modified-Since", lastModified);
            }

            // Every request carries the versioned API header, whose name and value both come from
            // string resources.
            httpHeaders.add(ApplicationDelegate.getContext().getString(R.string.versioned_api_header), ApplicationDelegate.getContext().getString(R.string.cc_api_release));

            CompassHttpClient compassHttpClient = new CompassHttpClient(httpHeaders);

            compassHttpClient.get(fetchSocialFeedUrl, new HttpClientResultCallback()
            {

                @Override
                public void didStartRequest()
                {
                    didStartLoad();
                }

                @Override
                public void didFinishRequest(int resultCode, HttpHeaders responseHeaders, Object obj)
                {
                    // Only 200 updates the data; any other code passed here just ends the load
                    // with the list unchanged.
                    if (200 == resultCode)
                    {
                        // Saved before parsing, so the next first-page request sends it as
                        // If-Modified-Since even if the body then fails to parse.
                        String lastModified = responseHeaders.getFirst("Last-Modified");

                        if( null != lastModified )
                        {
                            switch (modelType) {
                                case UNFILTERED:
                                    EventSetting.saveSettingValueForName(lastModified, "unfilteredSocialWallLastModified");
                                    break;
                                default:
                                    EventSetting.saveSettingValueForName(lastModified, "Last-Modified");
                                    break;
                            };
                        }

                        try
                        {
                            JSONObject result = JSONObjectInstrumentation.init(obj.toString());
                            parseFeedsResult(result);
                        }
                        catch(JSONException e)
                        {
                            CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                        }
                    }

                    // Reached for every finished request, including non-200 codes and parse
                    // failures.
                    didFinishLoad();
                }

                @Override
                public void didFinishWithError(HubError hubError)
                {
                    // Cached rows are loaded only when nothing is in memory, so a failed next-page
                    // fetch keeps the pages already shown.
                    if(data.size() == 0){
                        loadCachedSocialFeeds();
                    }

                    // Paging stops on error unless the not-modified branch below finds a stored
                    // second page.
                    setHasMore(false);

                    if(null != hubError)
                    {
                        if(HubError.HubErrorCode.NOT_MODIFIED == hubError.getStatusCode())
                        {
                            // Not modified means the first page is unchanged, so the second-page
                            // URL saved with it becomes the next URL; a non-empty stored value
                            // makes isFirstPage false and hasMore true, while an empty one leaves
                            // hasMore false.
                            urlToNextPage = EventSetting.settingValueForName(modelType == Type.UNFILTERED ? "unfilteredSecondPageUrl" : "secondPageUrl");

                            // A stored second page URL means more pages can be loaded.
                            if(!isFirstPage()){
                                setHasMore(true);
                            }
                        }

                        CCLogger.error(TAG, "didFinishWithError", "failed to get result. statusCode=" + hubError.getStatusCode() + "  hubError=" + hubError.getHubErrorMessage());
                    }
                    else
                    {
                        CCLogger.error(TAG, "didFinishWithError: failed to get result.  no hub error generated.");
                    }
                    // Reports completion on every error, after the cached fallback has been
                    // started but before it finishes.
                    didFinishLoad();
                }

            });
    }

    /**
     * Computes mappings for the current items into a new map off the UI thread, then merges them
     * with putAll on the UI thread and reports completion; entries for items no longer in data are
     * not removed.
     */
    public void refreshEntityMappings() {
        new AsyncTask<Void, Void, Map<FeedItem, ParsedEntity>>() {
            @Override
            protected Map<FeedItem, ParsedEntity> doInBackground(Void... params) {
                Map<FeedItem, ParsedEntity> result = new HashMap<FeedItem, ParsedEntity>();
                generateEntityMappings(data, result);
                return result;
            }

            @Override
            protected void onPostExecute(Map<FeedItem, ParsedEntity> result) {
                entityMapping.putAll(result);
                didFinishLoad();
            }
        }.execute();
    }

    /**
     * Works in two background stages: first it reads the cached items for this type, appends them,
     * maps their targets and reports completion; then it looks up each mapped entity's stored
     * object and rebuilds the mappings for all items, reporting completion a second time.
     */
    private void loadCachedSocialFeeds() {
        new AsyncTask<Void, Void, List<FeedItem>>() {

            @Override
            protected List<FeedItem> doInBackground(Void... params) {
                List<FeedItem> result;

                switch (modelType) {
                    case UNFILTERED:
                        result = FeedItem.getAllUnfilteredFeedItems();
                        break;
                    default:
                        result = FeedItem.getAllFeedItems();
                        break;
                };

                return result;
            }

            @Override
            protected void onPostExecute(List<FeedItem> feedItems) {
                // A null or empty cache result leaves the model unchanged and makes no further
                // callback.
                if (feedItems != null && feedItems.size() > 0) {
                    data.addAll(feedItems);
                    // Captured as a final local so the nested task reads the same map.
                    final Map<FeedItem, ParsedEntity> entityMapping = SocialWallModel.this.entityMapping;
                    generateEntityMappings(feedItems, entityMapping);
                    didFinishLoad();

                    // Get entities in background
                    new AsyncTask<Void, Void, ArrayList<SyncObject>>() {
                        @Override
                        protected ArrayList<SyncObject> doInBackground(Void... params) {
                            // Now fetch the entities and store them
                            Collection<ParsedEntity> parsedEntityColl = entityMapping.values();

                            final ArrayList<SyncObject> queryResults = new ArrayList<SyncObject>();

                            // Hydrate the parsedEntities with their full data so we can show text and images in the network image view.
                            for (ParsedEntity parsedEntity : parsedEntityColl) {
                                SyncObject syncObject = null;
                                try {
                                    // Each entity's class is found from its table name; entities
                                    // with no known class are skipped, and any lookup exception is
                                    // logged and skips only that entity.
                                    Class<? extends SyncObject> modelClass = (Class<? extends SyncObject>) EntityMetadata.modelClassForTableName(parsedEntity.getTableName());

                                    if (modelClass != null) {
                                        syncObject = SyncObject.findFirstByOid(modelClass, parsedEntity.getOid());
                                        queryResults.add(syncObject);
                                    }
                                } catch (Exception e) {
                                    CCLogger.error(TAG, "loadCachedSocialFeeds()::doInBackground", e.getLocalizedMessage());
                                }
                            }

                            return queryResults;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<SyncObject> queryResults) {
                            // Runs on the UI thread once the lookups finish; mappings for all
                            // items are rebuilt, overwriting existing entries.
                            generateEntityMappings(data, entityMapping);
                            didFinishLoad();
                        }
                    }.execute();
                }
            }
        }.execute();

    }

    /**
     * Given a List of FeedItems, create a Map of FeedItems to ParsedEntity objects.
     * @param feedItems List of FeedItems to map.
     * @param entityMapping The existing map.  If null, will use the entityMapping
     * for this list.
     */
    final void generateEntityMappings(List<FeedItem> feedItems, Map<FeedItem, ParsedEntity> entityMapping) {

        // A null map argument means this model's own map.
        Map<FeedItem, ParsedEntity> map = (entityMapping == null? this.entityMapping : entityMapping);

       for( FeedItem feedItem : feedItems ){
            generateEntityMapping(feedItem, map);
        }
    }

    /**
     * Map a single FeedItem to a ParsedEntity for its target, if it has one.
     * @param feedItem FeedItem to map.
     * @param entityMapping The map to add the entry to.
     */
    private void generateEntityMapping(FeedItem feedItem, Map<FeedItem, ParsedEntity> entityMapping) {
        // Items with no target get no entry; an existing entry for an equal item is replaced.
        String targetType;
        String targetOid;
        FeedItem.Target target = feedItem.getTarget();

        if (target != null) {
            targetType = target.getObjectType();
            targetOid = target.getOid();
            ParsedEntity parsedEntity = new ParsedEntity(targetType, targetOid);
            entityMapping.put(feedItem, parsedEntity);
        }
    }

    /**
     * Return whether the target of a FeedItem exists in the database or not.
     */
    public boolean feedItemExists(FeedItem item){
        // False when the item has no target, when its type maps to no model class, or when no
        // stored row has its oid.
        boolean result = false;
        Class<? extends SyncObject> clazz = null;
        FeedItem.Target target = item.getTarget();

        if(null != target){
            String targetObjectType = target.getObjectType();
            String targetOid = target.getOid();
            // The object type is capitalized before the table lookup, so "session" becomes
            // "Session".
            String tableName = EntityMetadata.tableNameForClassName(StringUtils.capitalize(targetObjectType));
            clazz = EntityMetadata.modelClassForTableName(tableName);
            if (clazz != null) {
                SyncObject obj = SyncObject.findFirstByOid(clazz, targetOid);
                result = obj != null;
            }
        }

        return result;
    }

    protected String  getEntityName(FeedItem feedItem){
        // Null when the item has no mapping.
        String entityName = null;
        ParsedEntity entity = entityMapping.get(feedItem);

        if(null != entity){
            entityName = entity.getName();
        }

        return entityName;
    }

    /**
     * Returns the URL used to fetch FetchSocialFeeds based on who is authenticated.
     */
    private String getFetchSocialFeedsUrl()
    {
        String url;
        // If we are not on the root page just return the pre-computed result
        if (!isFirstPage()) return urlToNextPage;

        // Beyond the first page the stored next URL is returned as is; otherwise the URL comes
        // from the selected event's feeds JSON, and null is returned when there is no event or no
        // feeds value.
        Event currentEvent = Event.getSelectedEvent();

        if (currentEvent == null) return null;

        String urlString = currentEvent.getFeeds();

        if (urlString == null) return null;

        try {
            JSONObject jsonObject = JSONObjectInstrumentation.init(urlString);

            /**
             * If user is logged in, the user URL will have ":user_oid" in the string to replace
             * with the User OID.  If not, just get the common URL.
             */
            if (AuthenticationHelper.isAuthenticated()) {
                // For example, a "user" value ending in ":user_oid" with user oid abc ends in abc
                // instead, and "/all" is then appended for UNFILTERED.
                String userOid = User.getInstance().getOid();
                url = jsonObject.getString("user");
                url = url.replace(":user_oid", userOid);
            } else {
                url = jsonObject.getString("common");
            }

            // Append /all to the URL to get unfiltered social information
            if (modelType == Type.UNFILTERED) {
                url += "/all";
            }

        } catch (JSONException e) {
            // A missing key or invalid JSON yields null, which makes fetchSocialFeed return
            // without sending a request.
            CCLogger.warn(TAG, "getFetchSocialFeedUrl", "Unable to parse feeds " + urlString);
            url = null;
        }

        return url;
    }

    /**
     * Parse the JSON that is sent back to store the data into the database.  This also catches when
     * no more data is available to be paged.
     */
    private void parseFeedsResult(Object result){
        // Any input that is not a JSONObject is ignored without touching data or paging state.
        if(null != result && result instanceof JSONObject){
            try {
                // isFirstPage gives the same answer throughout this method, because urlToNextPage
                // changes only at the end, so the whole page is treated as first page or not.
                if (isFirstPage()) {
                    // Clear cached data if this is the root page
                    try {
                        switch (modelType) {
                            case UNFILTERED:
                                FeedItem.deleteAllUnfilteredFeeds();
                                break;
                            default:
                                FeedItem.deleteAllFilteredFeeds();
                                break;
                        };

                        data.clear();
                    }
                    catch (DatabaseException e) {
                        // If deleting the cached rows fails, the table for this type is created
                        // and data is not cleared, so new items are merged into the old list.
                        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();
                        databaseQueryHelper.createFeedItemTable(modelType == Type.UNFILTERED ? "unfiltered_feed_items" : "feed_items");
                    }
                }
                JSONObject JSONResult = (JSONObject) result;
                // getJSONArray throws when "items" is missing, which jumps to the warning below
                // and leaves hasMore and the next URL unchanged.
                JSONArray items = JSONResult.getJSONArray("items");
                FeedItem item;

                for( int i=0; i<items.length(); i++ ){
                    item = new FeedItem(items.getJSONObject(i));

                    try{
                        // contains and remove use FeedItem equality; the fresh copy is then
                        // appended, so a repeated item moves to the end.
                        if( data.contains(item) ){
                            /**
                             * Replace the old item with the current one.
                             */
                            data.remove(item);
                        }

                        data.add(item);
                        generateEntityMapping(item, entityMapping); // Keep track of what entity this FeedItem is tied to

                        // Only first-page items are written to this type's cache table; later
                        // pages stay in memory only.
                        if (isFirstPage()) {
                            item.save(modelType);
                        }
                    }
                    catch(Exception e){
                        // A failure on one item is logged and the loop continues; the item may
                        // already have been added and mapped.
                        CCLogger.warn(TAG, "parseFeedsResult", "Unable to save feed item " + item);
                    }
                }

                // Grab the URL for the next page if there is one
                if(JSONResult.has("next")) {
                    String nextUrl = JSONResult.optString("next");

                    // Persist the second page URL if current page is the root page
                    if (isFirstPage()) {
                        // The URL is saved off the UI thread. A later not-modified reply restores
                        // it from this model type's second-page setting.
                        new AsyncTask<String, Void, Void>() {
                            @Override
                            protected Void doInBackground(String... params) {
                                String nextUrl = params[0];
                                EventSetting.saveSettingValueForName(nextUrl, modelType == Type.UNFILTERED ? "unfilteredSecondPageUrl" : "secondPageUrl");
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void nothing) {
                            }
                        }.execute(nextUrl);
                    }

                    // Set after the loop and after the persistence check, so both of those still
                    // saw the first-page state.
                    urlToNextPage = nextUrl;
                    setHasMore(true);
                } else {
                    // Without a "next" link paging ends, and urlToNextPage is left as it was.
                    setHasMore(false);
                }
            }
            catch (JSONException e) {
                CCLogger.warn(TAG, "parseFeedsResult", "Unable to parse result " + result);
            }
        }
    }

    @Override
    public boolean hasMore()
    {
        return hasMore;
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    /**
     * True when no next URL is set, for example after loadWithMore(false) or before any page has
     * loaded.
     */
    private boolean isFirstPage() {
        return TextUtils.isEmpty(urlToNextPage);
    }

    public Type getModelType() {
        return modelType;
    }
}

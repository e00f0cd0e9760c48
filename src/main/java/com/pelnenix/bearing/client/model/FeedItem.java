/*
 * Holds one social-feed activity entry as a ContentValues map keyed by column names, so the same
 * map serves as the getters' backing store, the parcel payload and the database row. initFromJSON
 * flattens a server JSON item: id, verb and published become columns, while actor, object and
 * target are kept as raw JSON strings and are reparsed into Actor, FeedItemObject and Target on
 * every getter call. The likes setters reparse the object, change its likes block in memory and
 * write the whole string back into the map. save upserts by oid into one of two event-scoped
 * tables. save and the finders log an error and return early when no event is selected.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventguide.eventcompass.SocialWallModel;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedItem implements Parcelable, IUpSyncable {

	public static final String TAG = FeedItem.class.getSimpleName();

	/**
	 * Pairs with writeToParcel: the parcel carries only the ContentValues map, which
	 * FeedItem(Parcel) reads back.
	 */
	public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
	    public FeedItem createFromParcel( Parcel in ) {
	        return new FeedItem( in );
	    }

	    public FeedItem[] newArray( int size ) {
	        return new FeedItem[size];
	    }
	}; 
	
	public enum Verb {
		SHARE("share"),
		POST("post"),
		UNDEFINED("undefined");
		
		String name;
		
		private Verb(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "Post" gives UNDEFINED, as do null, empty and
		 * unknown names; callers never get null back.
		 */
		public static Verb fromName(String name) {
			if (name == null || name.isEmpty())
				return UNDEFINED;
			if (name.equals(SHARE.name))
				return SHARE;
			else if (name.equals(POST.name))
				return POST;
			else 
				return UNDEFINED;
		}
	}
	
	public enum ObjectType {
		TWEET("tweet"),
		INSTAGRAM("instagram"),
		FLICKR("flickr"),
		TEXT("text"),
		PHOTO("photo"),
		UNDEFINED("undefined");
		
		String name;
		
		private ObjectType(String name) {
			this.name = name;
		}
		
		/**
		 * Same matching rule as Verb.fromName: anything but an exact lowercase name, including
		 * null or empty, becomes UNDEFINED.
		 */
		public static ObjectType fromName(String name) {
			if (name == null || name.isEmpty())
				return UNDEFINED;
			if (name.equals(TWEET.name))
				return TWEET;
			else if (name.equals(INSTAGRAM.name))
				return INSTAGRAM;
			else if (name.equals(FLICKR.name))
				return FLICKR;
			else if (name.equals(TEXT.name))
				return TEXT;
			else if (name.equals(PHOTO.name))
				return PHOTO;
			else 
				return UNDEFINED;
		}
	}
	
	public static class Actor {

		private static final String TAG = Actor.class.toString();
		
		String body;
		String oid;
		String ident;
		String objectType;
		String displayName;
		String remoteImage;

		JSONObject JSONBody;
		
		Actor(String body) {
			this.body = body;
			init();
		}

		/**
		 * optString yields an empty string for a missing key, so after a successful parse no field
		 * is null; if parsing throws, the warning is logged and every field stays null.
		 */
		void init()  {
			try {
				JSONBody = JSONObjectInstrumentation.init(body);
				oid  = JSONBody.optString("id");
				ident  = JSONBody.optString("ident");
				objectType = JSONBody.optString("objectType");
				displayName = JSONBody.optString("displayName");
				remoteImage = JSONBody.optString("image");
			} catch (JSONException e) {
				CCLogger.warn(TAG, "init", "Unable to parse body " + body);
			}
		}

		public String getIdent() {
			return ident;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getRemoteImage() {
			return remoteImage;
		}


	}

	public static class FeedItemObject {

		private static final String TAG = FeedItemObject.class.toString();
		
		String body;
		String oid;
		String objectType;
		String content;
		String link;
		String remoteImage;
		String likesUrl;
		JSONObject JSONBody;

		JSONObject likesJson;

		/**
		 * These stay false and 0 when the body has no likes object.
		 */
		boolean likesIncludesYou;
		int likesTotalCount;

		FeedItemObject(String body) {
			this.body = body;
			init(); 
		}

		void init() {
			try {
				JSONBody = JSONObjectInstrumentation.init(body);
				oid  = JSONBody.optString("id");
				objectType = JSONBody.optString("objectType");
				content = JSONBody.optString("content");
				link = JSONBody.optString("link");
				remoteImage = JSONBody.optString("image");

				// optJSONObject gives null when the key is absent or not an object. Otherwise
				// likesJson is the same instance nested inside JSONBody, so a put on it also
				// changes JSONBody, which the likes setters rely on.
				likesJson = JSONBody.optJSONObject("likes");
				if (likesJson != null) {
					likesUrl = likesJson.optString("likesUrl");
					likesIncludesYou = likesJson.optBoolean("includesYou");
					likesTotalCount = likesJson.optInt("totalItems");
				}
			} catch (JSONException e) {
				CCLogger.warn(TAG, "init", "Unable to parse body " + body);
			}
		}

		public JSONObject getJSONBody() {
			return JSONBody;
		}

		public ObjectType getObjectType() {
			return ObjectType.fromName(objectType);
		}

		public String getContent() {
			return content;
		}

		public String getLink() {
			return link;
		}

		public String getRemoteImage() {
			return remoteImage;
		}

		public JSONObject getLikesJson() {
			return likesJson;
		}

		public String getLikesUrl() {
			return likesUrl;
		}

		public boolean getLikesIncludesYou() {
			return likesIncludesYou;
		}

		public int getLikesTotalCount() {
			return likesTotalCount;
		}

		/**
		 * TextUtils.isEmpty treats both null and an empty string as empty, so a body without an
		 * image key, or one that failed to parse, returns false.
		 */
		public boolean imageExist() {
			return (!TextUtils.isEmpty(getRemoteImage()));
		}

	}

	public static class Target {

		private static final String TAG = Target.class.toString();

		String body;
		String oid;
		String objectType;
		String displayName;

		Target(String body) {
			this.body = body;
			init();
		}

		/**
		 * Unlike Actor and FeedItemObject, the parsed JSONObject is local and not kept after init.
		 */
		private void init() {
			try {
				JSONObject JSONBody = JSONObjectInstrumentation.init(body);
				oid = JSONBody.optString("id");
				objectType = JSONBody.optString("objectType");
				displayName = JSONBody.optString("displayName");
			} catch (JSONException e) {
				CCLogger.warn(TAG, "init", "Unable to parse body " + body);
			}
		}

		public String getOid() {
			return oid;
		}

		public String getObjectType() {
			return objectType;
		}
	}

	/**
	 * The only instance state. Keys used in this class are oid, pk, verb, published, actor,
	 * object, target, created_at and updated_at.
	 */
	ContentValues mContentValues;
	
	public FeedItem() {
		mContentValues = new ContentValues();
	}
	
	public FeedItem(JSONObject item) {
		this();
		initFromJSON(item);
	}
	
	private void initFromJSON(final JSONObject item) {
		try {
			// getString throws when id is missing, which skips every later step, so the item has
			// no oid and save ignores it.
			setOid(item.getString("id"));
			setVerb(Verb.fromName(item.optString("verb")));
			// If stringToDate yields null, putUTC stores a null published column instead of
			// leaving the key unset.
			setPublished(DateUtility.stringToDate(item.optString("published")));

			// has() guards absence, but getJSONObject still throws for a non-object value;
			// sections run in order actor, object, target, so a bad actor also drops object and
			// target.
			if (item.has("actor")) {
				Object actor = item.getJSONObject("actor");
				setActor(JSONObjectInstrumentation.toString((JSONObject) actor));
			}
			if (item.has("object")) {
				Object object = item.getJSONObject("object");
				setObject(JSONObjectInstrumentation.toString((JSONObject) object));
			}
			if (item.has("target")) {
				Object target = item.getJSONObject("target");
				setTarget(JSONObjectInstrumentation.toString((JSONObject) target));
			}
			
		} catch (JSONException e) {
			CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + item);
		}
	}

	/**
	 * The given map is used directly, so later setters write into the caller's instance.
	 */
	public FeedItem(ContentValues contentValues) {
		this.mContentValues = contentValues;
	}
	
	public FeedItem(Parcel in) {
		mContentValues = in.readParcelable( ContentValues.class.getClassLoader() );
	}
	
	/**
	 * Builds a JSON-shaped string by concatenation from id, verb and the raw section bodies;
	 * published and the timestamps are left out. A null oid prints as "null" inside quotes, e.g.
	 * {"id":"null","verb":"undefined"}.
	 */
	public String toString() {
		String value = "{\"id\":\"" + getOid() + "\",\"verb\":\"" + getVerb().getName() + "\"";
		
		Actor actor = getActor();
		if (actor != null) {
			value += ",\"actor\":" + actor.body;
		}

		FeedItemObject feedItemObject = getObject();
		if (feedItemObject != null) {
			value += ",\"object\":" + feedItemObject.body;
		}

		Target target = getTarget();
		if (target != null) {
			value += ",\"target\":" + target.body;
		}
		
		value += "}";
		
		return value;
	}

	public String getOid() {
		return mContentValues.getAsString("oid");
	}

	public void setOid(String oid) {
		mContentValues.put("oid", oid);
	}

	/**
	 * Returns 0 when no pk has been stored, such as for items built from JSON.
	 */
	public long getId() {
		Long toReturn = mContentValues.getAsLong("pk");
		return toReturn == null ? 0 : toReturn;
	}

	public void setId(long pk) {
		mContentValues.put("pk", pk);
	}
		
	public Date getCreatedAt() {
		return getAsUTCDate("created_at");
	}

	public void setCreatedAt(Date value) {
		putUTC("created_at", value);
	}

	public void setUpdatedAt(Date value) {
		putUTC("updated_at", value);
	}

	public Date getAsUTCDate(String key) {
		return SyncDateHelper.getDate(mContentValues.getAsString(key), DateFormatterConstants.UTC_TZ);
	}

	/**
	 * A null date calls putNull, so an update writes NULL into that column rather than keeping the
	 * old value.
	 */
	public void putUTC(String key, Date value) {
		if (value != null) {
			String formattedDate = SyncDateHelper.formatForDB(value, DateFormatterConstants.UTC_TZ);
			mContentValues.put(key, formattedDate);
		} else {
			mContentValues.putNull(key);
		}
	}
	
	public Verb getVerb() {
		String value = mContentValues.getAsString("verb");
		return Verb.fromName(value);
	}

	/**
	 * Expects a non-null Verb; initFromJSON always passes one because fromName never returns null.
	 */
	public void setVerb(Verb verb) {
		mContentValues.put("verb", verb.getName());
	}
	
	public Date getPublished() {
		return getAsUTCDate("published");
	}

	public void setPublished(Date published) {
		putUTC("published", published);
	}
	
	/**
	 * A fresh Actor is parsed on each call; edits to the returned object are not written back to
	 * the map.
	 */
	public Actor getActor() {
		String actor = mContentValues.getAsString("actor");
		return actor == null ? null : new Actor(actor);
	}

	public void setActor(String actor) {
		mContentValues.put("actor", actor);
	}

	public FeedItemObject getObject() {
		String object = mContentValues.getAsString("object");
		return object == null ? null : new FeedItemObject(object);
	}

	public void setObject(String object) {
		mContentValues.put("object", object);
	}
	
	public Target getTarget() {
		String target = mContentValues.getAsString("target");
		return target == null ? null : new Target(target);
	}

	public void setTarget(String target) {
		mContentValues.put("target", target);
	}

	/**
	 * Requires an object column whose body parses. The likes value of the argument replaces the
	 * body's likes key; if the argument has no likes key, get throws, the error is logged and the
	 * column is unchanged.
	 */
	public void setLikes(JSONObject likesJson) {
		try {
			FeedItemObject object = getObject();

			JSONObject objectBody = object.getJSONBody().put("likes", likesJson.get("likes"));

			setObject(JSONObjectInstrumentation.toString(objectBody));

		} catch (JSONException e) {
			CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
		}
	}

	public void setLikesCount(int likesCount) {
		try {
			FeedItemObject object = getObject();

			// Requires an existing likes block in the object body. The count changes in the map
			// only, so save must be called to persist it.
			JSONObject likes = object.getLikesJson().put("totalItems", likesCount);

			JSONObject objectBody = object.getJSONBody().put("likes", likes);

			setObject(JSONObjectInstrumentation.toString(objectBody));

		} catch (JSONException e) {
			CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
		}
	}

	public void setLikesIncludesYou(boolean includesYou) {
		try {
			FeedItemObject object = getObject();

			JSONObject likes = object.getLikesJson().put("includesYou", includesYou);

			JSONObject objectBody = object.getJSONBody().put("likes", likes);

			setObject(JSONObjectInstrumentation.toString(objectBody));

		} catch (JSONException e) {
			CCLogger.error(TAG, "setLikesCount", "Unable to put likes includesYou", e);
		}
	}
	
	/**
	 * A POST verb marks a social wall entry, and SHARE below marks an event post.
	 */
	public boolean isSocialWallItem() {
		return Verb.POST == getVerb();
	}
	
	public boolean isEventPostItem() {
		return Verb.SHARE == getVerb();
	}

	/**
	 * Upserts by oid. Items with a null or empty oid are silently skipped. An update runs
	 * synchronously on the caller's thread, while an insert runs in the background, so the row may
	 * not exist yet when this method returns.
	 */
	public void save(String tableName) {
		if (Event.getSelectedEventJSON() == null) {
			 CCLogger.error(TAG, "save FeedItem with tableName: " + tableName, "Unable to perform query without a selected event");   
			 return;
		}
		
		Date now = new Date();
		if(!StringUtility.isNullOrEmpty(getOid())) {
			FeedItem existingItem = findFirstByOid(getOid(), tableName);
			if (existingItem != null){
				setUpdatedAt(now);
				// Copying the stored pk and created_at keeps the row's original creation time
				// through every update.
				setId(existingItem.getId());
				setCreatedAt(existingItem.getCreatedAt());
				StorageManager.getInstance().getDatabaseQueryHelper().update(DBContextType.EVENT, tableName, mContentValues, String.format("%s = ?", "oid") , new String[] {getOid()});
			} else {
				setUpdatedAt(now);
				setCreatedAt(now);
				// Drops any pk so none is sent with the insert.
				mContentValues.remove("pk");
				// The task reads mContentValues by reference when it runs, so setters called after
				// save but before the insert executes can still reach the inserted row.
				AsyncTask<String, Void, Long> insertTask = new AsyncTask<String, Void, Long>() {

					@Override
					protected Long doInBackground(String... params) {
						String tableName = params[0];
						return  StorageManager.getInstance().getDatabaseQueryHelper().insert(DBContextType.EVENT, tableName, mContentValues);
					}
				};
			    // Runs on AsyncTask's shared thread pool through the instrumentation wrapper; the
			    // returned row id is not used.
			    AsyncTaskInstrumentation.executeOnExecutor(insertTask, AsyncTask.THREAD_POOL_EXECUTOR, tableName);
			}
		}
	}
	
	public void save(SocialWallModel.Type type) {
		String tableName = tableNameForType(type);
		save(tableName);
	}
	
	/**
	 * Only UNFILTERED maps to unfiltered_feed_items; every other type maps to feed_items.
	 */
	public static String tableNameForType(SocialWallModel.Type type) {
		String tableName = "feed_items";
		switch (type) {
		case UNFILTERED:
			tableName = "unfiltered_feed_items";
			break;
		default:
			tableName = "feed_items";
		}
		return tableName;
	}
	
	/**
	 * Returns the first row matching the oid, or null when nothing matches, no event is selected
	 * or the query throws; exceptions are swallowed, so these three cases can't be told apart. The
	 * cursor is always closed in finally.
	 */
	public static FeedItem findFirstByOid(String oid, String tableName) {
		if (Event.getSelectedEventJSON() == null) {
			 CCLogger.error(TAG, "save FeedItem with tableName: " + tableName, "Unable to perform query without a selected event");   
			 return null;
		}
		Cursor cursor = null;
		try {
			 cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContextType.EVENT, true, tableName, null, String.format("%s = ?", "oid"), new String[] {oid}, null, null, null, null);			
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues cv = new ContentValues();
				DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);
				return new FeedItem(cv);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {}
		}
		return null;
		
	}

	/**
	 * Never returns null. Each row is copied into its own ContentValues; if an exception occurs
	 * partway, the rows already read are still returned.
	 */
	private static List<FeedItem> getFeedItemsByCriteria(String tableName, String where, String[] selectionArguments) {
		List<FeedItem> feedItems = new ArrayList<FeedItem>();

		if (Event.getSelectedEventJSON() == null) {
			CCLogger.error(TAG, "getFeedItemsByCriteria with tableName = " + tableName + ", selection = " + where + ", selectionArgs = " + selectionArguments);
			return feedItems;
		}

		Cursor cursor = null;
		try {
			cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(DBContextType.EVENT, true, tableName, null, where, selectionArguments, null, null, null, null);			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ContentValues cv = new ContentValues();
					DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);
					FeedItem feedItem = new FeedItem(cv);
					feedItems.add(feedItem);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			try {
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {}
		}
		return feedItems;
	}

	public static List<FeedItem> getAllFeedItems() {
		return getFeedItemsByCriteria("feed_items", null, null);
	}

	public static List<FeedItem> getSocialWallItems() {
		// The verb name is inlined as a quoted literal, so no selection arguments are passed.
		String selection = String.format("%s='%s'", "verb", Verb.POST.getName());
		return getFeedItemsByCriteria("feed_items", selection, null);
	}

	public static List<FeedItem> getAllUnfilteredFeedItems() {
		return getFeedItemsByCriteria("unfiltered_feed_items", null, null);
	}

	@Override
	public JSONObject getSyncable() {
		return null;
	}

	@Override
	public void onSyncSuccess(Object body) {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// Only the map is written; it is the whole state needed to rebuild the item.
		dest.writeParcelable( mContentValues, 0);
	}

	/**
	 * Returns the count from deleteAll; unlike the finders, there is no selected-event check.
	 */
	public static int deleteAllUnfilteredFeeds() {
		return StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContextType.EVENT, "unfiltered_feed_items");
	}

	public static int deleteAllFilteredFeeds() {
		return StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContextType.EVENT, "feed_items");
	}

	/**
	 * Removes share rows from feed_items only; post rows and the unfiltered table are untouched.
	 */
	public static void deleteAllEventShareInFilteredFeeds() {
		String where = String.format("%s=?", "verb");
		StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContextType.EVENT, "feed_items", where, new String[] { Verb.SHARE.getName()});
	}

	/**
	 * Clears includesYou on share rows of the unfiltered table. Rows without a likes block are
	 * skipped because setLikesIncludesYou needs one. Rows loaded from the table already have an
	 * oid, so each save finds the existing row and takes the synchronous update path.
	 */
	public static void clearLikesIncludesYouInUnfilteredFeeds() {
		String where = String.format("%s=?", "verb");
		List<FeedItem> feedItems = FeedItem.getFeedItemsByCriteria("unfiltered_feed_items", where, new String[] { Verb.SHARE.getName()});
		for (FeedItem feedItem : feedItems) {
			FeedItemObject object = feedItem.getObject();
			if (object == null || object.getLikesJson() == null)
				continue;
			feedItem.setLikesIncludesYou(false);
			feedItem.save("unfiltered_feed_items");
		}
	}

	/**
	 * Equality depends on oid alone, so two items with different pk or content but the same oid
	 * are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// An item with a null oid equals only itself through the identity check, never another
		// null-oid item.
		if (getOid() == null)
			return false;
		FeedItem other = (FeedItem) obj;
		if (!getOid().equals(other.getOid()))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals: a null oid hashes to 31, and oid "a" gives 31 * 1 + 97 = 128.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getOid() == null) ? 0 : getOid().hashCode());
		return result;
	}

}

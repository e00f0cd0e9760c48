/*
 * Connects bookmark image buttons in list rows to stored bookmarks for one table. Rows are JSON
 * objects whose "favoriteOid" value is JSONObject.NULL when not bookmarked and any other value
 * when bookmarked. initButton must run first to attach a BookmarkMetadata tag, and loadBookmark
 * then fills that tag with the row's oid and position, sets the button's selected state and
 * installs a BookmarkListener. On click the listener toggles the stored bookmark through Bookmark,
 * logs a metric, flips the row's JSON so a rebind shows the new state, and refreshes the adapter.
 * toggleBookmarkSingleAsync offers a separate background path that creates or deletes a bookmark
 * and syncs it.
 */
package com.pelnenix.bearing.client.eventguide.bookmark;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkHelper {

	private static final String TAG = BookmarkHelper.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_LIST;

	private String tableName;
	private int buttonResource;
	public FragmentActivity context;
	/**
	 * Can be set from outside; otherwise the click listener looks it up once by the
	 * "access_handler" fragment tag and caches it here.
	 */
	public AccessHandler accessHandler;

	public BookmarkHelper(FragmentActivity context, String tableName, int buttonResource) {
		super();
		this.context = context;
		this.setTableName(tableName);
		this.setButtonResource(buttonResource);
	}

	/**
	 * Leaves the table name and context null, so clicks made through a helper built this way skip
	 * the access handler lookup and toggle with a null table name.
	 */
	public BookmarkHelper() {
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getButtonResource() {
		return buttonResource;
	}

	public void setButtonResource(int buttonResource) {
		this.buttonResource = buttonResource;
	}

	/**
	 * A row counts as bookmarked only when "favoriteOid" is present and not JSONObject.NULL; a
	 * missing key makes get throw, and that is treated as not bookmarked.
	 */
	private boolean isBookmark(JSONObject rowItem) {
		boolean isBookmarked = false;

		if (rowItem != null) {
			try {
				if (rowItem.get("favoriteOid") != JSONObject.NULL)
					isBookmarked = true;
			} catch (JSONException e) {
			}
		}

		return isBookmarked;
	}

	/**
	 * Returns true if the newly toggled bookmark is bookmarked.
	 */
	public boolean toggleBookmark(String oid) {
		// A null oid returns false without touching storage.
		return oid != null && Bookmark.toggleBookmark(tableName, oid);
	}

	public void initButton(ImageButton bookmark) {
		BookmarkMetadata data = new BookmarkMetadata();
		bookmark.setTag(data);
	}

	/**
	 * Returns false and changes nothing unless the button, the row and its "favoriteOid" key all
	 * exist and initButton has already set the metadata tag.
	 */
	public boolean loadBookmark(ImageButton bookmark, JSONObject rowItem, int rowPosition, ADataSourceAdapter adapter) {
		boolean didLoad = false;

		if (bookmark != null && rowItem != null && rowItem.has("favoriteOid")) {
			BookmarkMetadata data = (BookmarkMetadata) bookmark.getTag();
			if (data != null) {
				data.oid = rowItem.optString("oid");
				data.position = rowPosition;

				boolean isBookmark = isBookmark(rowItem);
				if (isBookmark) {
					bookmark.setSelected(true);
				} else {
					bookmark.setSelected(false);
				}

				bookmark.setOnClickListener(new BookmarkListener(adapter, rowItem));
				didLoad = true;
			}
		}

		return didLoad;
	}

	/**
	 * Only creation is tracked: for true it logs EVENT_BOOKMARK_CREATED and returns it, and for
	 * false it logs nothing and returns null.
	 */
	public static TrackedActionType logMetric(boolean isBookmark, TrackedParameterContext context, String tableName, String oid) {
		TrackedActionType actionType = null;
		if (isBookmark) {
			actionType = TrackedActionType.EVENT_BOOKMARK_CREATED;
		}

		if (isBookmark) {
			AnalyticsEngine.logBookmarkMetrics(actionType, context, tableName, oid);
		}

		return actionType;
	}

	public boolean bookmarkSingle(String tableName, String oid) {
		return Bookmark.createBookmarkAndSync(tableName, oid);
	}

	public boolean unBookmarkSingle(String tableName, String oid) {
		return Bookmark.deleteBookmarkAndSync(tableName, oid);
	}

	public void toggleBookmarkSingleAsync(String tableName, String oid, boolean shouldBookmark) {
		// The flag is stored through init because the anonymous task has no constructor; params[0]
		// is the table name and params[1] the oid, in the order built below.
		AsyncTask<String, Void, Void> task = (new AsyncTask<String, Void, Void>() {
			boolean shouldBookmark;

			public AsyncTask<String, Void, Void> init(boolean bookmark) {
				shouldBookmark = bookmark;
				return this;
			}

			@Override
			protected Void doInBackground(String... params) {
				if (shouldBookmark) {
					bookmarkSingle(params[0], params[1]);
				} else {
					unBookmarkSingle(params[0], params[1]);
				}

				return null;
			}
		}).init(shouldBookmark);
		Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
		String[] params = {tableName, oid};
		// task is always an AsyncTask, so the instrumented executeOnExecutor call in the else
		// branch is the one that runs.
		if (!(task instanceof AsyncTask)) {
			task.executeOnExecutor(executor, params);
		} else {
			AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) task, executor, params);
		}
	}

	class BookmarkListener implements View.OnClickListener {

		ADataSourceAdapter adapter;
		JSONObject rowItem;

		BookmarkListener(ADataSourceAdapter adapter, JSONObject rowItem) {
			super();
			this.adapter = adapter;
			this.rowItem = rowItem;
		}

		@Override
		public void onClick(View v) {

			if (DEBUG)
				CCLogger.log(TAG, "onClick: bookmark clicked!");

			BookmarkMetadata data = (BookmarkMetadata) v.getTag();
			if (data == null) {

				if (DEBUG)
					CCLogger.log(TAG, "onClick: nothing to do");

			} else {

				if (null == accessHandler && null != context) {
					accessHandler = (AccessHandler) context.getSupportFragmentManager().findFragmentByTag("access_handler");
				}

				// Runs on every click where a handler is found, before the bookmark is toggled.
				if (null != accessHandler) {
					accessHandler.redirectToLoginPage(true, "loginToSyncBookmarks", null, null);
				}

				handleBookmarkSelection(v);

				// flip the row's bookmark state so the list shows the new value
				try {
					// The row is flipped no matter what toggleBookmark returned; a missing key
					// reads as null here, not JSONObject.NULL, so it is cleared.
					if (rowItem.opt("favoriteOid") == JSONObject.NULL) {

						// mark it as a bookmark
						rowItem.remove("favoriteOid");
						rowItem.put("favoriteOid", true);
					} else {

						// clear the bookmark
						rowItem.remove("favoriteOid");
						rowItem.put("favoriteOid", JSONObject.NULL);
					}
				} catch (JSONException e) {
					// swallowed silently
				}
				adapter.notifyDataSetChanged();
			}
		}

		protected void handleBookmarkSelection(View view) {
			ImageButton bookmark = (ImageButton) view;
			BookmarkMetadata data = (BookmarkMetadata) view.getTag();
			if (data == null) {

				if (DEBUG)
					CCLogger.log(TAG, "onClick: nothing to do");

			} else {
				// Uses the outer helper's tableName, so the listener follows whatever table the
				// helper has at click time.
				boolean isBookmarked = toggleBookmark(data.oid);

				BookmarkHelper.logMetric(isBookmarked, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, data.oid);
				bookmark.setSelected(isBookmarked);
			}
		}
	}

	/**
	 * Kept as the button's tag: initButton creates it, loadBookmark fills it, and the click
	 * handlers read the oid back from it.
	 */
	public static class BookmarkMetadata {
		public String oid;

		public int position;
	}
}

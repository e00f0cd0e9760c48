/*
 * Talks to the players endpoint of the game server for one event. Each constructor except the
 * JSON-only one sends its request at once and keeps the response in json. save then writes that
 * response into the player and player_progress tables through the content resolver, replacing the
 * event's rows. The URL is built from the environment, the event and, when set, the player uuid.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerProgress;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.pelnenix.util.StringUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerJSON extends JSONRequester {

	private static final String TAG = PlayerJSON.class.getSimpleName();

	/**
	 * Shared and mutable: PlayerJSON(eventOid) sends it as is, and Player copies it before adding
	 * Access-Token.
	 */
	public static final Map<String, String> HEADERS = new HashMap<String, String>();
	static {
		HEADERS.put("Content-Type", "application/json");
		HEADERS.put("Cache-Control", "no-cache");
	}

	private String eventOid;

	private String playerUUID;

	/**
	 * Server response, or the given object; null when the request failed, which makes save throw.
	 */
	private JSONObject json;

	/**
	 * Wraps JSON already fetched and sends no request.
	 */
	public PlayerJSON(JSONObject json) {
		this.json = json;
	}

	/**
	 * Used for merging an anonymous player into a registered one.
	 */
	public PlayerJSON(Map<String, String> headers, String eventOid, JSONObject oldPlayerJSON) {
		// The body is non-null, so Volley sends a POST to the players URL without a uuid segment.
		super(headers);
		this.eventOid = eventOid;
		json = requestJson(oldPlayerJSON);
	}

	/**
	 * Posts an empty object with default headers only, which Player.loadCurrentPlayer uses to
	 * create an anonymous player.
	 */
	public PlayerJSON(String eventOid) {
		super(HEADERS);
		this.eventOid = eventOid;
		json = requestJson(new JSONObject());
	}

	/**
	 * No body, so this is a GET to players/<uuid>.
	 */
	public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID) {
		super(headers);
		this.eventOid = eventOid;
		this.playerUUID = playerUUID;
		json = requestJson();
	}

	/**
	 * Sends a PUT of {"player": {...}} to players/<uuid>; a JSONException from building it
	 * propagates before any request.
	 */
	public PlayerJSON(Map<String, String> headers, String eventOid, String playerUUID, boolean playerVisibility, boolean optOut) throws JSONException {
		super(headers);
		this.eventOid = eventOid;
		this.playerUUID = playerUUID;
		JSONObject update = buildUpdateRequest(playerVisibility, optOut);
		json = requestJson(update, Request.Method.PUT);
	}

	JSONObject buildUpdateRequest(boolean playerVisibility, boolean optOut) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONObject jsonPlayer = new JSONObject();
		jsonPlayer.put("player_visible", playerVisibility);
		jsonPlayer.put("game_opt_out", optOut);
		jsonObject.put("player", jsonPlayer);
		return jsonObject;
	}

	/**
	 * False when the request produced no JSON, so save would throw.
	 */
	public boolean hasResponse() {
		return json != null;
	}

	@Override
	public String getUrl() {
		// Production adds nothing to the host; other environments insert "." plus the string
		// resource. With event "e1" and uuid "u1", the path ends /games/e1/players/u1, and an
		// empty uuid drops the last segment.
		String environmentForUrl;
		Environment environment = ApplicationDelegate.getEnvironment();
		switch (environment) {
			case PRODUCTION:
				environmentForUrl = "";
				break;
			default:
				environmentForUrl = "." + ApplicationDelegate.getContext().getString(R.string.cc_environment);
				break;
		}
		return new StringBuilder().append("https://game").append(environmentForUrl).append(".pelnenix.com/games/").append(eventOid).append("/players").append((!TextUtils.isEmpty(playerUUID)) ? ("/" + playerUUID) : "").toString();
	}

	/**
	 * Throws IllegalArgumentException when the response or resolver is missing, and ignores a
	 * response without "player". Rows are keyed on the event_oid in the response, not on the
	 * eventOid field. Progress is replaced only when the response has both progress and a
	 * non-empty uuid, and an empty array deletes all rows and inserts none.
	 */
	public void save(ContentResolver contentResolver) throws JSONException {
		if (json == null || contentResolver == null) {
			throw new IllegalArgumentException();
		}

		if (json.has("player")) {
			JSONObject jsonPlayer = json.getJSONObject("player");
			String eventOID = jsonPlayer.getString("event_oid");
			// Parsing runs before the delete, so a player object without player_visible throws
			// before the old row is touched.
			ContentValues playerValues = Player.parse(jsonPlayer);

			// Deleting the old player
			contentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?", new String[] { eventOID });
			// Inserting the new one
			contentResolver.insert(GameContentProvider.getUri("player"), playerValues);

			if (jsonPlayer.has("progress")) {
				// opt returns null for an absent key. The plain uuid from the response goes into
				// the progress rows, unlike the encrypted one in the player row.
				Object playerUUID = jsonPlayer.opt("uuid");
				if (!StringUtility.isNullOrEmpty(playerUUID)) {
					JSONArray jsonProgress = jsonPlayer.getJSONArray("progress");
					try {
						// Deleting the old progress
						contentResolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?", new String[] { eventOID });
						// Inserting the new ones
						int size = jsonProgress.length();
						// Built in full before bulkInsert. A JSONException from any entry
						// propagates after the old progress is deleted and the player row
						// replaced; only SQLiteException is caught here.
						ContentValues[] progressValues = new ContentValues[size];
						JSONObject jsonProgressObj;
						for (int i = 0; i < size; i++) {
							jsonProgressObj = jsonProgress.getJSONObject(i);
							progressValues[i] = PlayerProgress.parse(eventOID, playerUUID.toString(), jsonProgressObj);
						}
						contentResolver.bulkInsert(GameContentProvider.getUri("player_progress"), progressValues);
					} catch (SQLiteException e) {
						CCLogger.error(TAG, "save", "There was an error saving the player progress.", e);
					}
				}
			}
		}

	}
}

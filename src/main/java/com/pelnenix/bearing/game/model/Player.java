/*
 * Keeps one player's row for an event and tracks the current player in a static field that
 * loadPlayerFromDb replaces. Every server call goes through PlayerJSON. Its save rewrites the
 * player and player_progress rows through the content resolver, and the static field is then
 * nulled and read back from the database. The uuid and anonymous access token are stored encrypted
 * by SecurePlayer and decrypted on each read. loadCurrentPlayer must run before getCurrentPlayer
 * returns anything, and it asks the server to create an anonymous player when none is stored.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.SecureKey;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.bearing.game.model.json.PlayerJSON;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Base64Encoder;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends SecureKey {

	private static final String TAG = Player.class.getSimpleName();

	/**
	 * Current player shared by all static and instance methods. loadPlayerFromDb writes it, either
	 * to a new Player or to null, and resetCurrentPlayer, reloadProgress and update set it to null
	 * before reloading.
	 */
	private static Player player;

	/**
	 * Column values of this instance; uuid and anonymous_access_token are held in their encrypted
	 * Base64 form.
	 */
	private ValueStore values;

	public Player(ContentValues values) {
		this.values = new ValueStore();
		this.values.setValues(values);
	}

	/**
	 * Converts a server player object into a row for the player table. uuid and token are
	 * encrypted per column, and encrypt returns null on failure, so a failed encryption stores
	 * null. A missing rank becomes -1 and a missing score becomes 0. player_visible and
	 * game_opt_out must be present, or getBoolean throws JSONException.
	 */
	public static ContentValues parse(JSONObject json) throws JSONException {
		SecurePlayer secureKey = new SecurePlayer();

		ContentValues values = new ContentValues(7);
		values.put("event_oid", json.isNull("event_oid") ? null : json.getString("event_oid"));
		values.put("uuid", json.isNull("uuid") ? null : secureKey.encrypt("uuid", json.getString("uuid")));
		values.put("anonymous_access_token", json.isNull("anonymous_access_token") ? null : secureKey.encrypt("anonymous_access_token", json.getString("anonymous_access_token")));
		values.put("rank", json.isNull("rank") ? -1 : json.getInt("rank"));
		values.put("score", json.isNull("score") ? 0 : json.getInt("score"));
		values.put("player_visible", json.getBoolean("player_visible"));
		values.put("game_opt_out", json.getBoolean("game_opt_out"));

		return values;
	}

	/**
	 * Merges this anonymous player into the registered player identified by the given access token.
	 */
	public Player merge(ContentResolver contentResolver, String accessToken, String eventOid) throws JSONException {
		// Stays null on every early exit, so null tells the caller that no merged player was
		// loaded.
		Player player = null;

		if (TextUtils.isEmpty(accessToken)) {
			CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - registered player access token not set.");
		} else {
			// Read and decrypted from this instance, not from the static current player.
			String anonymousAccessToken = getAnonymousAccessToken();

			if (TextUtils.isEmpty(anonymousAccessToken)) {
				CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - anonymous player access token not set.");
			} else {
				// Body is {"player": {"anonymous_access_token": ...}}. Because the body is
				// non-null and no verb is given, Volley sends it as a POST to the players URL
				// without a uuid.
				JSONObject jsonObject = new JSONObject();
				JSONObject jsonPlayer = new JSONObject();

				try {
					jsonPlayer.put("anonymous_access_token", anonymousAccessToken);
					jsonObject.put("player", jsonPlayer);
				} catch (JSONException e) {
					CCLogger.warn(TAG, "merge", "Unable to merge anonymous player - " + e.getMessage());
				}


				try {
					// The constructor sends the request right away with the registered user's
					// token as Access-Token, blocking this thread for up to 8 seconds.
					PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, jsonObject);
					// Deletes the existing player once the server has answered the merge
					if (playerJSON.hasResponse()) {
						clearCurrentPlayer(contentResolver);
					}
					// With a response, save replaces the player and progress rows for the
					// event_oid in the response. Without one, it throws IllegalArgumentException,
					// which is caught below.
					playerJSON.save(contentResolver);
					// On failure null is returned and the anonymous player is kept.
					// IllegalArgumentException comes from save when the request produced no JSON.
					player = loadCurrentPlayer(contentResolver, eventOid);
				} catch (IllegalArgumentException e) {
					CCLogger.error(TAG, "merge", "Failed to merge player.", e);
				}
			}
		}

		return player;
	}

	/**
	 * Loads current player based on the selected event OID. If player is not already created, it will
	 * automatically create the anonymous player for the event.
	 */
	public static synchronized Player loadCurrentPlayer(ContentResolver contentResolver, String eventOid) {
		// Starts the attempt counter at zero. Being static synchronized, it serialises callers on
		// the class lock; the private overload is reached only through here.
		return loadCurrentPlayer(contentResolver, eventOid, 0);
	}

	private static Player loadCurrentPlayer(ContentResolver gameCR, String eventOid, int attempts) {
		Player player = null;

		if (attempts > 5) {
			CCLogger.warn(TAG, "loadCurrentPlayer", "Unable to load current player - max attempts reached.");
		} else {
			loadPlayerFromDb(gameCR, eventOid);

			if (Player.player == null) {
				try {
					// Posts an empty object with default headers only. If the request yields
					// nothing, save throws IllegalArgumentException, and no further round runs.
					PlayerJSON playerJSON = new PlayerJSON(eventOid);
					playerJSON.save(gameCR);
					try {
						// Wait a sec
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Interrupted; retry anyway
					}
					loadCurrentPlayer(gameCR, eventOid, ++attempts);
				} catch (JSONException e) {
					CCLogger.warn(TAG, "loadCurrentPlayer", "Failed to load player - " + e.getMessage());
				} catch (IllegalArgumentException e) {
					CCLogger.error(TAG, "loadCurrentPlayer", "Failed to load player.", e);
				}
			}
			player = Player.player;
		}

		return player;
	}

	/**
	 * Replaces the static current player with the first row matching the event, or with null when
	 * no row matches. All seven columns are copied as strings.
	 */
	private static void loadPlayerFromDb(ContentResolver gameCR, String eventOid) {
		Cursor query = gameCR.query(
				GameContentProvider.getUri("player"),
				new String[] {
						"event_oid",
						"uuid",
						"anonymous_access_token",
						"rank",
						"score",
						"player_visible",
						"game_opt_out" },
				"event_oid = ?",
				new String[] { eventOid },
				null);
		try {
			if (query != null && query.moveToFirst()) {
				ContentValues values = new ContentValues(7);
				DatabaseUtils.cursorStringToContentValues(query, "event_oid", values);
				DatabaseUtils.cursorStringToContentValues(query, "uuid", values);
				DatabaseUtils.cursorStringToContentValues(query, "anonymous_access_token", values);
				DatabaseUtils.cursorStringToContentValues(query, "rank", values);
				DatabaseUtils.cursorStringToContentValues(query, "score", values);
				DatabaseUtils.cursorStringToContentValues(query, "player_visible", values);
				DatabaseUtils.cursorStringToContentValues(query, "game_opt_out", values);
				player = new Player(values);
			} else {
				player = null;
			}
		} finally {
			// The cursor is closed in every case, including when building the Player throws.
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * A zero delete count is only logged, never raised.
	 */
	public static void clearPlayer(ContentResolver contentResolver, String eventOid) {
		int deleted = contentResolver.delete(GameContentProvider.getUri("player"), "event_oid = ?", new String[] { eventOid });
		if (deleted < 1) {
			CCLogger.warn(TAG, "clearPlayer", "Player record not deleted for " + eventOid);
		}
	}

	public static void clearPlayerProgress(ContentResolver contentResolver, String eventOid) {
		int deleted = contentResolver.delete(GameContentProvider.getUri("player_progress"), "event_oid = ?", new String[] { eventOid });
		if (deleted < 1) {
			CCLogger.warn(TAG, "clearPlayerProgress", "Player progress not deleted for " + eventOid);
		}
	}

	/**
	 * Deletes the locally stored player and progress for the current event
	 * and clears the current player reference.
	 */
	public static void clearCurrentPlayer(ContentResolver contentResolver) {
		// Falls back to the selected event when no player is loaded, so the method works before
		// loadCurrentPlayer has run.
		String eventOid = player != null ? player.getEventOid() : Event.getSelectedEventOid();

		clearPlayer(contentResolver, eventOid);
		clearPlayerProgress(contentResolver, eventOid);

		resetCurrentPlayer();
	}

	/**
	 * Clean current player reference.
	 */
	public static void resetCurrentPlayer() {
		player = null;
	}

	/**
	 * Reloads the player progress.
	 *
	 * @return true if progress was reloaded, false otherwise
	 */
	public synchronized boolean reloadProgress(ContentResolver contentResolver, String eventOid) {
		return reloadProgress(contentResolver, eventOid, 0);
	}

	/**
	 * Acts only while the preferences flag asks for a reload. With no token, it sleeps a second
	 * and retries for attempts 0 to 5, re-reading the token each time. Once a token exists, one
	 * GET is made, and the finally block clears the flag even when the request or save fails.
	 */
	private boolean reloadProgress(ContentResolver contentResolver, String eventOid, int attempts) {
		boolean success = false;

		if (attempts > 5) {
			CCLogger.warn(TAG, "reloadProgress", "Unable to reload player progress - max attempts reached.");
		} else if (PreferencesHelper.shouldReloadPlayerProgress(eventOid)) {
			// The signed-in user's token if authenticated, otherwise this player's decrypted
			// anonymous token.
			String accessToken = getAccessToken();

			if (TextUtils.isEmpty(accessToken)) {
				CCLogger.warn(TAG, "loadCurrentPlayer", "Could not reload progress - accessToken = " + accessToken + ", retrying in 1 second.");

				try {
					// Wait a sec
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Interrupted; retry anyway
				}
				success = reloadProgress(contentResolver, eventOid, ++attempts);
			} else {
				// Sends a GET to players/<uuid> at once; a null response makes save throw
				// IllegalArgumentException.
				PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(accessToken), eventOid, getUUID());

				try {
					playerJSON.save(contentResolver);
					// Reload the player
					player = null;
					// Refreshes the static current player only; this instance keeps its old
					// values.
					loadPlayerFromDb(contentResolver, eventOid);
					// If player exists, we're successful.
					success = player != null;
				} catch (JSONException e) {
					CCLogger.warn(TAG, "reloadProgress", "Failed to load player progress - " + e.getMessage());
				} catch (IllegalArgumentException e) {
					CCLogger.error(TAG, "reloadProgress", "Failed to load player progress.", e);
				} finally {
					PreferencesHelper.setReloadPlayerProgress(eventOid, false);
				}
			}
		}

		return success;
	}

	/**
	 * Get the current player. This method does not guarantee
	 * a player will be returned if player is not created yet. It should be used
	 * only after the player is loaded from the method {@link Player#loadCurrentPlayer(ContentResolver, String)}.
	 *
	 * @return player
	 */
	public static Player getCurrentPlayer() {
		return player;
	}

	/**
	 * Sends a PUT with the new flags to players/<uuid>. The static player is nulled only after
	 * save succeeds, so a failed update leaves the current player in place and is only logged.
	 */
	public void update(ContentResolver contentResolver, boolean playerVisibility, boolean optOut) {
		try {
			String eventOid = getEventOid();
			PlayerJSON playerJSON = new PlayerJSON(getHeadersWithAccessToken(getAccessToken()), eventOid, getUUID(), playerVisibility, optOut);
			playerJSON.save(contentResolver);
			player = null;
			loadPlayerFromDb(contentResolver, eventOid);
		} catch (JSONException e) {
			CCLogger.warn(TAG, "update", "Failed to update player - " + e.getMessage());
		} catch (IllegalArgumentException e) {
			CCLogger.error(TAG, "update", "Failed to update player.", e);
		}
	}

	/**
	 * Records one action of this player; see PlayerAction.register.
	 */
	public void registerAction(ContentResolver contentResolver, PlayerAction.TriggerName triggerName) {
		PlayerAction.register(contentResolver, this, triggerName);
	}

	public String getEventOid() {
		return values.getAsString("event_oid");
	}

	/**
	 * Decrypts on each call; returns null when the column is empty or decryption fails.
	 */
	public String getUUID() {
		String uuid = values.getAsString("uuid");
		if (!TextUtils.isEmpty(uuid)) {
			return new SecurePlayer().decrypt("uuid", uuid);
		} else {
			return null;
		}
	}

	public String getAccessToken() {
		return AuthenticationHelper.isAuthenticated() ? User.getInstance().getAccessToken() : getAnonymousAccessToken();
	}

	public String getAnonymousAccessToken() {
		String anonymousAccessToken = values.getAsString("anonymous_access_token");
		if (!TextUtils.isEmpty(anonymousAccessToken)) {
			return new SecurePlayer().decrypt("anonymous_access_token", anonymousAccessToken);
		} else {
			return null;
		}
	}

	public Integer getRank() {
		return values.getAsInteger("rank");
	}

	public Integer getScore() {
		return values.getAsInteger("score");
	}

	public Boolean isVisible() {
		return values.getAsBoolean("player_visible");
	}

	public Boolean isOptedOut() {
		return values.getAsBoolean("game_opt_out");
	}

	@Override
	protected String getTableName() {
		return "player";
	}

	/**
	 * Copies the shared PlayerJSON.HEADERS so adding Access-Token here leaves it unchanged for
	 * other requests.
	 */
	private Map<String, String> getHeadersWithAccessToken(String accessToken) {
		Map<String, String> headers = new HashMap<String, String>(PlayerJSON.HEADERS);
		headers.put("Access-Token", accessToken);
		return headers;
	}

	/**
	 * Both methods pass the column name to getCipher and return null, rather than throwing, when
	 * no cipher is available or any exception occurs.
	 */
	public static class SecurePlayer extends SecureKey {

		@Override
		protected String getTableName() {
			return "player";
		}

		/**
		 * Encrypts the UTF-8 bytes of value and Base64-encodes the cipher output into a string; a
		 * null value ends in the catch and yields null.
		 */
		public String encrypt(String column, String value) {
			String encryptedValue = null;
			try {
				Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, column);
				if (cipher == null) {
					CCLogger.warn(TAG, "encrypt", "Unable to encrypt value due to invalid cipher.");
				} else {
					byte[] utf8String = value.getBytes("UTF-8");
					byte[] encryptedData = cipher.doFinal(utf8String);
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Base64Encoder base64Encoder = new Base64Encoder();
					base64Encoder.encode(encryptedData, 0, encryptedData.length, output);
					encryptedValue = output.toString();
				}
			} catch (Exception e) {
				CCLogger.error(TAG, "encrypt", "Unable to encrypt value due to unexpected error.", e);
			}
			return encryptedValue;
		}

		/**
		 * Reverses encrypt: Base64-decodes value, decrypts the bytes and builds a string from the
		 * result.
		 */
		public String decrypt(String column, String value) {
			String decryptedValue = null;
			try {
				Cipher cipher = getCipher(Cipher.DECRYPT_MODE, column);
				if (cipher == null) {
					CCLogger.warn(TAG, "decrypt", "Unable to decrypt value due to invalid cipher.");
				} else {
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					Base64Encoder base64Encoder = new Base64Encoder();
					base64Encoder.decode(value, output);

					byte[] cipherText = cipher.doFinal(output.toByteArray());
					decryptedValue = new String(cipherText);
				}
			} catch (Exception e) {
				CCLogger.error(TAG, "decrypt", "Unable to decrypt value due to unexpected error.", e);
			}
			return decryptedValue;
		}
	}
}

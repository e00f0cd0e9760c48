/*
 * Sends synchronous JSON requests over Volley. A subclass supplies getUrl, and requestJson queues
 * a JsonObjectRequest on the shared NetworkQueue and blocks up to 8 seconds on a RequestFuture.
 * Every failure is logged and yields null, so callers test for null rather than catching: empty
 * URL, no network, interruption, error response or timeout. Headers given at construction are
 * attached by overriding getHeaders. setAccessTokenHeader fills a caller's header map from the
 * current Player, loading it first when needed.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public abstract class JSONRequester {

	public static final String TAG = JSONRequester.class.getSimpleName();

	/**
	 * Stored without copying, so later changes by the owner reach requests; null or empty means no
	 * getHeaders override.
	 */
	private Map<String, String> headers;

	public JSONRequester() {

	}

	public JSONRequester(Map<String, String> headers) {
		this.headers = headers;
	}

	public JSONObject requestJson() {
		return requestJson(null, null);
	}

	public JSONObject requestJson(JSONObject content) {
		return requestJson(content, null);
	}

	public JSONObject requestJson(Integer verb) {
		return requestJson(null, verb);
	}

	/**
	 * A null verb uses the Volley constructor that picks the method from content: POST with a
	 * body, GET without.
	 */
	public JSONObject requestJson(JSONObject content, Integer verb) {
		String url = getUrl();
		if (TextUtils.isEmpty(url)) {
			CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
		} else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
			// The future serves as both listener and error listener, so get returns the response
			// or throws ExecutionException on an error response.
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
			JsonObjectRequest request;

			if (headers == null || headers.isEmpty()) {
				if (verb != null) {
					request = new JsonObjectRequest(verb, url, content, future, future);
				} else {
					request = new JsonObjectRequest(url, content, future, future);
				}
			} else {
				if (verb != null) {
					request = new JsonObjectRequest(verb, url, content, future, future) {
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							return headers;
						}
					};
				} else {
					request = new JsonObjectRequest(url, content, future, future) {
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							return headers;
						}
					};
				}
			}

			NetworkQueue.getInstance().addToRequestQueue(request);

			try {
				// Blocks the calling thread until the response arrives or 8 seconds pass.
				return future.get(8, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - request was interrupted.", e);
			} catch (ExecutionException e) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - error during execution.", e);
			} catch (TimeoutException e) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - network request timed out after 8 seconds.", e);
			}
		} else {
			CCLogger.warn(TAG, "requestJson", "Unable to request json from " + url + " - network is not available.");
		}
		return null;
	}

	public abstract String getUrl();

	/**
	 * When no player can be loaded, even after loadCurrentPlayer's retries, it removes any
	 * Access-Token and returns false. Otherwise it sets the header to the player's access token,
	 * which may itself be null.
	 */
	protected static boolean setAccessTokenHeader(ContentResolver gameProvider, String eventOid, Map<String, String> headers) {
		boolean sucessful = true;
		Player player = Player.getCurrentPlayer();
		if (player == null) {
			Player.loadCurrentPlayer(gameProvider, eventOid);
			player = Player.getCurrentPlayer();
		}

		if (player == null) {
			headers.remove("Access-Token");
			sucessful = false;
		} else {
			headers.put("Access-Token", player.getAccessToken());
		}
		return sucessful;
	}
}

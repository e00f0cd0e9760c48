/*
 * Runs one attendee registration off the main thread and reports back through three hooks that a
 * subclass supplies. didStart runs first, and then either didFinish or didFail runs. The
 * background step builds a JSON body from the selected event oid and the stored access token,
 * posts it synchronously, and can reload the user. onPostExecute then sends the local broadcast
 * before calling didFinish, or logs the error before calling didFail.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the signed-in user as an attendee of the selected event (which puts the user on its
 * attendee list) and reports the outcome on the main thread.
 */
public abstract class RegisterAttendeeHelper
{
    private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

    /**
     * Called synchronously on the caller's thread before the task is created, so it runs before
     * any network work starts.
     */
    public abstract void didStart();

    protected abstract void didFinish();

    protected abstract void didFail(HubError error);

    /**
     * @param refreshUser true to fetch the user again after registering, so the new registration
     *                    is known on the device before didFinish; on success the local broadcast
     *                    "com.pelnenix.userAddedToAttendeeList" is sent
     */
    public void registerAttendee(final boolean refreshUser)
    {
        didStart();
        // Read on the calling thread before the task starts, so a selection change while the
        // request runs does not change which event is registered.
        final String eventOid = Event.getSelectedEventOid();
        new AsyncTask<Void, Void, HubError>()
        {
            @Override
            protected HubError doInBackground(Void... params)
            {
                JSONObject body = new JSONObject();
                try
                {
                    body.put("event_oid", eventOid);
                    body.put("access_token", AuthenticationHelper.getLocalAccessToken());
                }
                catch (JSONException e)
                {
                    // The failure is only logged, and the post still goes out with whichever keys
                    // were added before the exception.
                    CCLogger.error(TAG, "registerAttendee", "could not build the request", e);
                }
                String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_REQUEST_ATTENDANCE).toString();
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
                if (!result.isSuccess())
                {
                    // Returning the error here skips the user refresh, and onPostExecute takes the
                    // didFail branch.
                    return result.getError();
                }
                if (refreshUser)
                {
                    User.getInstance().updateSynchronously();
                }
                // null is the success signal that onPostExecute checks.
                return null;
            }

            @Override
            protected void onPostExecute(HubError error)
            {
                if (error == null)
                {
                    // Sent before didFinish, so receivers hear of the new registration even if the
                    // subclass's didFinish leaves the screen.
                    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userAddedToAttendeeList"));
                    didFinish();
                }
                else
                {
                    CCLogger.warn(TAG, "registerAttendee", "registration failed: " + error.getMessage());
                    didFail(error);
                }
            }
        }.execute();
    }
}

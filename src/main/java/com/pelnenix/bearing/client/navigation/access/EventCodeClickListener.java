/*
 * Submits an event access code to the server for one event and reports the outcome to a
 * ListenerCallback. Clicking the dialog button does nothing by itself; the caller invokes
 * performSubmitEventCode with the code. That method posts the code together with the local access
 * token, saves the returned database URL onto the event, dismisses the given dialog and then calls
 * onSuccess. Each submission calls onStart when the request begins, then either onSuccess or
 * onConnectionError.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCodeClickListener implements DialogInterface.OnClickListener {

    private static final String TAG = EventCodeClickListener.class.getSimpleName();

    private final Event event;

    /**
     * Not checked for null; every request callback calls through it.
     */
    private ListenerCallback callback;

    public EventCodeClickListener(Event event, ListenerCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    /**
     * Left empty so a press of the dialog's own button does not submit; submission happens only
     * through performSubmitEventCode.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DebugConstants.DEBUG) CCLogger.log(TAG, "onClick: do nothing.");
    }

    public void performSubmitEventCode(final DialogFragment checkEventAccessDialog, final String eventCode) {
        // The check-access URL is keyed by the event's oid. A null dialog is allowed and is simply
        // not dismissed.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, event.getOid());

        JSONObject postBody = generateCheckEventAccessPost(eventCode);
        CompassHttpClient.getInstance().post(uriBuilder.toString(), postBody, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                callback.onStart(EventCodeClickListener.this, event);
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // Only a String result is handled. Any other result, or a body that fails to
                // parse, is reported through onConnectionError, and the dialog stays open.
                if (result instanceof String) {
                    try {
                        JSONObject o = JSONObjectInstrumentation.init(result.toString());
                        if (DebugConstants.DEBUG)
                            CCLogger.log(TAG, "onSuccess: event code validated.  response=" + result);
                        // statusCode is not checked: any String body that parses as JSON takes
                        // this success path, and processResultOfRequest uses the code only in its
                        // error log.
                        processResultOfRequest(statusCode, o);

                        // The dialog is dismissed before onSuccess runs.
                        if (checkEventAccessDialog != null) checkEventAccessDialog.dismiss();
                        callback.onSuccess(EventCodeClickListener.this, o, event);
                    } catch (JSONException e) {
                        CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
                        callback.onConnectionError(EventCodeClickListener.this, HubError.HubErrorCode.GENERIC_EXCEPTION.ordinal(), e, event);
                    }
                } else {
                    callback.onConnectionError(EventCodeClickListener.this, HubError.HubErrorCode.GENERIC_EXCEPTION.ordinal(), new Throwable("Unexpected response: " + result), event);
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.error(TAG, "onFailure",
                        "generic failure on result check event access. error: ",
                        new Throwable(hubError.getMessage()));
                // The int passed on is the ordinal of the HubError's status-code enum, not an HTTP
                // status, the same kind of value as the GENERIC_EXCEPTION.ordinal() sent on parse
                // failures.
                callback.onConnectionError(EventCodeClickListener.this, hubError.getStatusCode().ordinal(), new Throwable(hubError.getMessage()), event);
            }
        });
    }

    /**
     * Produces a body of the form {"short_code": code, "access_token": token}. If put throws, the
     * error is logged and the partly filled object is still returned and posted.
     */
    protected JSONObject generateCheckEventAccessPost(String eventCode) {
        JSONObject post = new JSONObject();

        try {
            post.put("short_code", eventCode);
            post.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(TAG, "generateInviteRequestPost:", "failed to generate invite request post", e);
        }

        return post;
    }


    @SuppressLint("DefaultLocale")
    private void processResultOfRequest(final int statusCode, JSONObject result) {
        // optString does not throw when database_url is missing, and whatever it returns is saved.
        String databaseUrl = result.optString("database_url");

        try {
            event.setDatabaseUrl(databaseUrl);
            event.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "processResultOfRequest", String.format("Error - could not save event database url. event = %s, statusCode = %s, result = %s. Error message = %s", event, statusCode, result, e.getLocalizedMessage()), e);
        }
    }

    public interface ListenerCallback {
        void onStart(EventCodeClickListener listener, Event event);

        void onSuccess(EventCodeClickListener listener, JSONObject response, Event event);

        void onConnectionError(EventCodeClickListener listener, int statusCode, Throwable error, Event event);
    }
}

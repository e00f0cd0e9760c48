package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ABaseCallback;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.HttpResponse;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.LoggingResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the user's changes to My Schedule to the hub (schedule items with their invitees, answers
 * to invitations) when the user is signed in. Requests run asynchronously; a failure is logged
 * (the next user sync brings the hub's state back).
 */
public final class MyScheduleSyncHelper
{
    private static final String TAG = MyScheduleSyncHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    private static final MyScheduleSyncHelper INSTANCE = new MyScheduleSyncHelper();

    private MyScheduleSyncHelper()
    {
    }

    public static MyScheduleSyncHelper getInstance()
    {
        return INSTANCE;
    }

    /**
     * POSTs a new item with the invitees stored for it.
     */
    public void addToSchedule(ScheduleItem item)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassHttpClient.getInstance().post(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL).toString(),
                    itemBody(item), new LoggingResultCallback(TAG, "addToSchedule", DEBUG, "not sent: "));
        }
    }

    /**
     * PUTs the item's current values and the invitees stored for it.
     */
    public void updateScheduleItem(ScheduleItem item)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassHttpClient.getInstance().put(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL)
                    .appendPath(item.getOid()).toString(), itemBody(item),
                    new LoggingResultCallback(TAG, "updateScheduleItem", DEBUG, "not sent: "));
        }
    }

    public void deleteFromSchedule(ScheduleItem item)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            CompassHttpClient.getInstance().delete(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL)
                    .appendPath(item.getOid()).appendAccessToken().toString(),
                    new LoggingResultCallback(TAG, "deleteFromSchedule", DEBUG, "not sent: "));
        }
    }

    /**
     * Sends the user's answer (the invitee row's state) to the invitation.
     */
    public void updateInvitee(ScheduleItemInvitee invitee)
    {
        updateInvitee(invitee, invitee.getState(), null, null);
    }

    /**
     * Sends the user's answer to the invitation; once the hub has it, the invitee row takes the
     * state the hub kept (observers of the invitee rows are told) and the callback hears it. On a
     * failure the row stays as it was and, with a context, the user is told.
     */
    public void updateInvitee(final ScheduleItemInvitee invitee, final ScheduleItemInvitee.State answered, final ABaseCallback callback,
                              final Context context)
    {
        if (!AuthenticationHelper.isAuthenticated())
        {
            fail(callback, context, "not signed in");
            return;
        }
        JSONObject body = new JSONObject();
        try
        {
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
            body.put("status", String.valueOf(answered));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        CompassHttpClient.getInstance().put(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL)
                .appendPath(invitee.getString("schedule_item_oid")).toString(), body, new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
            {
                String state = keptState(String.valueOf(result), invitee.getString("ident"));
                if (DEBUG) CCLogger.log(TAG, "updateInvitee", answered + " -> " + state);
                if (state == null)
                {
                    didFinishWithError(new HubError());
                    return;
                }
                invitee.saveWithState(ScheduleItemInvitee.State.from(state));
                Event event = Event.getSelectedEvent();
                if (event != null)
                {
                    ApplicationDelegate.getContext().getContentResolver().notifyChange(
                            EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build(), null);
                }
                if (callback != null)
                {
                    callback.reportHttpSuccess(new HttpResponse(state));
                }
            }

            @Override
            public void didFinishWithError(HubError hubError)
            {
                CCLogger.warn(TAG, "updateInvitee", "answer not sent: " + hubError.getHubErrorMessage());
                fail(callback, context, hubError.getHubErrorMessage());
            }
        });
    }

    private void fail(ABaseCallback callback, Context context, String message)
    {
        if (context != null)
        {
            Toast.makeText(context, com.pelnenix.bearing.R.string.failed_request, Toast.LENGTH_SHORT).show();
        }
        if (callback != null)
        {
            callback.reportHttpFailure(new HttpResponse(message));
        }
    }

    /**
     * The state of the ident's invitee row in the schedule item the hub answered with, or null.
     */
    static String keptState(String itemJson, String ident)
    {
        try
        {
            JSONArray invitees = new JSONObject(itemJson).optJSONArray("invitees");
            for (int i = 0; invitees != null && i < invitees.length(); i++)
            {
                JSONObject row = invitees.getJSONObject(i);
                if (row.optString("ident").equalsIgnoreCase(ident))
                {
                    return row.optString("state", null);
                }
            }
        }
        catch (JSONException e)
        {
            CCLogger.warn(TAG, "keptState", "not a schedule item: " + itemJson);
        }
        return null;
    }

    /**
     * {"access_token", "schedule_item": the item's row, "invitees": [{"ident"}] of its invitee rows}.
     */
    private static JSONObject itemBody(ScheduleItem item)
    {
        try
        {
            JSONObject row = item.toHubRow();
            JSONArray invitees = new JSONArray();
            for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class, "schedule_item_oid = ?",
                    new String[]{item.getOid()}, null))
            {
                invitees.put(new JSONObject().put("ident", invitee.getString("ident")));
            }
            return new JSONObject().put("access_token", AuthenticationHelper.getLocalAccessToken())
                    .put("schedule_item", row).put("invitees", invitees);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
}

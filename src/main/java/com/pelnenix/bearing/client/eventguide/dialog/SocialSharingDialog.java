/*
 * Collects a message for the selected event's feed, checks it, sends it through CompassHubHandler
 * and closes at once while the request runs. The shared item travels in the arguments, but the
 * sharing listener and the HTTP delegate are plain fields that last only as long as this instance.
 * onStart makes the post button call post. post validates the message, the URL from feedUrl and
 * sign-in, builds the JSON parameters, and sends either a photo upload or a plain create. The
 * request callback re-posts results to the main looper, where the listener hears first and the
 * delegate second.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user post to the selected event's activity feed: a message, with the shared photo or
 * about the shared item (a session, a person...). An empty message without a photo is refused.
 * The result goes to the HTTP delegate (on the main thread) and to the sharing listener.
 */
public class SocialSharingDialog extends DialogFragment
{
    private static final String TAG = SocialSharingDialog.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Set only by shareWithSocialNetwork and not stored in the arguments, so after recreation it
     * is null and no listener calls happen.
     */
    private SocialSharingListener listener;
    private HttpClientResultCallback delegate;
    private EditText message;
    private TextView error;

    public static SocialSharingDialog shareWithSocialNetwork(SharedItem sharedItem, SocialSharingListener listener)
    {
        SocialSharingDialog dialog = new SocialSharingDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelable("sharedItem", sharedItem);
        dialog.setArguments(arguments);
        dialog.listener = listener;
        return dialog;
    }

    public void setHttpClientResultDelegate(HttpClientResultCallback delegate)
    {
        this.delegate = delegate;
    }

    private SharedItem getSharedItem()
    {
        return getArguments().getParcelable("sharedItem");
    }

    private boolean isPhotoShare()
    {
        SharedItem item = getSharedItem();
        // Both conditions are needed: a PHOTO item without an image path is handled as a text
        // post, which then needs a message.
        return item.getShareType() == CompassItem.ShareType.PHOTO && item.getImagePath() != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_social_sharing, null);
        message = (EditText) view.findViewById(R.id.social_sharing_message);
        error = (TextView) view.findViewById(R.id.social_sharing_error);
        // The preview appears only when a thumbnail exists; a photo share without one still
        // uploads, just without a preview.
        if (isPhotoShare() && getSharedItem().getImageThumbnail() != null)
        {
            ImageView photo = (ImageView) view.findViewById(R.id.social_sharing_photo);
            photo.setImageBitmap(getSharedItem().getImageThumbnail());
            photo.setVisibility(View.VISIBLE);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(com.pelnenix.bearing.R.string.social_sharing_title).setView(view)
                .setPositiveButton(com.pelnenix.bearing.R.string.social_sharing_post, null)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The post button checks the message first, so it must not close the dialog by itself.
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                post();
            }
        });
    }

    private void post()
    {
        String content = message.getText().toString().trim();
        String url = feedUrl();
        // For example, a photo share with an empty message is posted, while a text share of "  "
        // stops here and shows the empty-message error.
        if (content.isEmpty() && !isPhotoShare())
        {
            showError(com.pelnenix.bearing.R.string.social_sharing_empty_message);
            return;
        }
        // Checked after the message, so an empty text post reports the empty-message error even
        // when the user is signed out.
        if (url == null || !AuthenticationHelper.isAuthenticated())
        {
            showError(com.pelnenix.bearing.R.string.social_sharing_not_available);
            return;
        }
        final SharedItem item = getSharedItem();
        final SocialSharingListener listener = this.listener;
        // The listener and delegate are copied to locals because the dialog is dismissed at the
        // end of this method; the callbacks keep using these references afterwards.
        final HttpClientResultCallback delegate = this.delegate;
        JSONObject params = new JSONObject();
        try
        {
            params.put("access_token", AuthenticationHelper.getLocalAccessToken());
            params.put("content", content);
            // The entity link is sent only when both table name and oid are non-empty, so a post
            // never carries half of it.
            if (!TextUtils.isEmpty(item.getEntityTableName()) && !TextUtils.isEmpty(item.getEntityOid()))
            {
                params.put("entity_table_name", item.getEntityTableName());
                params.put("entity_record_oid", item.getEntityOid());
            }
        }
        catch (JSONException e)
        {
            CCLogger.error(TAG, "post", "could not build the post", e);
            return;
        }
        if (DEBUG) CCLogger.log(TAG, "post", url + " " + params);
        final boolean photo = isPhotoShare();
        HttpClientResultCallback callback = new HttpClientResultCallback()
        {
            // The Handler is bound to the main looper, so the listener and delegate run on the
            // main thread whichever thread delivers the HTTP result.
            private final Handler main = new Handler(Looper.getMainLooper());

            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(final int statusCode, final HttpHeaders headers, final Object result)
            {
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On success the listener hears first (photo finished or note shared),
                        // then the delegate gets the raw status, headers and result.
                        if (listener != null)
                        {
                            if (photo)
                                listener.onPhotoShareFinished();
                            else
                                listener.onNoteShared();
                        }
                        if (delegate != null)
                            delegate.didFinishRequest(statusCode, headers, result);
                    }
                });
            }

            @Override
            public void didFinishWithError(final HubError hubError)
            {
                CCLogger.warn(TAG, "post", "not posted: " + (hubError == null ? null : hubError.getHubErrorMessage()));
                main.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On error only photo shares call the listener, matching the
                        // onPhotoShareStarted call made before the upload; text shares reach only
                        // the delegate.
                        if (photo && listener != null)
                            listener.onPhotoShareFinished();
                        if (delegate != null)
                            delegate.didFinishWithError(hubError);
                    }
                });
            }
        };
        if (delegate != null)
        {
            // didStartRequest runs on the calling thread before the request is handed to the hub
            // handler.
            delegate.didStartRequest();
        }
        CompassHubHandler hubHandler = new CompassHubHandler();
        if (photo)
        {
            if (listener != null)
                listener.onPhotoShareStarted();
            hubHandler.doCreateWithPhoto(url, params, item.getImagePath().getPath(), callback);
        }
        else
        {
            hubHandler.doCreate(url, params, callback);
        }
        // The dialog closes as soon as the request is started, with state loss allowed; the
        // outcome reaches only the listener and delegate.
        dismissAllowingStateLoss();
    }

    private void showError(int message)
    {
        // The dialog stays open with the error shown, and the next tap on post runs every check
        // again.
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }

    /**
     * The event's feed URL for the signed-in user ("user", :user_oid filled in), else "common".
     */
    private static String feedUrl()
    {
        Event event = Event.getSelectedEvent();
        String feeds = event == null ? null : event.getFeeds();
        if (TextUtils.isEmpty(feeds))
        {
            return null;
        }
        try
        {
            JSONObject urls = new JSONObject(feeds);
            String userOid = User.getInstance().getOid();
            // For example, a "user" URL of "feeds/:user_oid" and user oid "u42" give "feeds/u42".
            // With no user oid or no "user" key, "common" is used, or null when that is absent
            // too.
            return userOid != null && urls.has("user") ? urls.getString("user").replace(":user_oid", userOid) : urls.optString("common", null);
        }
        catch (JSONException e)
        {
            // Unreadable feeds JSON yields null, which post reports as sharing not available.
            CCLogger.warn(TAG, "feedUrl", "unreadable feeds " + feeds);
            return null;
        }
    }
}

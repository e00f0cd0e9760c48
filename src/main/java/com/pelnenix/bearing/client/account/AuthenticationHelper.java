package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Sign-in state and the hub's OAuth pages: whether the user is signed in, the access token, the
 * authorization URLs loaded by AuthenticationController, and logging out.
 */
public final class AuthenticationHelper
{
    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private AuthenticationHelper()
    {
    }

    public static boolean isAuthenticated()
    {
        return !TextUtils.isEmpty(getLocalAccessToken());
    }

    /** The stored access token for the current context, or null when signed out. */
    public static String getLocalAccessToken()
    {
        return User.getInstance().getAccessToken();
    }

    public static void clearAccessToken()
    {
        User.getInstance().clearOauth2Tokens();
    }

    /** Opens the sign-in page. */
    public static void redirectToLoginPage(Activity activity)
    {
        Intent intent = new Intent(activity, AuthenticationController.class);
        intent.putExtra("auth_action", "login");
        activity.startActivity(intent);
    }

    /**
     * The authorize page: scoped to the selected event when there is one.
     *
     * @param choice            sign-in option picked by the user, may be null
     * @param eventOid          event to open after signing in, may be null
     * @param inactivityTimeout true when the sign-in follows an inactivity time-out
     */
    public static String buildAuthorizationUrl(String choice, String eventOid, boolean inactivityTimeout)
    {
        CompassUriBuilder builder = authorizeBuilder(Event.getSelectedEventOid() != null
                ? CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL
                : CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
        if (!TextUtils.isEmpty(choice))
        {
            builder.appendQueryParameter("choice", choice);
        }
        if (!TextUtils.isEmpty(eventOid))
        {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        if (inactivityTimeout)
        {
            builder.appendQueryParameter("inactivity_timeout", "true");
        }
        String url = builder.toString();
        if (DEBUG) CCLogger.log(TAG, "buildAuthorizationUrl", url);
        return url;
    }

    public static String buildSignUpUrl()
    {
        return authorizeBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL)
                .appendQueryParameter("action", "signup").toString();
    }

    /** The authentication service's page for an email confirmation link of the event. */
    public static String buildAuthConfirmationUrl(String eventOid, String confirmationToken)
    {
        String redirect = buildAuthorizationUrl(null, eventOid, false);
        return new CompassUriBuilder(CompassUriBuilder.getAuthenticationUrl(eventOid, redirect))
                .appendQueryParameter("confirmation_token", confirmationToken).toString();
    }

    private static CompassUriBuilder authorizeBuilder(CompassUriBuilder.UrlType type)
    {
        return new CompassUriBuilder(type)
                .appendQueryParameter("client_id", CompassUriBuilder.getAppOid())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", authenticateCallbackUrl());
    }

    static String authenticateCallbackUrl()
    {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK).toString();
    }

    /**
     * Ends the session at the hub and removes the user's data, off the main thread; the delegate
     * is told on the main thread when done.
     */
    public static void logOut(Activity activity, final CleanupLogoutTaskDelegate delegate)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                if (isAuthenticated())
                {
                    CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_LOGOUT_URL).appendAccessToken();
                    CompassHttpClient.getInstance().synchronousDelete(builder.toString(), null);
                }
                try
                {
                    new LogOutCleanupManager().clean();
                }
                catch (Exception e)
                {
                    CCLogger.error(TAG, "logOut", "Error cleaning up user data: " + e.getLocalizedMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                if (delegate != null)
                {
                    delegate.cleanupFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

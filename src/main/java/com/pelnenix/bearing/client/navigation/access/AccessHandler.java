package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Headless fragment of a guide screen (tag "access_handler") that stands between the user and
 * content or actions needing more rights: it asks the user to sign in or to join the attendee
 * list, runs the sign-in page for a result and then opens the destination the user was heading
 * for. It also tells the user when the rights to the event have changed.
 */
public class AccessHandler extends Fragment
{
    private static final String TAG = AccessHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    private static final int REQUEST_LOGIN = 0x1ac;
    private static final String DIALOG_TAG = "access_dialog";
    private static final String PROGRESS_TAG = "access_progress";

    private String destinationUrl;
    private Bundle destinationExtras;
    /** The sign-in page is open and its result not yet back. */
    private boolean loginPending;
    /** The screen cannot be used without signing in. */
    private boolean loginEnforced;
    /** An enforced sign-in was cancelled: the screen is left on resume. */
    private boolean loginDeclined;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelnenix.networkActionStarted".equals(action))
            {
                showProgress();
            }
            else if ("com.pelnenix.networkActionFinished".equals(action))
            {
                dismissProgress();
            }
            else if ("com.pelnenix.userChanged".equals(action))
            {
                checkRightsChange();
            }
        }
    };

    /**
     * Whether the next change of the user's rights to the event is announced with a dialog. Sign-in
     * through this handler switches it on; logging out switches it off.
     */
    public static void setShowRightsChangeDialogSetting(boolean show)
    {
        EventSetting.saveSettingValueForName(String.valueOf(show), "showRightsChangeDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            destinationUrl = savedInstanceState.getString("destinationUrl");
            destinationExtras = savedInstanceState.getBundle("destinationExtras");
            loginPending = savedInstanceState.getBoolean("loginPending");
            loginEnforced = savedInstanceState.getBoolean("loginEnforced");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("destinationUrl", destinationUrl);
        outState.putBundle("destinationExtras", destinationExtras);
        outState.putBoolean("loginPending", loginPending);
        outState.putBoolean("loginEnforced", loginEnforced);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.networkActionStarted");
        filter.addAction("com.pelnenix.networkActionFinished");
        filter.addAction("com.pelnenix.userChanged");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (loginDeclined)
        {
            loginDeclined = false;
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onStop()
    {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Sends a signed-out user to the sign-in page.
     *
     * @param showDialog     true to ask first (a "sign in to sync" question once per syncKey when
     *                       one is given, else "sign in required"); false to open the page at once,
     *                       for screens that cannot be used signed out
     * @param syncKey        the setting that records that the sync question was asked, or null
     * @param destinationUrl the nx url to open after signing in, or null
     * @param extras         a Bundle of extras for the destination, or null
     * @return false when the user is signed in (or was asked that sync question before), so the
     * caller may go on; true when the user was sent to sign in or asked to
     */
    public boolean redirectToLoginPage(boolean showDialog, String syncKey, String destinationUrl, Object extras)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            return false;
        }
        if (loginPending)
        {
            return true;
        }
        this.destinationUrl = destinationUrl;
        this.destinationExtras = extras instanceof Bundle ? (Bundle) extras : null;
        if (!showDialog)
        {
            loginEnforced = true;
            startLogin();
            return true;
        }
        AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener()
        {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog)
            {
                loginEnforced = false;
                startLogin();
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog)
            {
                clearDestination();
            }
        };
        AccessDialogBuilder builder;
        if (syncKey != null)
        {
            builder = new AccessDialogBuilder.LoginToSync(syncKey, destinationUrl, this.destinationExtras, listener);
        }
        else
        {
            builder = new AccessDialogBuilder.Login(destinationUrl, this.destinationExtras);
            builder.setOnClickDelegate(listener);
        }
        if (!show(builder.build()))
        {
            clearDestination();
            return false;
        }
        return true;
    }

    /**
     * Lets the action go on, or asks for what it lacks: signing in, joining the attendee list (after
     * which the source view is clicked again, or the destination opened) or, for an invite-only
     * event, whether the user was invited.
     *
     * @param source the view that started the action, or null
     */
    public NavigationAccessController.AuthenticationAction handleAccess(SyncableAction action, final View source, final String destinationUrl, final Bundle args)
    {
        NavigationAccessController.AuthenticationAction access = NavigationAccessController.authenticationActionFor(action);
        if (DEBUG) CCLogger.log(TAG, "handleAccess", action + " -> " + access);
        switch (access)
        {
            case REDIRECT_TO_LOGIN:
                redirectToLoginPage(true, null, destinationUrl, args);
                break;
            case REGISTER_AS_ATTENDEE:
                show(new MustRegisterAsAttendeeBuilder(destinationUrl, args, getActivity(), new FinishAction()
                {
                    @Override
                    public void finishedWithSuccess()
                    {
                        if (source != null)
                        {
                            source.performClick();
                        }
                        else if (destinationUrl != null)
                        {
                            openDestination(destinationUrl, args);
                        }
                    }

                    @Override
                    public void finishedWithFailure(HubError error)
                    {
                        showRegistrationFailure();
                    }
                }).build());
                break;
            case REQUEST_ACCESS:
                showIWasInvitedOrRequestAccessDialog();
                break;
            default:
                break;
        }
        return access;
    }

    /**
     * Offers to join the selected event's attendee list; once joined, the url opens. The delegate
     * is told of the user's answer (and then takes over the navigation for "not now").
     */
    public void showJoinAttendeeListDialog(final String url, final Bundle args, AlertDialogFragment.DialogOnClickListener delegate)
    {
        show(new OptionallyRegisterAsAttendeeBuilder(url, args, delegate == null, delegate, new FinishAction()
        {
            @Override
            public void finishedWithSuccess()
            {
                if (url != null)
                {
                    openDestination(url, args);
                }
            }

            @Override
            public void finishedWithFailure(HubError error)
            {
                showRegistrationFailure();
            }
        }).build());
    }

    /**
     * For invite-only events: "I was invited" signs in, "Request access" asks the hub to register
     * the (signed-in) user.
     */
    public void showIWasInvitedOrRequestAccessDialog()
    {
        AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.WAS_INVITED_OR_REQUEST_ACCESS);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener()
        {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog)
            {
                redirectToLoginPage(false, null, null, null);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog)
            {
                if (!redirectToLoginPage(false, null, null, null))
                {
                    new RegisterAttendeeHelper()
                    {
                        @Override
                        public void didStart()
                        {
                            showProgress();
                        }

                        @Override
                        protected void didFinish()
                        {
                            dismissProgress();
                        }

                        @Override
                        protected void didFail(HubError error)
                        {
                            dismissProgress();
                            showRegistrationFailure();
                        }
                    }.registerAttendee(true);
                }
            }
        });
        show(builder.build());
    }

    /**
     * Inside an event the account page needs a signed-in user: a signed-out one is asked to sign in
     * first. Without a selected event the caller has already opened the page.
     */
    public void handleAccessToAccountSettings(String url, Context context)
    {
        if (Event.getSelectedEvent() != null && !redirectToLoginPage(true, null, url, null))
        {
            context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LOGIN)
        {
            return;
        }
        loginPending = false;
        if (resultCode == Activity.RESULT_OK && AuthenticationHelper.isAuthenticated())
        {
            setShowRightsChangeDialogSetting(true);
            if (destinationUrl != null)
            {
                openDestination(destinationUrl, destinationExtras);
            }
        }
        else if (loginEnforced)
        {
            loginDeclined = true;
        }
        loginEnforced = false;
        clearDestination();
    }

    private void startLogin()
    {
        loginPending = true;
        Intent intent = new Intent(getActivity(), AuthenticationController.class);
        intent.putExtra("auth_action", "login");
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    private void clearDestination()
    {
        destinationUrl = null;
        destinationExtras = null;
    }

    private void openDestination(String url, Bundle extras)
    {
        Activity activity = getActivity();
        if (activity instanceof GuideActivity)
        {
            DrawerNavigationHelper.open(url, (GuideActivity) activity, null, extras);
        }
        else if (activity != null)
        {
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, url);
            if (extras != null)
            {
                intent.putExtras(extras);
            }
            startActivity(intent);
        }
    }

    /**
     * Shows the dialog unless one of this handler's dialogs is already up. Returns whether a dialog
     * is up.
     */
    private boolean show(DialogFragment dialog)
    {
        FragmentManager manager = getFragmentManager();
        if (dialog == null || manager == null)
        {
            return false;
        }
        if (manager.findFragmentByTag(DIALOG_TAG) == null)
        {
            dialog.show(manager, DIALOG_TAG);
        }
        return true;
    }

    private void showProgress()
    {
        FragmentManager manager = getFragmentManager();
        if (manager != null && manager.findFragmentByTag(PROGRESS_TAG) == null)
        {
            new SpinningProgressDialog().show(manager, PROGRESS_TAG);
        }
    }

    private void dismissProgress()
    {
        FragmentManager manager = getFragmentManager();
        DialogFragment progress = manager == null ? null : (DialogFragment) manager.findFragmentByTag(PROGRESS_TAG);
        if (progress != null)
        {
            progress.dismissAllowingStateLoss();
        }
    }

    private void showRegistrationFailure()
    {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.flow_attendee_registration_failed, Toast.LENGTH_LONG).show();
    }

    /**
     * After a sign-in through this handler, a change of the user that leaves the user without the
     * rights to the event is announced once: signed out of a preview event (back to the directory),
     * signed out of a published one (the guide reopens), or no longer on an invite-only event's
     * attendee list.
     */
    private void checkRightsChange()
    {
        if (!EventSetting.settingEnabledForKey("showRightsChangeDialog"))
        {
            return;
        }
        final Event event = ActiveEventHelper.getActiveEvent(getActivity());
        final AccessDialogBuilder.Type type;
        if (!AuthenticationHelper.isAuthenticated())
        {
            type = event != null && event.isPreview() ? AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW : AccessDialogBuilder.Type.ACCESS_REVOKED;
        }
        else if (NavigationAccessController.isEventInviteOnly() && !NavigationAccessController.isUserOnAttendeeList())
        {
            type = AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS;
        }
        else
        {
            return;
        }
        setShowRightsChangeDialogSetting(false);
        AccessDialogBuilder.Simple builder = new AccessDialogBuilder.Simple(type);
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener()
        {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog)
            {
                Activity activity = getActivity();
                if (activity == null || type == AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS)
                {
                    return;
                }
                IntentBuilder intentBuilder = new IntentBuilder();
                if (type == AccessDialogBuilder.Type.ACCESS_REVOKED_PREVIEW)
                {
                    activity.startActivity(intentBuilder.buildEventDirectoryIntent(activity));
                }
                else
                {
                    Intent intent = intentBuilder.buildEventGuideReturnIntent(activity);
                    intent.putExtra("com.pelnenix.activeEvent", event);
                    activity.startActivity(intent);
                }
                activity.finish();
            }
        });
        show(builder.build());
    }
}

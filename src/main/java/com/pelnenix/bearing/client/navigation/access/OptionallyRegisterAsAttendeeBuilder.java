/*
 * Offers the user an optional prompt to join the event's attendee list and handles each of its
 * buttons. The click behaviour lives in an overridden getOnClickDelegate, which returns a new
 * listener on every call, so anything passed to setOnClickDelegate is never used by build(). Each
 * button does its own work first and then forwards to externalDelegate when one was given.
 * Declining, and accepting while signed in, record the didAskUserToJoinAttendee setting.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.util.CCLogger;

class OptionallyRegisterAsAttendeeBuilder extends AccessDialogBuilder {
    private static final String TAG = OptionallyRegisterAsAttendeeBuilder.class.getSimpleName();

    private AlertDialogFragment.DialogOnClickListener externalDelegate;
    /**
     * When true, declining navigates on to the builder's current URL.
     */
    private boolean showNextActions;

    /**
     * Builder constructor that will present an optional dialog for user to register as attendee
     */
    public OptionallyRegisterAsAttendeeBuilder(String urlString, Bundle arguments, boolean showNextActions, AlertDialogFragment.DialogOnClickListener externalDelegate, FinishAction finishAction) {
        super(urlString, arguments, finishAction);
        this.showNextActions = showNextActions;
        this.externalDelegate = externalDelegate;
    }

    @Override
    public DialogFragment build() {
        AlertDialogFragment.DialogOnClickListener listener = this.getOnClickDelegate();
        return buildDialog(Type.OPTIONALLY_REGISTER, listener);
    }

    @Override
    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
                try {
                    // Only a signed-in user is registered. The setting is saved first, so it stays
                    // recorded even if registration then fails.
                    if (AuthenticationHelper.isAuthenticated()) {
                        saveAskToJoinAttendeeListSetting();

                        RegisterAttendeeHelper registerAttendeeHelper = new RegisterAttendeeHelper() {
                            @Override
                            public void didStart() {
                                startProgressDialog();
                            }

                            @Override
                            protected void didFinish() {
                                stopProgressDialog();
                                getFinishAction().finishedWithSuccess();
                            }

                            @Override
                            protected void didFail(HubError error) {
                                stopProgressDialog();
                                getFinishAction().finishedWithFailure(error);
                            }
                        };
                        registerAttendeeHelper.registerAttendee(true);

                        // Called right after registerAttendee(true) returns, without waiting for
                        // didFinish or didFail.
                        if (externalDelegate != null) {
                            externalDelegate.doPositiveClick(dialogFragment);
                        }
                    } else {
                        String returnToIfLoggedIn;
                        if (externalDelegate != null) {
                            returnToIfLoggedIn = getUrlString();
                        } else {
                            returnToIfLoggedIn = "nx://home";
                        }
                        setUrl(returnToIfLoggedIn);
                        AuthenticationHelper.redirectToLoginPage(dialogFragment.getActivity());
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "showJoinAttendeeListDialog", "Exception occurred while saving user as attendee", e);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialogFragment) {

                // set this to true so it does not ask again for this event
                saveAskToJoinAttendeeListSetting();

                if (externalDelegate != null) {
                    externalDelegate.doNegativeClick(dialogFragment);
                }

                if (showNextActions) {
                    IntentBuilder intentBuilder = new IntentBuilder();
                    dialogFragment.getActivity().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(dialogFragment.getActivity(), getUrlString()));
                }
            }

            // Neutral only forwards; it does not save the setting.
            @Override
            public void doNeutralClick(AlertDialogFragment dialogFragment) {

                if (externalDelegate != null) {
                    externalDelegate.doNeutralClick(dialogFragment);
                }
            }
        };
    }

    private void saveAskToJoinAttendeeListSetting() {
        EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "didAskUserToJoinAttendee", true);
    }
}

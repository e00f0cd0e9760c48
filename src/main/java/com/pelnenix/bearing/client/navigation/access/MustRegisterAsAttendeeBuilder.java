/*
 * Builds a restricted-access dialog that asks the user to join the attendee list, and registers
 * them when they accept.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.HubError;

public class MustRegisterAsAttendeeBuilder extends AccessDialogBuilder {

    /**
     * Builder constructor that will present the user with a dialog in order to commit to
     * registering as attendee
     */
    public MustRegisterAsAttendeeBuilder(String urlString, Bundle arguments, final Context context, FinishAction finishAction) {
        super(urlString, arguments, finishAction);
        // The positive click registers the user through RegisterAttendeeHelper and sends the
        // progress start and stop broadcasts. The outcome goes to the FinishAction, so
        // finishAction must not be null when this builder is used.
        setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialogFragment) {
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
            }
        });
    }

    @Override
    public DialogFragment build() {
        // Uses the four-resource overload rather than a Type, so the dialog reuses the join-list
        // button labels and carries no Type.
        AlertDialogFragment.DialogOnClickListener listener = this.getOnClickDelegate();

        return buildDialog(R.string.attendee_directory_restricted_access_dialog_title,
                R.string.attendee_directory_restricted_access_dialog_message,
                R.string.attendee_directory_join_list_dialog_positive_button,
                R.string.attendee_directory_join_list_dialog_negative_button,
                listener);
    }
}

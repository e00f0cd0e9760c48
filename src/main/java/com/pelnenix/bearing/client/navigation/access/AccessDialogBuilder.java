/*
 * Builds the dialog fragments the app shows when the user lacks access to something: login
 * prompts, registration offers, revoked-access notices and a no-network notice. Each subclass
 * decides what build() returns. Most map a Type through the static buildDialog switch to an
 * AccessDialog, while one uses the instance overload that fills an AlertDialogFragment from four
 * string resources. A builder carries the target URL, an argument Bundle, a FinishAction and a
 * click listener, which subclasses read back through the package-private getters when a button is
 * pressed.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

public abstract class AccessDialogBuilder {
    private static final String TAG = AccessDialogBuilder.class.getSimpleName();

    /**
     * Not final, unlike the other constructor fields, because subclasses can repoint it with
     * setUrl after construction and read the new value later through getUrlString.
     */
    private String urlString;
    private final Bundle arguments;
    private final FinishAction finishAction;
    private AlertDialogFragment.DialogOnClickListener listener;

    public AccessDialogBuilder(String urlString, Bundle arguments, FinishAction finishAction) {
        this(urlString, arguments, finishAction, null);
    }

    /**
     * A null listener is skipped and the field stays null, so the base getOnClickDelegate returns
     * null until setOnClickDelegate is called.
     */
    public AccessDialogBuilder(String urlString, Bundle arguments, FinishAction finishAction, AlertDialogFragment.DialogOnClickListener listener) {
        this.urlString = urlString;
        this.arguments = arguments;
        this.finishAction = finishAction;
        if (listener != null) {
            setOnClickDelegate(listener);
        }
    }

    /**
     * Only Simple calls this, through super() from inside this class. URL, arguments, finish
     * action and listener all stay null, so Simple's dialog gets no listener unless
     * setOnClickDelegate is called before build().
     */
    private AccessDialogBuilder() {
        this.arguments = null;
        this.finishAction = null;
    }

    FinishAction getFinishAction() {
        return finishAction;
    }

    String getUrlString() {
        return urlString;
    }

    protected void setUrl(String url) {
        urlString = url;
    }

    /**
     * Sends the start action through the app-wide LocalBroadcastManager. The subclasses send it
     * when registration starts and call stopProgressDialog on both finish and failure, so each
     * start is paired with one stop.
     */
    void startProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
    }

    void stopProgressDialog() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
    }


    /**
     * The returned fragment has no Type recorded, unlike the fragments from the Type-based
     * overload below.
     */
    protected AlertDialogFragment buildDialog(int title, int message, int posButton, int negButton, AlertDialogFragment.DialogOnClickListener delegate) {

        AlertDialogFragment dlgFrg = AlertDialogFragment.newInstance();

        dlgFrg.setDelegate(delegate);
        dlgFrg.setArguments(title, message, posButton, negButton);
        return dlgFrg;
    }


    /**
     * Static, so it reads no builder state, only the listener passed in. The last argument is true
     * for every type except ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW.
     */
    protected static AccessDialog buildDialog(Type type, AlertDialogFragment.DialogOnClickListener listener) {
        AccessDialog dlgFrg;

        switch (type) {
            case LOGIN:
                dlgFrg = AccessDialog.buildDialog(R.string.must_login_dialog_title,
                        R.string.must_login_dialog_message, R.string.must_login_dialog_positive_button,
                        R.string.must_login_dialog_negative_button,
                        listener, true);
                break;
            case LOGIN_TO_SYNC:
                dlgFrg = AccessDialog.buildDialog(R.string.optionally_login_dialog_title,
                        R.string.optionally_login_dialog_message, R.string.optionally_login_dialog_positive_button,
                        R.string.optionally_login_dialog_negative_button,
                        listener, true);
                break;
            case WAS_INVITED_OR_REQUEST_ACCESS:
                dlgFrg = AccessDialog.buildDialog(R.string.not_registered_for_event_dialog_title,
                        R.string.not_registered_for_event_dialog_message, R.string.not_registered_for_event_dialog_positive_button,
                        R.string.not_registered_for_event_dialog_negative_button,
                        listener, true);
                break;
            case SIGN_UP_OR_LOGIN_WITH_CC_USER:
                dlgFrg = AccessDialog.buildDialog(R.string.login_or_signup_dialog_title,
                        R.string.login_or_signup_dialog_message, R.string.login_or_signup_dialog_positive_button,
                        R.string.login_or_signup_dialog_negative_button,
                        listener, true);
                break;
            // This case, both ACCESS_REVOKED variants and NETWORK_CONNECTION_FAILURE pass -1 where
            // the other cases pass a negative-button resource id.
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                dlgFrg = AccessDialog.buildDialog(R.string.restricted_access_dialog_title,
                        R.string.access_removed_contact_planner_dialog_message,
                        R.string.close, -1, listener, true);
                break;
            case ACCESS_REVOKED:
                dlgFrg = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_published_event,
                        R.string.notify_user_update_positive_button, -1, listener, false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                dlgFrg = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_preview_event,
                        R.string.notify_user_update_positive_button, -1, listener, false);
                break;
            case OPTIONALLY_REGISTER:
                dlgFrg = AccessDialog.buildDialog(R.string.attendee_directory_join_list_dialog_title, R.string.attendee_directory_join_list_dialog_message,
                        R.string.attendee_directory_join_list_dialog_positive_button, R.string.attendee_directory_join_list_dialog_negative_button,
                        listener, true);
                break;
            case NETWORK_CONNECTION_FAILURE:
                dlgFrg = AccessDialog.buildDialog(R.string.cc_no_network, R.string.cc_event_check_device_connectivity, android.R.string.ok, -1, listener, true);
                break;
            // Every Type constant has a case above, so with the current enum this branch is never
            // taken.
            default:
                return null;
        }

        // Tags the fragment with the Type that chose its text, and only when a fragment came back.
        if (dlgFrg != null) {
            dlgFrg.setType(type);
        }

        return dlgFrg;
    }

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return listener;
    }

    /**
     * Replaces any earlier listener. Subclass build() methods read it through getOnClickDelegate,
     * so it must be set before build() to take effect; OptionallyRegisterAsAttendeeBuilder
     * overrides that getter and ignores this field.
     */
    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener listener) {
        this.listener = listener;
    }

    /**
     * May return null, as LoginToSync does once its flag is set.
     */
    public abstract DialogFragment build();


    public static class Simple extends AccessDialogBuilder {
        private final Type type;

        public Simple(Type type) {
            super();
            this.type = type;
        }

        @Override
        public DialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = this.getOnClickDelegate();
            return buildDialog(type, listener);
        }
    }

    /**
     * Always shows the LOGIN dialog; its finish action is null.
     */
    public static class Login extends AccessDialogBuilder {
        public Login(String urlString, Bundle arguments) {
            super(urlString, arguments, null);
        }

        @Override
        public DialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = this.getOnClickDelegate();
            return buildDialog(Type.LOGIN, listener);
        }
    }

    /**
     * Shows the login-to-sync dialog only once per sync key.
     */
    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {
        /**
         * Key of the AppSetting flag that records whether this prompt was already produced.
         */
        private String syncKey;

        public LoginToSync(String key, String url, Bundle args, AlertDialogFragment.DialogOnClickListener listener) {
            super(url, args, null, listener);
            this.syncKey = key;
        }

        @Override
        public DialogFragment build() {
            // The flag is saved as "true" before the dialog is built, so it is set even if the
            // returned dialog is never shown. Once settingEnabledForKey reports it enabled,
            // build() returns null.
            boolean alreadyAsked = AppSetting.settingEnabledForKey(this.syncKey);
            AccessDialog dialog = null;

            if (!alreadyAsked) {
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), this.syncKey);
                AlertDialogFragment.DialogOnClickListener listener = this.getOnClickDelegate();
                dialog = buildDialog(Type.LOGIN_TO_SYNC, listener);
            }

            return dialog;
        }
    }

    public enum Type {
        LOGIN,
        LOGIN_TO_SYNC,
        WAS_INVITED_OR_REQUEST_ACCESS,
        SIGN_UP_OR_LOGIN_WITH_CC_USER,
        OPTIONALLY_REGISTER,
        ACCESS_REVOKED_PREVIEW,
        ACCESS_REVOKED_RESTRICTED_ACCESS,
        ACCESS_REVOKED,
        NETWORK_CONNECTION_FAILURE
    }

    public interface SyncableActionHandler {
        /**
         * Specifies what action takes place in order to proceed with a Syncable Action
         */
        boolean onPositiveButtonClick();
    }
}

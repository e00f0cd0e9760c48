/*
 * onCreateDialog copies the parcelable "accounts" argument into an Account array plus a parallel
 * array of labels. It then shows either a list of those labels or, when there are no accounts, a
 * message with only an OK button. The chosen index maps straight back into the array for the
 * delegate.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.appzKdGybuBUF.R;

/**
 * Lets the user pick the device account (argument "accounts", an Account array) that contacts are
 * exported to; the delegate hears the pick. Without accounts it says there is none.
 */
public class AccountSelectionDialog extends DialogFragment
{
    public interface AccountSelectionDelegate
    {
        void onSelectAccount(Account selectedAccount);
    }

    /**
     * Held only by this fragment instance and set through setDelegate.
     */
    private AccountSelectionDelegate delegate;

    public void setDelegate(AccountSelectionDelegate delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Missing arguments and a missing key both lead to zero accounts.
        Parcelable[] parcelables = getArguments() == null ? null : getArguments().getParcelableArray("accounts");
        final Account[] accounts = new Account[parcelables == null ? 0 : parcelables.length];
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
        {
            accounts[i] = (Account) parcelables[i];
            // Each label is the account name followed by its type in parentheses; labels keep the
            // array's order, so a list index picks the matching account.
            names[i] = accounts[i].name + " (" + accounts[i].type + ")";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.contact_export_select_account_title);
        if (accounts.length == 0)
        {
            // Here the OK button has no listener, so it only closes the dialog and the delegate
            // hears nothing.
            return builder.setMessage(R.string.contact_export_no_accounts).setPositiveButton(android.R.string.ok, null).create();
        }
        return builder.setItems(names, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // With no delegate, the dialog closes and nothing is reported.
                if (delegate != null)
                    delegate.onSelectAccount(accounts[which]);
            }
        }).create();
    }
}

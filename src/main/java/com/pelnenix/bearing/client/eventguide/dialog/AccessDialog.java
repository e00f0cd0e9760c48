package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * An alert dialog that asks the user for access (sign in, register, ...) and remembers which kind
 * of access question it is (argument "access_type").
 */
public class AccessDialog extends AlertDialogFragment
{
    /**
     * Texts as string resource ids (-1 for no negative button).
     */
    public static AccessDialog buildDialog(int title, int message, int positiveButton, int negativeButton, DialogOnClickListener listener, boolean cancelable)
    {
        AccessDialog dialog = new AccessDialog();
        dialog.setArguments(title, message, positiveButton, negativeButton);
        dialog.setDelegate(listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type)
    {
        getArguments().putString("access_type", type.name());
    }
}

package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.R;

/**
 * A spinner with a title, shown while work is running. An indefinite one can't be cancelled by
 * the user and stays until dismissed.
 */
public class SpinningProgressDialog extends DialogFragment
{
    private String title;

    private DialogInterface.OnCancelListener onCancelListener;

    /**
     * Shows a spinner titled "Loading…" under the tag "progress_indicator".
     */
    public static SpinningProgressDialog showDialog(FragmentManager manager)
    {
        SpinningProgressDialog dialog = new SpinningProgressDialog();
        dialog.show(manager, "progress_indicator");
        return dialog;
    }

    /**
     * May be called before or after the dialog is shown.
     */
    public void setTitle(String title)
    {
        this.title = title;
        if (getDialog() != null)
        {
            getDialog().setTitle(title);
        }
    }

    public void setIndefinite(boolean indefinite)
    {
        setCancelable(!indefinite);
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        onCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            title = savedInstanceState.getString("title");
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setTitle(title != null ? title : getString(R.string.app_loading));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (onCancelListener != null)
        {
            onCancelListener.onCancel(dialog);
        }
    }
}

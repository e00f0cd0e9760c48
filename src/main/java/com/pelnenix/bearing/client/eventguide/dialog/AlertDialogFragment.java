package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * An alert dialog whose texts live in its arguments, so it survives recreation: "title",
 * "message", "positiveButton", "negativeButton" and "neutralButton" each hold a string resource
 * id (an int; -1 or 0 = none) or the text itself. Button taps go to the DialogOnClickListener
 * set with setDelegate, which is not kept across recreation.
 */
public class AlertDialogFragment extends DialogFragment
{
    /**
     * Receives the taps on the dialog's buttons; override the ones the dialog has.
     */
    public abstract static class DialogOnClickListener
    {
        public void doPositiveClick(AlertDialogFragment dialog)
        {
        }

        public void doNegativeClick(AlertDialogFragment dialog)
        {
        }

        public void doNeutralClick(AlertDialogFragment dialog)
        {
        }
    }

    private DialogOnClickListener delegate;

    private int customTitleLayout;

    public static AlertDialogFragment newInstance()
    {
        return new AlertDialogFragment();
    }

    /**
     * A dialog with a title, a message and one button, texts given as string resource ids.
     */
    public static AlertDialogFragment buildDialog(int title, int message, int positiveButton, DialogOnClickListener delegate)
    {
        AlertDialogFragment dialog = newInstance();
        dialog.setArguments(title, message, positiveButton, -1);
        dialog.setDelegate(delegate);
        return dialog;
    }

    /**
     * A dialog with a title, a message and two buttons, texts given as strings.
     */
    public static AlertDialogFragment buildDialog(String title, String message, String positiveButton, String negativeButton, DialogOnClickListener delegate)
    {
        AlertDialogFragment dialog = newInstance();
        Bundle arguments = dialog.arguments();
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putString("positiveButton", positiveButton);
        arguments.putString("negativeButton", negativeButton);
        dialog.setDelegate(delegate);
        return dialog;
    }

    /**
     * Sets the texts as string resource ids (-1 for none), keeping other arguments.
     */
    public void setArguments(int title, int message, int positiveButton, int negativeButton)
    {
        Bundle arguments = arguments();
        arguments.putInt("title", title);
        arguments.putInt("message", message);
        arguments.putInt("positiveButton", positiveButton);
        arguments.putInt("negativeButton", negativeButton);
    }

    /**
     * A title and a message with a single OK button.
     */
    public void setArgumentsWithDefaultButtons(int title, int message)
    {
        setArguments(title, message, android.R.string.ok, -1);
    }

    public void setDelegate(DialogOnClickListener delegate)
    {
        this.delegate = delegate;
    }

    public DialogOnClickListener getDelegate()
    {
        return delegate;
    }

    /**
     * Shows the title in the @android:id/title TextView of the given layout instead of the
     * standard title (for titles too long for one line).
     */
    public void setCustomTitleView(int layoutId)
    {
        customTitleLayout = layoutId;
    }

    public void show(FragmentManager manager)
    {
        show(manager, "alert_dialog");
    }

    private Bundle arguments()
    {
        if (getArguments() == null)
        {
            setArguments(new Bundle());
        }
        return getArguments();
    }

    private CharSequence text(String key)
    {
        Object value = getArguments() != null ? getArguments().get(key) : null;
        if (value instanceof Integer)
        {
            int id = (Integer) value;
            return id > 0 ? getString(id) : null;
        }
        return (CharSequence) value;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("customTitleLayout", customTitleLayout);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            customTitleLayout = savedInstanceState.getInt("customTitleLayout");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence title = text("title");
        if (customTitleLayout != 0)
        {
            View titleView = getActivity().getLayoutInflater().inflate(customTitleLayout, null);
            ((TextView) titleView.findViewById(android.R.id.title)).setText(title);
            builder.setCustomTitle(titleView);
        }
        else
        {
            builder.setTitle(title);
        }
        builder.setMessage(text("message"));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (delegate == null)
                {
                    return;
                }
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    delegate.doPositiveClick(AlertDialogFragment.this);
                }
                else if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    delegate.doNegativeClick(AlertDialogFragment.this);
                }
                else
                {
                    delegate.doNeutralClick(AlertDialogFragment.this);
                }
            }
        };
        CharSequence positive = text("positiveButton");
        if (positive != null)
        {
            builder.setPositiveButton(positive, listener);
        }
        CharSequence negative = text("negativeButton");
        if (negative != null)
        {
            builder.setNegativeButton(negative, listener);
        }
        CharSequence neutral = text("neutralButton");
        if (neutral != null)
        {
            builder.setNeutralButton(neutral, listener);
        }
        return builder.create();
    }
}

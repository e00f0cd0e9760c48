/*
 * Builds a titled alert dialog whose only content is a GridView of text cells, each with an icon
 * above its name, all read from the arguments bundle that buildDialog writes. onCreateDialog reads
 * the items, icons and column count, and sizes the grid's padding for the screen density. It also
 * wires a click listener that first dismisses the dialog and then passes the tapped index to the
 * delegate set by setDialogOnClickDelegate.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * A dialog offering its items as a grid of icons with names (e.g. "Text" or "Photo" for a new
 * post). The texts live in the arguments; the click delegate is not kept across recreation and
 * is set again by the host. The dialog closes after a click.
 */
public class GridDialogFragment extends DialogFragment
{
    /**
     * Told which item (its index) was picked.
     */
    public interface GridDialogOnItemClickListenerDelegate
    {
        void onItemClick(int position);
    }

    private GridDialogOnItemClickListenerDelegate delegate;

    /**
     * icons may be null or shorter than items; cells without a matching icon are drawn as text
     * only.
     */
    public static GridDialogFragment buildDialog(String title, String[] items, int[] icons, int columns)
    {
        GridDialogFragment dialog = new GridDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putStringArray("items", items);
        arguments.putIntArray("icons", icons);
        arguments.putInt("columns", columns);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void show(FragmentManager manager)
    {
        show(manager, "alertDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle arguments = getArguments();
        final String[] items = arguments.getStringArray("items");
        final int[] icons = arguments.getIntArray("icons");
        GridView grid = new GridView(getActivity());
        // The fallback of 2 only matters for arguments not written by buildDialog, which always
        // stores a value.
        grid.setNumColumns(arguments.getInt("columns", 2));
        // 16 dp converted to pixels: at density 1.5 this is 24 px, at 3.0 it is 48 px.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        grid.setPadding(padding, padding, padding, padding);
        grid.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return items.length;
            }

            @Override
            public Object getItem(int position)
            {
                return items[position];
            }

            @Override
            public long getItemId(int position)
            {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // The grid may hand back a recycled cell, so every property is set again below.
                TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setText(items[position]);
                // The icon goes in the top slot, so it sits above the name, and 0 means no
                // drawable. With three items and two icons, position 2 gets 0.
                cell.setCompoundDrawablesWithIntrinsicBounds(0, icons != null && position < icons.length ? icons[position] : 0, 0, 0);
                return cell;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Dismissing first, with state loss allowed, lets a tap that lands after the host
                // saved its state close the dialog without an exception.
                dismissAllowingStateLoss();
                // After recreation the delegate is null until the host sets it again; a tap then
                // only closes the dialog.
                if (delegate != null)
                {
                    delegate.onItemClick(position);
                }
            }
        });
        // No buttons are added, so the dialog ends either by a pick or by being cancelled.
        return new AlertDialog.Builder(getActivity()).setTitle(arguments.getString("title")).setView(grid).create();
    }
}

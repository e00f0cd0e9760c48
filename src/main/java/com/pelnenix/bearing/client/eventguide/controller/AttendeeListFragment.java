/*
 * Lists the attendees table through CustomListFragment and refreshes it after a sync.
 * setupDataSource first requires the user to be signed in. When signed in, it sets up the parent
 * list, which loads the stored rows, then runs AttendeeSync on a background thread and reloads the
 * list once the sync returns. queryRows forces the table name, so the parent query always reads
 * attendees.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.util.CCLogger;

/**
 * The event's attendee directory (nx://attendees), by name: the attendees on the device at once,
 * then again once the directory has been synced from the hub. Only for signed-in users.
 */
public class AttendeeListFragment extends CustomListFragment
{
    private static final String TAG = AttendeeListFragment.class.getSimpleName();

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        if (!checkIfAuthenticated("nx://attendees", android.R.id.empty, getString(R.string.attendee_list_sign_in)))
        {
            // Calling setListShown(true) shows the list area in place of a progress indicator, so
            // the empty view becomes visible.
            setListShown(true);
            return;
        }
        super.setupDataSource(intentExtras);
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // The sync runs off the main thread; an interruption is only logged, and the
                    // list is reloaded afterwards all the same.
                    new AttendeeSync().sync();
                }
                catch (InterruptedException e)
                {
                    CCLogger.warn(TAG, "setupDataSource", "attendee sync interrupted");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // isAdded guards against reloading a fragment that was removed while the sync was
                // running.
                if (isAdded())
                    reload();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Cursor queryRows(Bundle arguments)
    {
        // Working on a copy leaves the fragment's own arguments bundle unchanged.
        Bundle attendees = new Bundle(arguments);
        attendees.putString("tableName", "attendees");
        return super.queryRows(attendees);
    }
}

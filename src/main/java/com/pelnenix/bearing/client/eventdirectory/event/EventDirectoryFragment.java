/*
 * Fills a ListFragment from the Event store and keeps it in step with the hub and with downloads.
 * onStart first shows the stored events (reload), then fetches the hub list (fetchEvents), whose
 * background store step saves and prunes events and reloads again. Downloads go through the
 * EventDownloadHelper fragment. This fragment is its listener only between onStart and onStop, and
 * it keeps a progress map that the adapter reads when drawing rows. openAfterDownloadOid links a
 * click to the later finish callback and is kept in the saved state. EventCodeDialogFragment
 * reaches back through its target fragment to call download once a code is accepted.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragment;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadHelper;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.EventCodeClickListener;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The event directory's list: the events the hub offers (refreshed from the hub on every start)
 * and those already downloaded; the directory's drawer gets the account rows (MyAccountFragment). Picking a downloaded event opens its guide (through
 * SplashController); picking another downloads it first (EventDownloadHelper) and opens it when
 * done; a hidden event is unlocked with its event code before that.
 */
public class EventDirectoryFragment extends ListFragment implements EventDownloadHelper.Listener
{
    private static final String TAG = EventDirectoryFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    /**
     * Created in onActivityCreated. Callbacks that can come earlier guard against it being null.
     */
    private EventAdapter adapter;
    /** Download progress (percent) of the events being downloaded. */
    private final Map<String, Integer> progress = new HashMap<>();
    /** The event the user picked: it opens once its download succeeds. */
    private String openAfterDownloadOid;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Restores the pending pick so a download finishing after re-creation still opens the
            // event.
            openAfterDownloadOid = savedInstanceState.getString("openAfterDownloadOid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.flow_event_directory, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        adapter = new EventAdapter();
        setListAdapter(adapter);
        // the directory's drawer holds the user's account rows
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Re-creating the activity keeps the drawer fragment, so it is added only when missing,
        // which avoids a second copy.
        if (manager.findFragmentById(R.id.left_drawer) == null)
        {
            manager.beginTransaction().add(R.id.left_drawer, new MyAccountFragment(), "myAccountFragment").commit();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventDownloadHelper helper = EventDownloadHelper.find(getActivity());
        if (helper != null)
        {
            // The helper outlives this fragment, so each started instance registers itself again.
            helper.setListener(this);
        }
        // The stored list shows at once; the hub fetch below reloads it when its result is stored.
        reload();
        fetchEvents();
    }

    @Override
    public void onStop()
    {
        EventDownloadHelper helper = EventDownloadHelper.find(getActivity());
        if (helper != null)
        {
            // Detached while stopped, so finish callbacks that arrive then are not delivered here.
            helper.setListener(null);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("openAfterDownloadOid", openAfterDownloadOid);
    }

    /**
     * Shows the stored events (preview events only to app admins), read off the main thread.
     */
    private void reload()
    {
        new AsyncTask<Void, Void, List<Event>>()
        {
            @Override
            protected List<Event> doInBackground(Void... params)
            {
                return Event.getEvents(null, User.getInstance().isAdminAtAppLevel());
            }

            @Override
            protected void onPostExecute(List<Event> events)
            {
                // The task may finish after the view is gone or before the adapter exists.
                if (adapter != null)
                {
                    adapter.clear();
                    adapter.addAll(events);
                }
            }
        }.execute();
    }

    /**
     * Asks the hub for its event list, stores every listed event and drops stored events that are
     * neither listed nor downloaded.
     */
    private void fetchEvents()
    {
        // Offline, the stored list stays as it is and no error is shown.
        if (!NetworkAvailabilityCheck.isNetworkAvailable())
        {
            return;
        }
        CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        uri.appendAccessToken();
        CompassHttpClient.getInstance().get(uri.toString(), new HttpClientResultCallback()
        {
            @Override
            public void didStartRequest()
            {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, final Object result)
            {
                // Saving and deleting events touches the database, so it runs off the main thread;
                // the reload afterwards is posted back to it.
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // A null result becomes the text "null", which is not a JSON array, so
                        // storeEvents logs an error and changes nothing.
                        storeEvents(String.valueOf(result));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void nothing)
                    {
                        // The fragment may have been removed while storing ran.
                        if (isAdded())
                        {
                            reload();
                        }
                    }
                }.execute();
            }

            @Override
            public void didFinishWithError(HubError hubError)
            {
                CCLogger.warn(TAG, "fetchEvents", "event list not fetched: " + hubError.getMessage());
            }
        });
    }

    private static void storeEvents(String body)
    {
        try
        {
            JSONArray list = new JSONArray(body);
            Set<String> listed = new HashSet<>();
            for (int i = 0; i < list.length(); i++)
            {
                Event event = Event.fromJSON(list.getJSONObject(i));
                event.save();
                listed.add(event.getOid());
            }
            // Passes true for the same flag that reload passes for app admins, so preview events
            // are checked too.
            for (Event stored : Event.getEvents(null, true))
            {
                // Downloaded events are kept even when the hub no longer lists them. For example,
                // with A downloaded and B and C only listed before, a hub list holding just B
                // deletes C and keeps A.
                if (!listed.contains(stored.getOid()) && !stored.isDownloaded())
                {
                    stored.delete();
                }
            }
            if (DEBUG) CCLogger.log(TAG, "storeEvents", list.length() + " events listed");
        }
        catch (JSONException e)
        {
            // A parse failure partway through leaves the events saved before it, and the delete
            // loop is skipped.
            CCLogger.error(TAG, "storeEvents", "event list is not a JSON array", e);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        Event event = adapter.getItem(position);
        EventDownloadHelper helper = EventDownloadHelper.find(getActivity());
        // A click on an event that is still downloading is ignored, so no second download starts.
        if (helper != null && helper.isDownloading(event.getOid()))
        {
            return;
        }
        // The checks run in order: downloaded, then locked, then download. A downloaded event
        // opens even when it has no package URL.
        if (event.isDownloaded())
        {
            openEvent(event);
        }
        else if (isLocked(event))
        {
            EventCodeDialogFragment dialog = EventCodeDialogFragment.newInstance(event);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "event_code_dialog");
        }
        else
        {
            download(event);
        }
    }

    /**
     * A hidden event is listed without its package url until its event code has been checked
     * (EventCodeClickListener stores the url).
     */
    private static boolean isLocked(Event event)
    {
        // Both a null and an empty URL count as locked.
        return TextUtils.isEmpty(event.getDatabaseUrl());
    }

    void download(Event event)
    {
        EventDownloadHelper helper = EventDownloadHelper.find(getActivity());
        // A missing helper is handled like a missing network and shows the same connectivity
        // dialog.
        if (!NetworkAvailabilityCheck.isNetworkAvailable() || helper == null)
        {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
            return;
        }
        // Only the latest pick opens; starting another download replaces the earlier one.
        openAfterDownloadOid = event.getOid();
        // Seeds 0% so the row shows as downloading before the first progress broadcast.
        progress.put(event.getOid(), 0);
        helper.downloadEvent(event);
        adapter.notifyDataSetChanged();
    }

    private void openEvent(Event event)
    {
        // The event is selected before the splash starts, and it is also passed as the intent
        // extra.
        Event.setSelectedEvent(event);
        Intent intent = new Intent(getActivity(), SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
    }

    @Override
    public void onEventDownloadProgress(String eventOid, int percentComplete)
    {
        progress.put(eventOid, percentComplete);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEventDownloadFinished(String eventOid, boolean success)
    {
        // Removing the entry lets the row fall back to the downloaded or download status; reload
        // picks up the new stored state.
        progress.remove(eventOid);
        reload();
        if (!success)
        {
            // On failure openAfterDownloadOid is left set, so a later successful download of the
            // same event still opens it.
            Toast.makeText(getActivity(), R.string.flow_event_download_failed, Toast.LENGTH_LONG).show();
        }
        else if (eventOid.equals(openAfterDownloadOid))
        {
            openAfterDownloadOid = null;
            // Read again from the store, because the adapter's copy predates the download.
            Event event = Event.findFirstByOid(Event.class, eventOid);
            if (event != null)
            {
                openEvent(event);
            }
        }
    }

    private class EventAdapter extends ArrayAdapter<Event>
    {
        EventAdapter()
        {
            super(getActivity(), R.layout.flow_event_directory_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused as they are; every field below is set again each time.
            View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.flow_event_directory_row, parent, false);
            Event event = getItem(position);
            ((TextView) row.findViewById(R.id.flow_event_name)).setText(event.getName());
            // Dates show only when a start date exists. Otherwise the detail is the status alone.
            String dates = event.getString("start_date") == null ? "" : event.getString("start_date") + " – " + event.getString("end_date");
            // A progress entry wins over every other status, so a running download reads, for
            // example, as 40% even if an older copy is stored.
            Integer percent = progress.get(event.getOid());
            String status;
            if (percent != null)
            {
                status = getString(R.string.flow_event_downloading, percent);
            }
            else if (event.isDownloaded())
            {
                status = getString(R.string.flow_event_downloaded);
            }
            else if (isLocked(event))
            {
                status = getString(R.string.flow_event_locked);
            }
            else
            {
                status = getString(R.string.flow_event_download);
            }
            ((TextView) row.findViewById(R.id.flow_event_detail)).setText(TextUtils.isEmpty(dates) ? status : dates + "\n" + status);
            return row;
        }
    }

    /**
     * Asks for a hidden event's event code and has it checked (EventCodeClickListener); a valid
     * code unlocks the event, which is then downloaded. The dialog stays open on a wrong code.
     */
    public static class EventCodeDialogFragment extends DialogFragment implements EventCodeClickListener.ListenerCallback
    {
        static EventCodeDialogFragment newInstance(Event event)
        {
            Bundle args = new Bundle();
            // The event goes in the arguments so the dialog can rebuild itself after re-creation.
            args.putParcelable("event", event);
            EventCodeDialogFragment dialog = new EventCodeDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

        private EventCodeClickListener listener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            Event event = getArguments().getParcelable("event");
            // A new listener is made each time the dialog is built, tied to this dialog as its
            // callback.
            listener = new EventCodeClickListener(event, this);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.flow_event_code_dialog, null);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(event.getName())
                    .setView(view)
                    .setPositiveButton(R.string.flow_event_code_submit, listener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // the dialog's own button handling would close it: the code is checked here instead
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Surrounding spaces are trimmed before the code is checked.
                    String code = ((EditText) getDialog().findViewById(R.id.flow_event_code)).getText().toString().trim();
                    listener.performSubmitEventCode(EventCodeDialogFragment.this, code);
                }
            });
        }

        /**
         * This is the listener's callback when checking starts, not the lifecycle onStart.
         */
        @Override
        public void onStart(EventCodeClickListener listener, Event event)
        {
            setMessage(getString(R.string.flow_event_code_checking));
        }

        @Override
        public void onSuccess(EventCodeClickListener listener, JSONObject response, Event event)
        {
            // The target may be gone or detached after re-creation; then the accepted code starts
            // no download.
            if (getTargetFragment() instanceof EventDirectoryFragment && getTargetFragment().isAdded())
            {
                ((EventDirectoryFragment) getTargetFragment()).download(event);
            }
        }

        @Override
        public void onConnectionError(EventCodeClickListener listener, int statusCode, Throwable error, Event event)
        {
            // Only a status equal to the ordinal of CONNECT_EXCEPTION shows the connectivity text.
            // Any other failure reads as an invalid code.
            setMessage(getString(statusCode == HubError.HubErrorCode.CONNECT_EXCEPTION.ordinal()
                    ? com.pelnenix.bearing.R.string.cc_event_check_device_connectivity : R.string.flow_event_code_invalid));
        }

        private void setMessage(String message)
        {
            // The listener can answer after the dialog is gone.
            if (getDialog() != null)
            {
                ((TextView) getDialog().findViewById(R.id.flow_event_code_message)).setText(message);
            }
        }
    }
}

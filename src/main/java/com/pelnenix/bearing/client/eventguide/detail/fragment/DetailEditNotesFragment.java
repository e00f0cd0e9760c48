package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/**
 * Edits the user's note on an item of the event ("tableName", "entityOid" arguments; "title" names
 * the item): save (the save button's listener, SaveNoteClickListener), delete or cancel. The
 * note is kept in compass_items (item_type "note") and sent to the hub's notes; the detail page
 * or note page that opened the editor (target fragment) is read again after a change.
 */
public class DetailEditNotesFragment extends DialogFragment
{
    private static final String TAG = DetailEditNotesFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    private EditText noteText;

    public static DetailEditNotesFragment newInstance(String tableName, String entityOid, String title)
    {
        DetailEditNotesFragment fragment = new DetailEditNotesFragment();
        Bundle args = new Bundle();
        args.putString("tableName", tableName);
        args.putString("entityOid", entityOid);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.view_detail_edit_notes, container, false);
        ((TextView) view.findViewById(R.id.edit_notes_title)).setText(getArguments().getString("title"));
        noteText = (EditText) view.findViewById(R.id.edit_notes_text);
        CompassItem note = findNote();
        if (savedInstanceState == null && note != null)
        {
            noteText.setText(note.getMessage());
        }
        view.findViewById(R.id.edit_notes_save).setOnClickListener(new SaveNoteClickListener(this));
        View delete = view.findViewById(R.id.edit_notes_delete);
        delete.setVisibility(note != null ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> deleteNote());
        view.findViewById(R.id.edit_notes_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private CompassItem findNote()
    {
        return CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(getArguments().getString("tableName"), getArguments().getString("entityOid"));
    }

    /**
     * Stores the typed text as the item's note (a new one or the existing one).
     *
     * @return the note, or null when the text is empty (the user is told, nothing is stored)
     */
    CompassItem saveNote()
    {
        String text = noteText.getText().toString().trim();
        if (TextUtils.isEmpty(text))
        {
            noteText.setError(getString(com.pelnenix.bearing.R.string.note_empty));
            return null;
        }
        CompassItem note = findNote();
        if (note == null)
        {
            note = new CompassItem();
            note.setOid(UUID.randomUUID().toString());
            note.setValue("item_type", "note");
            note.setValue("entity_table_name", getArguments().getString("tableName"));
            note.setValue("entity_record_oid", getArguments().getString("entityOid"));
        }
        note.setValue("message", text);
        if (note.saveWithUpdatedAt(new Date()) < 0)
        {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.failed_request, Toast.LENGTH_SHORT).show();
            return null;
        }
        return note;
    }

    /**
     * Sends the saved note to the hub (new notes are posted, others put) when signed in, then
     * closes the editor and refreshes the detail page.
     */
    void syncNote(CompassItem note, boolean isNew, HttpClientResultCallback callback)
    {
        if (AuthenticationHelper.isAuthenticated())
        {
            try
            {
                JSONObject body = new JSONObject().put("access_token", AuthenticationHelper.getLocalAccessToken()).put("note", note.toHubRow());
                CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_NOTES_URL);
                if (isNew)
                {
                    CompassHttpClient.getInstance().post(url.toString(), body, callback);
                }
                else
                {
                    CompassHttpClient.getInstance().put(url.appendPath(note.getOid()).toString(), body, callback);
                }
            }
            catch (JSONException e)
            {
                CCLogger.error(TAG, "syncNote", "cannot send note " + note.getOid(), e);
            }
        }
        finishEditing();
    }

    private void deleteNote()
    {
        CompassItem note = findNote();
        if (note != null)
        {
            // the save button's callback: the hub's errors go to handleHubError
            note.deleteNoteAndSync(new NoteSyncErrorCallback(new SaveNoteClickListener(this)));
        }
        finishEditing();
    }

    private void finishEditing()
    {
        if (getTargetFragment() instanceof DetailFragment)
        {
            ((DetailFragment) getTargetFragment()).reload();
        }
        else if (getTargetFragment() instanceof MyNoteDetailFragment)
        {
            ((MyNoteDetailFragment) getTargetFragment()).showNote();
        }
        dismiss();
    }

    /**
     * Tells the user that the hub did not take the note (it stays on the device).
     */
    void handleHubError(HubError hubError)
    {
        CCLogger.warn(TAG, "handleHubError", "note not sent: " + hubError.getHubErrorMessage());
        if (DEBUG) CCLogger.log(TAG, "handleHubError", String.valueOf(hubError.getStatusCode()));
        Toast.makeText(ApplicationDelegate.getContext(), com.pelnenix.bearing.R.string.note_not_synced, Toast.LENGTH_SHORT).show();
    }

    /**
     * The note editor's save button: stores the note, then sends it to the hub; the hub's errors go
     * back to the editor (NoteSyncErrorCallback).
     */
    static class SaveNoteClickListener implements View.OnClickListener
    {
        final DetailEditNotesFragment fragment;

        SaveNoteClickListener(DetailEditNotesFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View view)
        {
            boolean isNew = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(fragment.getArguments().getString("tableName"),
                    fragment.getArguments().getString("entityOid")) == null;
            CompassItem note = fragment.saveNote();
            if (note != null)
            {
                fragment.syncNote(note, isNew, new NoteSyncErrorCallback(this));
            }
        }
    }

    static class NoteSyncErrorCallback implements HttpClientResultCallback
    {

        final SaveNoteClickListener outer;

        public void didStartRequest()
        {
        }

        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
        {
        }

        /**
         * Only errors reach the enclosing fragment's handler; start and finish callbacks do nothing,
         * so a successful request changes nothing here.
         */
        public void didFinishWithError(HubError hubError)
        {
            outer.fragment.handleHubError(hubError);
        }

        NoteSyncErrorCallback(SaveNoteClickListener saveListener)
        {
            outer = saveListener;
        }
    }
}

package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * One of the user's notes (nx://notesDetail, argument "oid"): its text and the name of the item it
 * is on. Edit opens the note editor (DetailEditNotesFragment), which shows the note again when it
 * closes; a deleted note leaves this screen.
 */
public class MyNoteDetailFragment extends Fragment
{
    private static final String TAG = MyNoteDetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.view_my_note_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.my_note_edit).setOnClickListener(v -> {
            CompassItem note = SyncObject.findFirstByOid(CompassItem.class, getArguments().getString("oid"));
            DetailEditNotesFragment editor = DetailEditNotesFragment.newInstance(note.getEntityTableName(), note.getEntityRecordOid(),
                    ((TextView) getView().findViewById(R.id.my_note_item)).getText().toString());
            editor.setTargetFragment(this, 0);
            editor.show(getFragmentManager(), "detail_edit_notes");
        });
        showNote();
    }

    /**
     * Shows the note as stored now; once it is deleted, goes back.
     */
    void showNote()
    {
        CompassItem note = SyncObject.findFirstByOid(CompassItem.class, getArguments().getString("oid"));
        if (DEBUG) CCLogger.log(TAG, "showNote", getArguments().getString("oid") + " -> " + note);
        if (note == null)
        {
            getActivity().onBackPressed();
            return;
        }
        ((TextView) getView().findViewById(R.id.my_note_item)).setText(MyNotesModel.nameOf(note.getEntityTableName(), note.getEntityRecordOid()));
        ((TextView) getView().findViewById(R.id.my_note_text)).setText(note.getMessage());
    }
}

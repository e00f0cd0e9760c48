package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.view.View;

import com.pelnenix.bearing.client.model.CompassItem;

/**
 * The note editor's save button: stores the note, then sends it to the hub; the hub's errors go
 * back to the editor (DetailEditNotesFragment$2$1).
 */
class DetailEditNotesFragment$2 implements View.OnClickListener
{
    final DetailEditNotesFragment this$0;

    DetailEditNotesFragment$2(DetailEditNotesFragment fragment)
    {
        this$0 = fragment;
    }

    @Override
    public void onClick(View view)
    {
        boolean isNew = CompassItem.NoteFactory.findWithEntityTableNameAndEntityOid(this$0.getArguments().getString("tableName"),
                this$0.getArguments().getString("entityOid")) == null;
        CompassItem note = this$0.saveNote();
        if (note != null)
        {
            this$0.syncNote(note, isNew, new DetailEditNotesFragment$2$1(this));
        }
    }
}

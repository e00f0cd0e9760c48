/*
 * Shows the user's notes as list rows and turns taps on them into navigation or multi-select
 * toggling. getView reuses a MyNotesListItemView stored in each row's tag, rebinds it to the
 * current MyNote, and highlights the card when the shared handler holds the note's CompassItem.
 * Each bind attaches fresh click listeners that read the adapter's handler: with nothing selected
 * a tap opens a link for the note or its context entity, otherwise it toggles selection. Every
 * toggle goes through toggleSelection, which refreshes the list and then notifies the handler's
 * callback.
 */
package com.pelnenix.bearing.client.eventguide.controller.list;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel.MyNote;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledTextView;

public class NotesDataSourceAdapter extends ADataSourceAdapter{

    /**
     * Held per instance; the static click classes below reach it through their adapter.
     */
    private ListItemSelectionHandler<CompassItem> handler;

    public NotesDataSourceAdapter(ListItemSelectionHandler<CompassItem> h){
        super();
        handler = h;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Model items here are MyNote objects themselves, not wrapped.
        MyNote note = (MyNote) getModel().getItem(position);

        MyNotesListItemView row;

        // The first time a row is built its MyNotesListItemView is stored as the view's tag, so
        // recycled rows skip inflation and view lookups.
        if (convertView == null) {
            row = new MyNotesListItemView(this);
            convertView = row.initView(parent);
            convertView.setTag(row);
        } else {
            row = (MyNotesListItemView) convertView.getTag();
        }

        // Runs for new and recycled rows alike, replacing text, tags and listeners so nothing from
        // the previous note remains.
        row.setupView(note);

        // Recycled rows carry their old selected state, so it is set explicitly either way;
        // selection is matched by the note's CompassItem.
        if (convertView.findViewById(R.id.cc_my_notes_card_container) != null) {
            if (handler != null && !handler.isEmpty() && handler.containsItem(note.getCompassItem())) {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(true);
            } else {
                convertView.findViewById(R.id.cc_my_notes_card_container).setSelected(false);
            }
        }
            return convertView;
    }

    /**
     * Selection is keyed by the CompassItem, matching the containsItem check in getView.
     */
    public void toggleSelection(MyNote note){
        handler.toggleSelection(note.getCompassItem());
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Every refresh also fires the handler's callback, after the base adapter has notified its
        // observers.
        super.notifyDataSetChanged();
        handler.notifyCallback();
    }

    public static class MyNotesListItemView {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_notes;

        private View noteView;

        private StyledTextView notificationTimeElapsed;
        private StyledTextView noteText;
        private StyledTextView noteContext;

        private NotesDataSourceAdapter adapter;

        public MyNotesListItemView(NotesDataSourceAdapter adapter){
            this.adapter = adapter;
        }

        public View initView(ViewGroup parent) {
            // Inflated with a null parent, so the inflater does not apply layout parameters from
            // the XML root.
            noteView = LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE_ID, null);
            noteText = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_text);
            notificationTimeElapsed = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_time_elapsed);
            noteContext = (StyledTextView) noteView.findViewById(R.id.cc_my_notes_context);

            return noteView;
        }

        public void setupView(final MyNote note) {
            CompassItem compassItem = note.getCompassItem();

            noteText.setText(compassItem.getMessage());
            noteText.setTag(compassItem);
            // Listeners are created per bind so each captures the note currently shown; the
            // message text and the time label share one listener.
            MyNotesClick click = new MyNotesClick(adapter,note);
            noteText.setOnClickListener(click);
            noteText.setOnLongClickListener(click);

            notificationTimeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(compassItem.getUpdatedAt()));
            notificationTimeElapsed.setOnClickListener(click);
            notificationTimeElapsed.setOnLongClickListener(click);

            noteContext.setText(note.getName());
            MyNotesContextClick contextClick = new MyNotesContextClick(adapter,note);
            noteContext.setOnClickListener(contextClick);
            noteContext.setOnLongClickListener(contextClick);
        }
    }

    public static class MyNotesClick implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
        MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesClick(NotesDataSourceAdapter adapter, MyNote note){
            this.note = note;
            this.adapter = adapter;
        }

        /**
         * Nothing happens without an oid. With an empty selection the note's link is opened,
         * passing the CompassItem under the compass_item_tag extra; with any selection a tap
         * toggles this note instead.
         */
        @Override
        public void onClick(View view) {
            CompassItem ci = note.getCompassItem();
            String id = ci.getOid();
            if (id != null) {
                if (adapter.handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForNote(id);
                    if (!TextUtils.isEmpty(nxUrl)) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl);
                        intent.putExtra("compass_item_tag", ci);
                        view.getContext().startActivity(intent);
                    }
                } else {
                    adapter.toggleSelection(note);
                }
            }
        }

        /**
         * Returning true consumes the long press, so no regular click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            adapter.toggleSelection(note);
            return true;
        }
    }

    public static class MyNotesContextClick implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
        MyNote note;
        NotesDataSourceAdapter adapter;

        MyNotesContextClick(NotesDataSourceAdapter adapter, MyNote note){
            this.note = note;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            CompassItem ci = note.getCompassItem();
            String tableName = ci.getEntityTableName();
            String entId = ci.getEntityRecordOid();

            // The target entity must exist locally first: attendees are matched by contact_id
            // against the record oid, other tables by oid in the model class mapped from the table
            // name. If none is found the tap does nothing, even during selection.
            SyncObject targetDetailObject;
            if ( "attendees".equalsIgnoreCase( tableName ) ) {
                targetDetailObject = SyncObject.findFirstByField(Attendee.class, "contact_id", entId);
            } else {
                targetDetailObject = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(tableName), entId);
            }

            if (targetDetailObject != null) {
                if (adapter.handler.isEmpty()) {
                    String nxUrl = SocialSharingHandler.getNxUrlForContext(tableName, entId);
                    if (nxUrl != null) {
                        IntentBuilder intentBuilder = new IntentBuilder();
                        view.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), nxUrl));
                    }
                } else {
                    adapter.toggleSelection(note);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            adapter.toggleSelection(note);
            return true;
        }
    }

}

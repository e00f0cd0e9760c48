/*
 * Binds invitation rows of a cursor model into list items and lets the user toggle each row's
 * reply. Reply states live in the adapter's own list, indexed by row position rather than stored
 * in the model. getView grows that list to the model's size and draws each row from it. A tap on a
 * row's status area marks the row pending and sends the toggled state through MyScheduleHandler;
 * an UpdateInviteeCallback then writes the outcome back to the same position and redraws.
 * ViewHolder records the row's current position and invitation, so the one listener made per view
 * stays correct after recycling.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.List;

public class InvitationsAdapter extends ADataSourceAdapter {

	Context context;
	MyScheduleHandler handler = new MyScheduleHandler();
	/**
	 * Reply state per list position; null until the first bind with a model.
	 */
	List<ScheduleItemInvitee.State> states;

	public InvitationsAdapter(Context context) {
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Object object;
		ViewHolder viewHolder;
		
        if (convertView == null)
        	convertView = LayoutInflater.from(context).inflate(R.layout.list_item_invitation, parent, false);

		CursorModel<?> model = (CursorModel) getModel();

		// With no model the method returns null instead of a row view; a row whose item is not an
		// Invitation is returned inflated but unbound.
		if (model == null)
			convertView = null;
		else {
			// Built on the first bind and extended when the model grows, with one PENDING entry per
			// new model row. Entries are indexed by list position, so every row starts as pending.
			if (states == null)
				states = new ArrayList<ScheduleItemInvitee.State>(model.getCount());
			// For example, with 3 stored states and a model of 5 rows, positions 3 and 4 are
			// appended as PENDING and the existing entries are kept.
			for (int i = states.size(); i < model.getCount(); i++)
				states.add(ScheduleItemInvitee.State.PENDING);

			object = model.getItem(position);

			if (object instanceof Invitation) {
				final Invitation invitation = (Invitation) object;
				viewHolder = (ViewHolder) convertView.getTag();

		        if (viewHolder == null) {
		        	viewHolder = new ViewHolder();
		        	// Final copy so the anonymous listener can read whatever the holder is bound
		        	// to in later calls.
		        	final ViewHolder holder = viewHolder;

		        	viewHolder.title = (TextView) convertView.findViewById(R.id.list_item_title);
		        	viewHolder.date = (TextView) convertView.findViewById(R.id.list_item_date);
		        	viewHolder.organizer = (TextView) convertView.findViewById(R.id.list_item_organizer);

		        	LinearLayout statusLayout = (LinearLayout) convertView.findViewById(R.id.list_item_status);
		        	if (statusLayout != null) {
			        	// The listener reads the position and invitation from the holder, which is
			        	// updated on every bind.
			        	statusLayout.setOnClickListener(new View.OnClickListener() {
			    			@Override
			    			public void onClick(View v) {
			    				int pos = holder.position;
			    				// Toggle rule: ACCEPTED sends DECLINED, while PENDING or DECLINED
			    				// sends ACCEPTED. The row shows pending until the callback reports
			    				// back, and the callback keeps the old state so that a failure can
			    				// restore it.
			    				UpdateInviteeCallback callback = new UpdateInviteeCallback(pos);
			    				ScheduleItemInvitee.State oldState = states.get(pos);
			    				callback.oldState = oldState;
			    				ScheduleItemInvitee.State selectionToggle = ScheduleItemInvitee.State.ACCEPTED;

			    				if (oldState == ScheduleItemInvitee.State.ACCEPTED)
			    					selectionToggle = ScheduleItemInvitee.State.DECLINED;

			    				states.set(pos, ScheduleItemInvitee.State.PENDING);
			    				notifyDataSetChanged();
			    				handler.updateState(holder.invitation.getId(), selectionToggle, callback, context);
			    			}
			        	});

			        	viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.list_item_status_icon);
			        	viewHolder.statusText = (TextView) convertView.findViewById(R.id.list_item_status_text);

			        	// The holder is stored as the tag only inside this branch, so later binds
			        	// of this view reuse it and skip the listener setup.
			        	convertView.setTag(viewHolder);
		        	}
		        }

		        // Refreshed on every bind so the shared listener acts on the row now shown.
		        viewHolder.position = position;
		        viewHolder.invitation = invitation;
		        buildView(position, invitation, viewHolder);
			}
		}

		return convertView;
	}

	/**
	 * Populates view data.
	 */
	private void buildView(int position, Invitation item, ViewHolder viewHolder) {
		viewHolder.title.setText(item.getTitle());
		viewHolder.date.setText(item.getDisplayDate());

		viewHolder.organizer.setText(context.getResources().getText(com.pelnenix.bearing.R.string.invitation_from) + item.getOrganizerName());

		// Status is drawn from the position-indexed states list, not from the Invitation.
		ScheduleItemInvitee.State state = states.get(position);

		buildStatusView(viewHolder, state);
	}

	private void buildStatusView(ViewHolder viewHolder, ScheduleItemInvitee.State state) {
		// Any state other than ACCEPTED or DECLINED gets the pending icon and text.
		switch (state) {
			case ACCEPTED: setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.accepted_invite, com.pelnenix.bearing.R.string.status_accepted, context); break;
			case DECLINED: setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.declined_invite, com.pelnenix.bearing.R.string.status_declined, context); break;
			case PENDING: // pass thru to default
			default: setupStatusButton(viewHolder, com.pelnenix.bearing.R.drawable.pending_invite, com.pelnenix.bearing.R.string.status_pending, context); break;
		}
	}

	private void setupStatusButton(ViewHolder viewHolder, int imageRes, int textRes, Context context) {
		viewHolder.statusIcon.setImageDrawable(context.getResources().getDrawable(imageRes));
		viewHolder.statusText.setText(textRes);
	}

	/*--------------------------------*
     * Callbacks
     *--------------------------------*/

    private class UpdateInviteeCallback extends ABaseCallback {

    	/**
    	 * Row position captured at click time; the result is written to this index when the
    	 * response arrives.
    	 */
    	int position;
    	ScheduleItemInvitee.State oldState = ScheduleItemInvitee.State.PENDING;

		public UpdateInviteeCallback(int position) {
			this.position = position;
		}

		@Override
		public void reportHttpSuccess(HttpResponse response) {
			// The outcome is ACCEPTED only when the response's string form equals
			// ACCEPTED.toString(); any other response is recorded as DECLINED.
			states.set(position, response.toString().equals(ScheduleItemInvitee.State.ACCEPTED.toString()) ? ScheduleItemInvitee.State.ACCEPTED : ScheduleItemInvitee.State.DECLINED);
			notifyDataSetChanged();
		}

		/**
		 * On failure the row returns to the state it had before the click.
		 */
		@Override
		public void reportHttpFailure(HttpResponse response) {
			states.set(position, oldState);
			notifyDataSetChanged();
		}
    }

	/*--------------------------------*
     * Inner Classes
     *--------------------------------*/

	private static class ViewHolder {
		private TextView title;
		private TextView date;
		private TextView organizer;

		private ImageView statusIcon;
		private TextView statusText;

		private int position;
		private Invitation invitation;
	}
}

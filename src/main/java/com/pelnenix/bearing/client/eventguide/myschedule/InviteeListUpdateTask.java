/*
 * Builds the invitee rows under a schedule item's detail view. In the background, each key of the
 * invitations map is looked up as an attendee by oid, and keys with no stored attendee are
 * skipped. When an item is given, each found attendee is paired with its invitee record for that
 * item. On the UI thread each pair is inflated into a row, filled through the base class's load,
 * given a status icon and appended to the shared LinearLayout. Rows without an invitee record get
 * a remove button that deletes the row and, through the activity, the matching invitation entry.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InviteeListUpdateTask extends AppointmentDetailUpdateTask<Void, Void, List<InviteeListUpdateTask.ScheduleItemInviteeHolder>> {
	private LayoutInflater inflater;
	private ScheduleItem item;
	private LinearLayout inviteesList;
	private Map<String,JSONObject> invitations;
	/**
	 * Pairs an attendee with its invitee record for this item; invitee stays null when there is no
	 * item or no saved record, which updateStatusView treats as not yet saved.
	 */
	static class ScheduleItemInviteeHolder {
		public ScheduleItemInvitee invitee;
		public Attendee attendee;
	}

	/**
	 * The map is read on the background thread in doInBackground, while the list is changed on the
	 * UI thread in onPostExecute and in remove clicks.
	 */
	public InviteeListUpdateTask(LayoutInflater inflater, ScheduleItem item, LinearLayout inviteesList, Activity context, Map<String, JSONObject> invitations) {
		super(context);
		this.inflater = inflater;
		this.item = item;
		this.inviteesList = inviteesList;
		this.invitations = invitations;
  }
  @Override
  protected List<ScheduleItemInviteeHolder> doInBackground(Void... params) {
  	// Stays null when there are no invitations, so onPostExecute adds nothing; an empty map gives
  	// an empty list instead.
  	List<ScheduleItemInviteeHolder> result = null;
  	if (invitations != null) {
    	result = new ArrayList<ScheduleItemInviteeHolder>();
    	Iterator<String> iter = invitations.keySet().iterator();
    	while (iter.hasNext()) {
    		String ident = iter.next();
    		// Map keys are attendee oids; a key with no stored attendee produces no row.
    		Attendee attendee = Attendee.findFirstByOid(Attendee.class, ident);
    		if (attendee != null) {
      		ScheduleItemInviteeHolder holder = new ScheduleItemInviteeHolder();
      		if (item != null) {
        		// The lookup uses the attendee's ident, not the oid used as the map key.
        		ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(attendee.getIdent(), item.getOid());
        		holder.invitee = invitee;
      		}
      		holder.attendee = attendee;
      		result.add(holder);
    		}
    	}	
  	}
  	return result;
  }


  @Override
  protected void onPostExecute(List<ScheduleItemInviteeHolder> result) {
  	super.onPostExecute(result);
  	// Needs the inflater; rows are appended after any views already in inviteesList.
  	if (result != null && inflater != null) {
    	View lastDivider = null;
    	for (int i=0; i< result.size(); i++) {
          final ScheduleItemInviteeHolder holder = result.get(i);
          // Inflated without attaching, so it is added later with explicit full-width,
          // wrap-content params, and only if load accepts it.
          final LinearLayout inviteeView = (LinearLayout) inflater.inflate(R.layout.list_item_invitee_with_status, inviteesList, false);
          if (load(inviteeView,holder.attendee)) {
            updateStatusView(inviteeView, holder);
        	  final View divider = inviteeView.findViewById(R.id.divider);
            // The divider is set from the position in result; the last row actually added hides
            // it after the loop.
            if (i <(result.size()-1)) {
            	divider.setVisibility(View.VISIBLE);            	
            }
            else {
            	divider.setVisibility(View.GONE);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inviteesList.addView(inviteeView, params);          	
            // Tracks the divider of the last row actually added. Example: with 3 results where the
            // third has no name, the loop leaves row two's divider visible and the step below
            // hides it.
            lastDivider = divider;
          } 		
    	}
    	if (lastDivider != null) {
    		lastDivider.setVisibility(View.GONE);
    	}
  	}
  }
  /**
   * Chooses the status icon and its accessibility text from the invitee state. No record means the
   * row is removable; a null or PENDING state shows pending, followed by the accepted and declined
   * cases. Any other state leaves the view as inflated, and nothing happens without an activity.
   */
  private void updateStatusView (final View inviteeView, final ScheduleItemInviteeHolder holder) {
    ImageView statusView = (ImageView) inviteeView.findViewById(R.id.cc_my_contact_status);
    if (statusView != null) {
    	Activity activity = getActivity();
    	if (activity != null) {
      	if (holder.invitee == null) { //attendee yet to be saved    	
      		statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_remove));    		
        	statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.remove_invitee));
        	statusView.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// The index is read at click time because earlier removals shift the
    					// positions of later rows.
    					int childCt = inviteesList.indexOfChild(inviteeView);
    					if (invitations != null) {
        					int invitationCt = inviteesList.getChildCount();
        					// When the last row is removed, the row before it becomes last and
        					// loses its divider. Example: with 3 rows, removing child 2
        					// hides the divider of child 1.
        					if (invitationCt > 1 && childCt == (invitationCt -1)) {
          					//the 2nd to last child view must hide its divider
          					View dividerView = inviteesList.getChildAt(childCt - 1).findViewById(R.id.divider);
          					dividerView.setVisibility(View.GONE);  					  						
        					}
    						inviteesList.removeViewAt(childCt);	
        					Activity activity = getActivity();
        					// Only an activity implementing InvitationListContainer learns of the
        					// removal; the key passed is the attendee's oid, matching the map keys
        					// read in doInBackground.
        					if (activity instanceof InvitationListContainer) {
        						((InvitationListContainer) activity).removeInvitation(holder.attendee.getOid());
        					}    						
    					}
    				}	
        	});
      	}
      	else if (holder.invitee.getState() == null || ScheduleItemInvitee.State.PENDING == holder.invitee.getState()){
        	statusView.setContentDescription(activity.getResources().getString(com.pelnenix.bearing.R.string.description_invitee_status_pending));    		
        	statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.pending_invite));
      	}
      	else if(ScheduleItemInvitee.State.ACCEPTED == holder.invitee.getState()) {
        	statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_accepted));    		
        	statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.accepted_invite));
      	}
      	else if (ScheduleItemInvitee.State.DECLINED == holder.invitee.getState()) {
        	statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_declined));    		
        	statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.declined_invite));    		
      	}
    	}
    }
  }  
}

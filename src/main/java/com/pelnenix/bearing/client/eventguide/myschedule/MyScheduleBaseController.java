/*
 * Base activity for schedule screens. It keeps the active event across restarts: the event is
 * restored in onCreate from the saved state or intent and saved again in onSaveInstanceState. It
 * also owns the invitations map that fragments and tasks reach through InvitationListContainer.
 * The map starts empty and is filled by initInviteesList.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MyScheduleBaseController extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext, InvitationListContainer {

	protected Event event;
	/**
	 * Keyed by attendee oid, as read in InviteeListUpdateTask; getInvitations returns this same
	 * map, so callers change it in place.
	 */
	protected Map<String, JSONObject> invitations = new HashMap<String, JSONObject>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
	}

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_simple_toolbar;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ActiveEventHelper.saveActiveEvent(outState, this);
	}
	  @Override
	  public Map<String, JSONObject> getInvitations() {
		  return this.invitations;
	  }
	  @Override
	  public void removeInvitation(String  ident) {
		  invitations.remove(ident);
	  }
	protected void initInviteesList() {
		// Reads the schedule_item parcelable from the intent extras; when it is absent, nothing is
		// added and the map stays as it was.
		ScheduleItem item = (ScheduleItem) getIntent().getExtras().getParcelable("schedule_item");
		if (item != null) {
			this.invitations.putAll(item.getInvitees());
		}
	}

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

}

package com.pelnenix.bearing.client.eventguide.myschedule;

import org.json.JSONObject;

import java.util.Map;

/**
 * A screen that holds the invitees of the appointment being shown or edited, keyed by attendee
 * oid (each the attendee's or invitee row's JSON).
 */
public interface InvitationListContainer
{
    Map<String, JSONObject> getInvitations();

    void removeInvitation(String oid);
}

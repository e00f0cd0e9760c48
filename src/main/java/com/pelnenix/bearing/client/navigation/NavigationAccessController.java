package com.pelnenix.bearing.client.navigation;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;

/**
 * Decides whether the user may go on to an action or a screen of the selected event, or must
 * first sign in, join the attendee list or ask for access.
 */
public final class NavigationAccessController
{
    public enum AuthenticationAction
    {
        PROCEED_TO_CONTENT,
        REDIRECT_TO_LOGIN,
        REGISTER_AS_ATTENDEE,
        REQUEST_ACCESS
    }

    private NavigationAccessController()
    {
    }

    /**
     * True when the signed-in user is registered for the selected event.
     */
    public static boolean isUserOnAttendeeList()
    {
        return AuthenticationHelper.isAuthenticated() && User.getInstance().isRegisteredForSelectedEvent();
    }

    /**
     * True when only invited attendees may register for the selected event (event setting
     * "invite_only").
     */
    public static boolean isEventInviteOnly()
    {
        return EventSetting.settingEnabledForKey("invite_only");
    }

    /**
     * Every syncable action needs a signed-in user; sending a message also needs the user on the
     * attendee list, which an invite-only event does not let the user join.
     */
    public static AuthenticationAction authenticationActionFor(SyncableAction action)
    {
        if (!AuthenticationHelper.isAuthenticated())
        {
            return AuthenticationAction.REDIRECT_TO_LOGIN;
        }
        if (action.needsAttendeeList() && !isUserOnAttendeeList())
        {
            return isEventInviteOnly() ? AuthenticationAction.REQUEST_ACCESS : AuthenticationAction.REGISTER_AS_ATTENDEE;
        }
        return AuthenticationAction.PROCEED_TO_CONTENT;
    }
}

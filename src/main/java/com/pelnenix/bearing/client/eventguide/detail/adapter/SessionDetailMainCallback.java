package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives the taps on the action buttons of a session's detail page: 0 notes, 1 reminder,
 * 2 schedule, 3 bookmark, 4 photo.
 */
public interface SessionDetailMainCallback
{
    void bottomButtonClicked(int buttonIndex);
}

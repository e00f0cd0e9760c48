package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Receives the taps on the buttons of a person's detail page main section: 0 note, 1 bookmark.
 */
public interface PersonDetailMainCallback
{
    void bottomButtonClicked(int buttonIndex);
}

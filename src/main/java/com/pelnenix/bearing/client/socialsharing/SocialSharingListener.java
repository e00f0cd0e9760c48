package com.pelnenix.bearing.client.socialsharing;

/**
 * Told by the sharing dialog how a share of a photo or a note goes, so the screen that offered it
 * can show progress and refresh.
 */
public interface SocialSharingListener
{
    void onPhotoShareStarted();

    void onPhotoShareFinished();

    void onNoteShared();

    void onNoteDeleted();
}

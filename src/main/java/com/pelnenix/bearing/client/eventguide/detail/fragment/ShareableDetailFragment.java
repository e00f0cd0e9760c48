package com.pelnenix.bearing.client.eventguide.detail.fragment;

import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;

/**
 * A detail page of a row of a known model class (a session, a person) whose content can be shared
 * to the event's activity feed.
 *
 * @param <T> the model class of the row
 */
public abstract class ShareableDetailFragment<T extends SyncObject> extends DetailFragment
{
    /**
     * The model class of the row (the page's table).
     */
    abstract Class getDataModelClass();

    /**
     * Told about the photo shares of this page, or null.
     */
    protected abstract SocialSharingListener getPhotoSharingListener();

    @Override
    @SuppressWarnings("unchecked")
    protected Class<? extends SyncObject> getSelectedObjectClass()
    {
        return getDataModelClass();
    }

    /**
     * The row shown, or null until it is loaded (or when it is not on the device).
     */
    @SuppressWarnings("unchecked")
    public T getDataModel()
    {
        return (T) getSelectedObject();
    }

    /**
     * True when the event lets this user share to its activity feed.
     */
    protected boolean isSocialSharingEnabledForEvent()
    {
        return !SocialSharingHandler.isSharingDisabledOrUserBlocked();
    }

    /**
     * Opens the sharing dialog for the item; the page's photo sharing listener hears how it went.
     */
    protected void showShareDialog(SharedItem sharedItem)
    {
        if (getActivity() != null)
        {
            SocialSharingDialog dialog = SocialSharingDialog.shareWithSocialNetwork(sharedItem, getPhotoSharingListener());
            dialog.setTargetFragment(this, 0);
            dialog.show(getActivity().getSupportFragmentManager(), "social_sharing_dialog");
        }
    }
}

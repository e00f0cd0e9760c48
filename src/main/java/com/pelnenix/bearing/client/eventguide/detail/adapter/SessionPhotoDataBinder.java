/*
 * Binds a single photo row on a session detail screen in one of three states: a spinner while
 * loading, a grid of photos, or an empty state with a camera button. bindViewHolder picks the
 * state each time it runs. setLoading and setPhotos only change its inputs and then call
 * notifyBinderDataSetChanged so the row is bound again. The photo model is the inherited photos
 * field, which setPhotos replaces and the empty-state click handler reads at click time.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

public class SessionPhotoDataBinder extends PhotoDataBinder<SessionPhotoDataBinder.ViewHolder>{

    /**
     * Checked first in bindViewHolder, so while it is true the spinner shows even when photos are
     * present.
     */
    private boolean isLoading;

    public SessionPhotoDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, DetailPhotosModel photoSection, String entityTableName,
                                  String entityOid, Context context){
        super(dataBindAdapter, photoSection, entityTableName, entityOid, context);
    }

    @Override
    public SessionPhotoDataBinder.ViewHolder newViewHolder(ViewGroup parent) {
        View mainLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_photos, parent, false);
        return new SessionPhotoDataBinder.ViewHolder(mainLayout);
    }

    @Override
    public void bindViewHolder(SessionPhotoDataBinder.ViewHolder holder, int position) {
        // Order matters here: loading wins over content, and content needs both at least one photo
        // and a network connection. With three photos but no network, for example, the empty state
        // is shown instead.
        if(isLoading){
            showSpinner(holder);
        } else if (photos.getAllPhotosCount() > 0
                && NetworkAvailabilityCheck.isNetworkAvailable()) {
            showPhotoContent(holder);
            populatePhotos(holder.gridLayout, photos.getAllSortedPhotos());
        } else {
            showEmptyState(holder);
        }
    }

    /**
     * Each show method sets all three areas explicitly, so a recycled holder never keeps an area
     * that a previous state left visible.
     */
    private void showSpinner(SessionPhotoDataBinder.ViewHolder holder){
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setIndeterminate(true);
        holder.gridLayout.setVisibility(View.GONE);
    }

    private void showEmptyState(SessionPhotoDataBinder.ViewHolder holder){
        holder.emptyStateContainer.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.GONE);
        holder.cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read from the model on each click, not at bind time, so a model
                // swapped in through setPhotos is used. A null callback makes the tap do nothing.
                SessionDetailMainCallback cb = photos.getSessionDetailMainCallback();
                if (cb != null) {
                    // capture photo button
                    cb.bottomButtonClicked(4);
                }
            }
        });
    }

    private void showPhotoContent(SessionPhotoDataBinder.ViewHolder holder){
        holder.emptyStateContainer.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.gridLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The flag is read only during binding, so without notifyBinderDataSetChanged the row would
     * keep showing its previous state.
     */
    public void setLoading(boolean isLoading){
        this.isLoading = isLoading;
        notifyBinderDataSetChanged();
    }

    public void setPhotos(DetailPhotosModel photos){
        this.photos = photos;
        notifyBinderDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The whole section is one row, and bindViewHolder does not use position.
        return 1;
    }

    static class ViewHolder extends PhotoDataBinder.ViewHolder{
        View emptyStateContainer, cameraButton;
        ProgressBar progressBar;

        public ViewHolder(View view) {
            super(view);
            emptyStateContainer = view.findViewById(R.id.photo_section_empty_state_container);
            progressBar = (ProgressBar)view.findViewById(R.id.photo_section_progress_bar);
            cameraButton = view.findViewById(R.id.view_session_detail_capture_photo);
        }
    }
}

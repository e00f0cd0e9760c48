/*
 * Shows the one row at the top of a person detail page: a photo or a default avatar, then name,
 * job title and organization, then a note button and a bookmark button. bindViewHolder fills all
 * of these from the PersonDetailMainSection given to the constructor. Both buttons send their taps
 * to a callback that is read from that model only when the tap happens. They tell their taps apart
 * by an index: 0 for the note button, 1 for the bookmark button.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.PersonDetailMainSection;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.CustomToggleButton;
import com.pelnenix.view.PendingImageLayout;

/**
 * Data binder which manages the Main section in People Detail page
 */
public class PersonMainSectionDataBinder extends RecyclerViewDataBinder<PersonMainSectionDataBinder.ViewHolder> {
    private static final String TAG = PersonMainSectionDataBinder.class.getSimpleName();
    /**
     * The single model for the row. It may be null, in which case nothing is bound.
     */
    private PersonDetailMainSection data;

    public PersonMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, PersonDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_person_detail_main_section, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(PersonMainSectionDataBinder.ViewHolder holder, int position) {
        // With null data nothing is set, so a reused holder keeps whatever it showed before.
        if (data != null) {

            //MainImage
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                try {
                    // The visibility is switched before loading. If Glide throws below, the image
                    // layout stays shown and the default avatar stays hidden; the exception is
                    // only logged, and the text fields and buttons are still bound.
                    holder.mainImage.setVisibility(View.VISIBLE);
                    holder.defaultAvatar.setVisibility(View.GONE);
                    // The stored image URL is passed through BucketUtil.parseBucketFlag before
                    // Glide loads it into the layout's inner image view.
                    Glide.with(holder.mainImage.getImageView().getContext())
                            .load(BucketUtil.parseBucketFlag(data.getImageUrl()))
                            .crossFade()
                            .into(holder.mainImage.getImageView());

                } catch (IllegalArgumentException ex) {
                    CCLogger.warn(TAG, "bindViewHolder: " + ex.getMessage());
                }
            } else {
                holder.mainImage.setVisibility(View.GONE);
                holder.defaultAvatar.setVisibility(View.VISIBLE);
            }

            setupTextView(holder.name, data.getName());
            setupTextView(holder.jobTitle, data.getJobTitle());
            setupTextView(holder.organization, data.getOrganization());

            setupNoteButton(holder.noteButton);
            setupBookmarkButton(holder.bookmarkButton);
        }
    }

    /**
     * Null or empty text hides the view entirely with GONE, so a missing job title or organization
     * takes no space in the layout.
     */
    private void setupTextView(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(CustomToggleButton button) {
        // The checked state is set from data.hasNote() on every bind, so a recycled button never
        // keeps an old state.
        button.setCheckedState(data.hasNote());

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is fetched at click time, so one set on the model after binding is
                // still used. A null callback makes the tap do nothing.
                PersonDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    callback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(CustomToggleButton button) {
        button.setCheckedState(data.isBookmarked());

        // The label is picked from isSelected() after setCheckedState runs, so it follows whatever
        // selection state that call leaves on the button.
        Context context = button.getContext();
        //Keep the same button for the 2 bookmarks options, just change the text
        button.setText(button.isSelected() ? context.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmarked) :
                context.getString(com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmark));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PersonDetailMainCallback callback = data.getDetailMainCallback();
                if (callback != null) {
                    // Index 1 marks the bookmark button to the shared bottomButtonClicked
                    // callback, against 0 for the note button above.
                    callback.bottomButtonClicked(1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The main section is always exactly one row, even when data is null.
        return 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        PendingImageLayout mainImage;
        View defaultAvatar;
        TextView name;
        TextView jobTitle;
        TextView organization;
        CustomToggleButton noteButton;
        CustomToggleButton bookmarkButton;

        public ViewHolder(View itemView) {
            super(itemView);
            mainImage = (PendingImageLayout) itemView.findViewById(R.id.view_person_detail_main_image);
            defaultAvatar = itemView.findViewById(R.id.default_avatar);
            name = (TextView) itemView.findViewById(R.id.view_person_detail_name);
            jobTitle = (TextView) itemView.findViewById(R.id.view_person_detail_job_title);
            organization = (TextView) itemView.findViewById(R.id.view_person_detail_organization);
            noteButton = (CustomToggleButton) itemView.findViewById(R.id.view_person_detail_buttonbar_note);
            bookmarkButton = (CustomToggleButton) itemView.findViewById(R.id.view_person_detail_buttonbar_bookmark);
        }
    }
}

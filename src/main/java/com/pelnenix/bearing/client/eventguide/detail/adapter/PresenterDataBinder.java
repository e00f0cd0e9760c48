/*
 * Binds one row per presenter in the given list. Each row shows an avatar image or initials, the
 * name, the title and company, and the role, with a divider between rows. Each row's tag holds the
 * presenter's person oid. One lazily created click listener reads that tag to open the person's
 * detail page through a people detail URL. The list is used directly: it must not be null, and its
 * size sets the row count.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

import java.util.List;

/**
 * Data binder for the Speakers section.
 * Each row represents a presenter.
 */
public class PresenterDataBinder extends RecyclerViewDataBinder<PresenterDataBinder.ViewHolder> {

    private List<Presenter> list;
    private View.OnClickListener clickListener;

    public PresenterDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, List<Presenter> list) {
        super(dataBindAdapter);
        this.list = list;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_presenters, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(PresenterDataBinder.ViewHolder holder, int position) {
        Presenter presenter = list.get(position);

        // The shared click listener reads this oid tag, so it must be set on every bind as rows
        // are recycled between presenters.
        holder.itemView.setTag(presenter.getPersonOid());
        // Only the last row, at index size - 1, hides its divider. With 3 presenters, rows 0 and 1
        // show it and row 2 does not.
        holder.divider.setVisibility(list.size() - 1 == position ? View.GONE : View.VISIBLE);

        //Presenter avatar
        String avatarUrl = presenter.getAvatarUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {

            //Ensure we reset the drawable change count on the image layout before instructing Glide to request
            holder.avatarLayout.resetDrawableChangeCount();

            // Each of the three views gets its visibility in both branches, because a recycled row
            // may last have shown the other avatar mode.
            holder.avatarLayout.getInitialsTextView().setVisibility(View.GONE);
            holder.avatarLayout.getProgressBar().setVisibility(View.VISIBLE);
            holder.avatarLayout.getImageView().setVisibility(View.VISIBLE);

            // The avatar URL is turned into a thumbnail URL with parseThumbBucketFlag before
            // loading.
            GlideImageLoader.loadImage(holder.avatarLayout.getImageView(), BucketUtil.parseThumbBucketFlag(avatarUrl));
        } else {
            holder.avatarLayout.getInitialsTextView().setText(presenter.getInitials());
            holder.avatarLayout.getInitialsTextView().setVisibility(View.VISIBLE);
            holder.avatarLayout.getProgressBar().setVisibility(View.GONE);
            holder.avatarLayout.getImageView().setVisibility(View.GONE);
        }

        //Presenter name
        if (!TextUtils.isEmpty(presenter.getDisplayName())) {
            holder.name.setText(presenter.getDisplayName());
        } else {
            // Cleared on purpose so that a recycled row doesn't keep the previous presenter's
            // name.
            holder.name.setText("");
        }

        //Title and company
        String titleAndCompany = presenter.getTitleAndCompany();
        if (TextUtils.isEmpty(titleAndCompany)){
            holder.title.setVisibility(View.GONE);
        }
        else {
            holder.title.setText(titleAndCompany);
            holder.title.setVisibility(View.VISIBLE);
        }

        // An empty role falls back to a default string resource instead of hiding the label.
        if (!TextUtils.isEmpty(presenter.getRole())) {
            holder.type.setText(presenter.getRole());
        } else {
            holder.type.setText(holder.type.getContext().getString(com.pelnenix.bearing.R.string.session_detail_presenter_role_default));
        }

        holder.itemView.setOnClickListener(getOnClickListener());
    }

    private View.OnClickListener getOnClickListener() {
        // Created once and shared by every row. Rows are told apart only by the tag of the tapped
        // view.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The tag cast relies on bindViewHolder having set a String person oid on this
                    // view.
                    String url = NavigatorUrl.detailUrlWithTableNameAndOid("people", (String) view.getTag());
                    //Open the People Detail Activity
                    IntentBuilder intentBuilder = new IntentBuilder();
                    view.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), url));

                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        PersonAvatarPendingImageLayout avatarLayout;
        TextView name;
        TextView title;
        TextView type;
        View divider;

        public ViewHolder(View view) {
            super(view);
            avatarLayout = (PersonAvatarPendingImageLayout) view.findViewById(R.id.view_session_detail_presenter_avatar_container);
            name = (TextView) view.findViewById(R.id.view_session_detail_presenter_name);
            title = (TextView) view.findViewById(R.id.view_session_detail_presenter_title);
            type = (TextView) view.findViewById(R.id.view_session_detail_presenter_type);
            divider = view.findViewById(R.id.view_session_detail_presenter_divider);
        }
    }
}

package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * Data binder which manages all the rows in the Live Q&A section.
 * Each "row" in this RecyclerView represents the actions the user can perform in the Live Q&A section.
 * For this reason the number of items always depends on the SessionLiveQAState and the current role
 * of the user (moderator or not).
 */
public class LiveQADataBinder extends RecyclerViewDataBinder<LiveQADataBinder.ViewHolder> {

    /**
     * Null until a state is supplied; a null state shows no rows and bindViewHolder leaves the row
     * untouched.
     */
    private SessionLiveQAState liveQaState;
    private String sessionOid;
    /**
     * Cached row count (0, 1 or 2). It must be recomputed whenever liveQaState changes, because
     * bindViewHolder also uses it to decide which row drops its divider.
     */
    private int itemCount;
    private View.OnClickListener clickListener;

    public LiveQADataBinder(RecyclerViewDataBindAdapter dataBindAdapter, String sessionOid, SessionLiveQAState liveQaState) {
        super(dataBindAdapter);
        this.sessionOid = sessionOid;
        this.liveQaState = liveQaState;
        // The count is computed here so getItemCount is correct before any state update arrives.
        updateItemCount();
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_row_liveqa, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(LiveQADataBinder.ViewHolder holder, int position) {
        if (liveQaState != null) {
            // The position is stored as an Integer tag because the one shared click listener reads
            // it back to tell which row was tapped.
            holder.itemView.setTag(position);
            //A recycled row may still be disabled from an earlier bind
            holder.itemView.setEnabled(true);

            Context context = holder.itemView.getContext();
            // Row 0 is question submission and row 1 is moderation. Row 1 only exists when
            // itemCount is 2, which happens only for moderators.
            switch (position) {
                case 0:
                    //Display different messages based on whether the LiveQA session is active or not
                    if (liveQaState.isActive()) {
                        holder.text.setText(context.getString(com.pelnenix.bearing.R.string.live_qa_submit_a_question_now));
                        holder.lockIcon.setVisibility(View.GONE);
                    } else {
                        holder.text.setText(context.getString(com.pelnenix.bearing.R.string.live_qa_submit_question_before_session));
                        holder.lockIcon.setVisibility(View.VISIBLE);
                        // A disabled view does not deliver clicks, so submission cannot be opened
                        // while the session is inactive.
                        holder.itemView.setEnabled(false);
                    }
                    break;
                case 1:
                    holder.text.setText(context.getString(com.pelnenix.bearing.R.string.live_qa_moderator_access));
                    holder.lockIcon.setVisibility(View.GONE);
                    break;
            }

            //Display divider only between rows
            holder.divider.setVisibility(itemCount - 1 != position ? View.VISIBLE : View.GONE);
            // The same listener instance is attached to every row and tells rows apart by their
            // tag.
            holder.itemView.setOnClickListener(getOnClickListener());
        }
    }

    /**
     * The listener is created once and reused. It reads liveQaState and sessionOid when the row is
     * clicked, so it always acts on the latest state.
     */
    private View.OnClickListener getOnClickListener() {
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The row's context must be an Activity. Row 0 also casts it to
                    // DetailActivity.
                    Activity activity = (Activity) view.getContext();
                    CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
                    IntentBuilder intentBuilder = new IntentBuilder();

                    switch ((Integer) view.getTag()) {
                        case 0:
                            // If row was tapped at position 0 it means we should open
                            // the Question Submission UI
                            Fragment detailFragment = ((DetailActivity) activity).getSupportFragmentManager()
                                    .findFragmentByTag("detail_fragment_tag");

                            // If no fragment carries that tag, the tap does nothing.
                            if (detailFragment != null) {

                                compassUriBuilder.encodedPath("nx://questionSubmission");
                                compassUriBuilder.appendQueryParameter("session_oid", sessionOid);
                                compassUriBuilder.appendQueryParameter("post_question_url", liveQaState.getPostQuestionUrl());

                                String nxUrl = compassUriBuilder.toString();

                                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, nxUrl);
                                // The activity is started from the fragment so that its result,
                                // with request code 555, goes back to that fragment.
                                detailFragment.startActivityForResult(intent, 555);
                            }

                            break;
                        case 1:
                            // If row was tapped at position 1 it means we should open
                            // the Question Moderation UI
                            compassUriBuilder.encodedPath("nx://questionsModeration");
                            compassUriBuilder.appendQueryParameter("session_oid", sessionOid);

                            String nxUrl = compassUriBuilder.toString();

                            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(activity, nxUrl);
                            // Moderation is opened from the activity and no result is expected.
                            activity.startActivity(intent);
                            break;
                    }
                }
            };
        }

        return clickListener;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    public void updateLiveQaState(SessionLiveQAState liveQaState) {
        this.liveQaState = liveQaState;

        // The count is updated before notifying so the adapter sees the new row count during the
        // refresh.
        updateItemCount();
        notifyBinderDataSetChanged();
    }

    //The item count depends on whether the LiveQA section we are viewing is enabled or not.
    //When the section is disabled or the state has not been set yet, no rows are displayed
    private void updateItemCount() {
        if (liveQaState == null || !liveQaState.isEnabled()) {
            itemCount = 0;
        } else {
            //For moderators we show 2 options (question submission and question moderation), for non-moderators we only show 1 (question submission)
            itemCount = liveQaState.isModerator() ? 2 : 1;
        }
    }

    /**
     * Holds the text, lock icon and divider of one action row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        ImageView lockIcon;
        View divider;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.view_session_detail_liveqa_row_text);
            lockIcon = (ImageView) view.findViewById(R.id.liveqa_lock_icon);
            divider = view.findViewById(R.id.view_session_detail_liveqa_divider);
        }
    }
}

/*
 * Binds one SessionDetailMainSection into the single top row of a session's detail list and routes
 * the taps on it. bindViewHolder copies the section's fields into the views, hides each text line
 * whose value is empty, and sets the button states from the section's reminder, bookmark and
 * schedule values. The inner ViewHolder reads the binder's section and callback. A tap on the
 * parent line opens the parent session's detail page, and a tap on a button passes that button's
 * position in the buttons array to the callback. The section reference is fixed at construction.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.SessionDetailMainSection;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.GlideImageLoader;
import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.Circle;

/**
 * The top of a session's page: image, name, time, place, parent session (tap opens it), track,
 * code, and the action buttons (note, reminder, My Schedule, bookmark, photo), whose taps go to the
 * callback with their index (0 to 4).
 */
public class SessionMainSectionDataBinder extends RecyclerViewDataBinder<SessionMainSectionDataBinder.ViewHolder>
{
    /**
     * May be null; button taps are then ignored, while the parent line still navigates.
     */
    private final SessionDetailMainCallback callback;
    private final SessionDetailMainSection section;

    public SessionMainSectionDataBinder(RecyclerViewListBindAdapter bindAdapter, SessionDetailMainCallback callback, SessionDetailMainSection section)
    {
        super(bindAdapter);
        this.callback = callback;
        this.section = section;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent)
    {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_session_detail_main_section, parent, false));
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position)
    {
        // A null or empty URL hides the image completely so it takes no space; the else branch
        // sets VISIBLE again because a recycled holder may have been hidden by an earlier bind.
        if (TextUtils.isEmpty(section.getImageUrl()))
        {
            holder.image.setVisibility(View.GONE);
        }
        else
        {
            holder.image.setVisibility(View.VISIBLE);
            // The URL goes through BucketUtil.parseBucketFlag before Glide loads it.
            GlideImageLoader.loadImage(holder.image, BucketUtil.parseBucketFlag(section.getImageUrl()));
        }
        holder.name.setText(section.getSessionName());
        setText(holder.time, section.getTime());
        setText(holder.location, section.getLocationName());
        // Parent and code are wrapped in their format strings only when they are non-empty;
        // otherwise null is passed and setText hides the line. Example: the parent name "Keynote"
        // is shown through session_detail_part_of, while an empty name hides the parent line and
        // with it its tap target.
        setText(holder.parent, TextUtils.isEmpty(section.getParentName()) ? null
                : holder.parent.getContext().getString(R.string.session_detail_part_of, section.getParentName()));
        setText(holder.code, TextUtils.isEmpty(section.getCodeName()) ? null
                : holder.code.getContext().getString(R.string.session_detail_code, section.getCodeName()));
        setText(holder.track, section.getTrackName());
        // Must come after the track setText: the whole track row copies the visibility just given
        // to the track text, so an empty track name hides the row together with its circle.
        holder.trackRow.setVisibility(holder.track.getVisibility());
        // The circle colour is set even when the row is hidden.
        holder.trackCircle.setColor(RGBColor.colorFromString(section.getTrackColor()));

        // Selected state and label follow the same flag, so the button's style and text always
        // agree.
        holder.reminder.setSelected(section.hasReminder());
        holder.reminder.setText(section.hasReminder() ? R.string.session_detail_buttonbar_reminder_set : R.string.session_detail_buttonbar_reminder);
        holder.bookmark.setSelected(section.isBookmarked());
        holder.bookmark.setText(section.isBookmarked() ? com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmarked
                : com.pelnenix.bearing.R.string.session_detail_buttonbar_bookmark);
        AvailableAction action = section.getAvailableScheduleAction();
        // Only ADD_TO_SCHEDULE and REMOVE_FROM_SCHEDULE show the button; any other action, or
        // null, hides it. Selected means the session is already in the schedule, and the label
        // then offers removal.
        holder.schedule.setVisibility(action == AvailableAction.ADD_TO_SCHEDULE || action == AvailableAction.REMOVE_FROM_SCHEDULE ? View.VISIBLE : View.GONE);
        holder.schedule.setSelected(action == AvailableAction.REMOVE_FROM_SCHEDULE);
        holder.schedule.setText(action == AvailableAction.REMOVE_FROM_SCHEDULE ? R.string.session_detail_buttonbar_remove_schedule
                : R.string.session_detail_buttonbar_add_schedule);
    }

    /**
     * Used by every optional text line: sets the text and collapses the view when the text is null
     * or empty, so the row disappears instead of leaving a blank gap.
     */
    private static void setText(TextView view, String text)
    {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount()
    {
        // The whole main section is a single row.
        return 1;
    }

    /**
     * A non-static inner class, so onClick can read the binder's section and callback.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        final ImageView image;
        final TextView name;
        final TextView time;
        final TextView location;
        final TextView parent;
        final View trackRow;
        final Circle trackCircle;
        final TextView track;
        final TextView code;
        final Button reminder;
        final Button schedule;
        final Button bookmark;
        private final View[] buttons;

        ViewHolder(View view)
        {
            super(view);
            image = (ImageView) view.findViewById(R.id.session_main_image);
            name = (TextView) view.findViewById(R.id.session_main_name);
            time = (TextView) view.findViewById(R.id.session_main_time);
            location = (TextView) view.findViewById(R.id.session_main_location);
            parent = (TextView) view.findViewById(R.id.session_main_parent);
            trackRow = view.findViewById(R.id.session_main_track_row);
            trackCircle = (Circle) view.findViewById(R.id.session_main_track_circle);
            track = (TextView) view.findViewById(R.id.session_main_track);
            code = (TextView) view.findViewById(R.id.session_main_code);
            reminder = (Button) view.findViewById(R.id.session_main_reminder);
            schedule = (Button) view.findViewById(R.id.session_main_schedule);
            bookmark = (Button) view.findViewById(R.id.session_main_bookmark);
            // The array order fixes the indexes sent to the callback: 0 note, 1 reminder, 2
            // schedule, 3 bookmark, 4 photo, which matches SessionDetailMainCallback; changing the
            // order changes what every tap means.
            buttons = new View[]{view.findViewById(R.id.session_main_note), reminder, schedule, bookmark,
                    view.findViewById(R.id.session_main_photo)};
            for (View button : buttons)
            {
                button.setOnClickListener(this);
            }
            // The parent line shares the same listener; while it is hidden it gets no taps.
            parent.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (v == parent)
            {
                // Builds the detail URL for the parent in the activities table and starts it as a
                // new activity; the return skips the button loop.
                String url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", section.getParentOid());
                v.getContext().startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(v.getContext(), url));
                return;
            }
            for (int i = 0; i < buttons.length; i++)
            {
                // Compares views by identity to find the tapped one's index. Example: a tap on
                // bookmark matches at i = 3 and calls bottomButtonClicked(3).
                if (buttons[i] == v && callback != null)
                {
                    callback.bottomButtonClicked(i);
                }
            }
        }
    }
}

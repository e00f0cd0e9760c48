/*
 * Builds each message row of a conversation. A row counts as "mine" when its sender oid equals the
 * user's attendee oid for the selected event. That flag sets the row gravity, whether the avatar
 * is hidden and which bubble background is used. Times are formatted in the selected event's time
 * zone, and a missing time shows as blank.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.LoadableImageView;

/**
 * Rows of a conversation: the user's own messages on the right, the partner's on the left with
 * the partner's avatar.
 */
public class MessagingAdapter extends ADataSourceAdapter
{
    private final Context context;
    /**
     * One loadable is shared by every partner row. A null value falls back to the default avatar.
     */
    private final ILoadable partnerAvatar;

    /**
     * @param partnerAvatar the partner's avatar, or null for the default one
     */
    public MessagingAdapter(Context context, ILoadable partnerAvatar)
    {
        this.context = context;
        this.partnerAvatar = partnerAvatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows may come from either side of the conversation. Every view property below
        // is set on each call so that no earlier row's state leaks through.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_message, parent, false);
        }
        Message message = (Message) getItem(position);
        // A message with a null sender is treated as the partner's.
        boolean mine = message.getSenderOid() != null && message.getSenderOid().equals(User.getInstance().getAttendeeOidForSelectedEvent());
        ((LinearLayout) convertView).setGravity(mine ? Gravity.END : Gravity.START);
        LoadableImageView avatar = (LoadableImageView) convertView.findViewById(R.id.message_avatar);
        avatar.setVisibility(mine ? View.GONE : View.VISIBLE);
        // Only partner rows get the avatar loadable. On the user's own rows the avatar view is
        // simply hidden.
        if (!mine)
        {
            avatar.setLoadable(partnerAvatar);
        }
        TextView body = (TextView) convertView.findViewById(R.id.message_body);
        body.setText(message.getBody());
        body.setBackgroundResource(mine ? com.pelnenix.bearing.R.drawable.message_mine_background : com.pelnenix.bearing.R.drawable.message_theirs_background);
        ((TextView) convertView.findViewById(R.id.message_time)).setText(message.getCreatedAt() == null ? ""
                : DateUtility.localDateStringForDateAndFormat(message.getCreatedAt(), DateUtility.MESSAGE_DATE_FORMATTER, Event.getSelectedEventTimeZone()));
        return convertView;
    }
}

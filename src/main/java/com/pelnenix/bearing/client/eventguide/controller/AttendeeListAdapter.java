/*
 * Fills list rows from attendee JSONObjects supplied by the adapter's data source. getView reuses
 * a recycled row when one is passed and sets the title and subtitle from the JSON fields. It also
 * gives the image view the shared bitmap handler and a loadable built from the avatar URL.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Rows of attendees given as JSON rows of table attendees: avatar, name, job title and
 * organization.
 */
public class AttendeeListAdapter extends ADataSourceAdapter
{
    private final Context context;
    private final ListBitmapHandler bitmapHandler;

    public AttendeeListAdapter(Context context, ListBitmapHandler bitmapHandler)
    {
        this.context = context;
        this.bitmapHandler = bitmapHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // Inflating with attachToRoot false lets the row take layout params from the list
            // without being added to it here.
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_guide_left_image, parent, false);
        }
        Object item = getItem(position);
        // Items that are not JSONObjects leave the view unchanged, so a recycled view keeps
        // whatever it showed before.
        if (item instanceof JSONObject)
        {
            JSONObject attendee = (JSONObject) item;
            ((TextView) convertView.findViewById(R.id.list_item_title)).setText(attendee.optString("ordered_display_name"));
            String title = attendee.optString("job_title");
            // optString gives "" for a missing key. Title "Lead" with organization "Example Org"
            // shows "Lead, Example Org". When one of them is empty only the other is shown, and
            // when both are empty the subtitle is empty.
            String organization = attendee.optString("organization_name");
            ((TextView) convertView.findViewById(R.id.list_item_subtitle)).setText(TextUtils.isEmpty(title) ? organization
                    : TextUtils.isEmpty(organization) ? title : title + ", " + organization);
            LoadableImageView image = (LoadableImageView) convertView.findViewById(R.id.list_item_async_image);
            image.setBitmapHandler(bitmapHandler);
            String avatar = attendee.optString("avatar_url");
            // optString turns a JSON null into the text "null", which isEmpty does not catch,
            // hence the extra isNull check. Rows without an avatar URL get no loadable.
            image.setLoadable(TextUtils.isEmpty(avatar) || attendee.isNull("avatar_url") ? null : new ListLoadable(avatar));
        }
        return convertView;
    }
}

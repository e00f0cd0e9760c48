/*
 * Lists the signed-in user's chat conversations. setupDataSource stops at the sign-in check when
 * needed; otherwise it binds a JSONListAdapter to a ChannelsModel and starts loading.
 * ChannelsModel fetches the channels on a thread pool and picks the other member of each. It turns
 * each channel into a row holding channel, partner, blocking, title, subtitle and assetUrl. It
 * then swaps the new list in on the main thread. A tap rebuilds a MessagingChannel from the tapped
 * row and hands it to MessagingController.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingController;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.RemoteImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's conversations in the event (nx://inbox), read from the chat server: the
 * other attendee and the last message of each; a tap opens the conversation.
 */
public class InboxFragment extends ListViewFragment
{
    @Override
    protected int specifyContentViewId()
    {
        return R.layout.view_card_list;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras)
    {
        setTitle(getString(com.pelnenix.bearing.R.string.inbox_title));
        // When not signed in, the list is marked shown and no model or adapter is created.
        if (!checkIfAuthenticated("nx://inbox", android.R.id.empty, getString(com.pelnenix.bearing.R.string.inbox_sign_in)))
        {
            setListShown(true);
            return;
        }
        ChannelsModel model = new ChannelsModel();
        // Only title and subtitle are copied into text views. The image binder reads assetPath or
        // assetUrl, and rows only ever set assetUrl.
        JSONListAdapter adapter = new JSONListAdapter(getActivity(), model, R.layout.list_item_guide_left_image,
                new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle},
                new RemoteImageBinder(R.id.list_item_async_image, "assetPath", "assetUrl"));
        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // The default avatar covers rows whose assetUrl is JSONObject.NULL, that is, partners with
        // no local attendee or no avatar.
        bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        adapter.setBitmapHandler(bitmapHandlerFactory.getListBitmapHandler());
        adapter.setDelegate(this);
        setListAdapter(adapter);
        // false asks for a first load rather than a further page.
        model.loadWithMore(false);
    }

    @Override
    public void setNoDataResourceForModel(IModel model)
    {
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.inbox_no_conversations));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Items are the JSONObjects built by row(). blocked is always passed as false because the
        // row does not carry it.
        JSONObject item = (JSONObject) getListAdapter().getItem(position);
        MessagingController.getInstance().showMultiMessaging(getActivity(), new MessagingChannel(item.optString("channel"),
                item.optString("partner"), item.optBoolean("blocking"), false));
    }

    /**
     * The conversations as JSON items (channel, partner, blocking, title, subtitle, assetUrl).
     */
    private static class ChannelsModel extends Model<List<JSONObject>>
    {
        /**
         * volatile because onPostExecute replaces the whole list on the main thread. The list is
         * never mutated in place.
         */
        private volatile List<JSONObject> items = new ArrayList<JSONObject>();

        @Override
        public List<JSONObject> getData()
        {
            return items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public void loadWithMore(boolean more)
        {
            // didStartLoad is called before the task starts so the list shows a loading state
            // while the worker runs.
            didStartLoad();
            new AsyncTask<Void, Void, List<JSONObject>>()
            {
                @Override
                protected List<JSONObject> doInBackground(Void... params)
                {
                    MessagingAPI api = new MessagingAPI();
                    // A failed request gives null, the loop is skipped, and an empty list leads to
                    // the no-data message.
                    JSONArray channels = api.channels();
                    String me = User.getInstance().getAttendeeOidForSelectedEvent();
                    List<JSONObject> rows = new ArrayList<JSONObject>();
                    for (int i = 0; channels != null && i < channels.length(); i++)
                    {
                        JSONObject channel = channels.optJSONObject(i);
                        JSONArray members = channel == null ? null : channel.optJSONArray("members");
                        String partner = null;
                        // The loop keeps the last member that differs from me. For example, with
                        // members ["a","b"] and me = "a", partner is "b". With members ["a"] only,
                        // partner stays null and the channel is left out. If me is null, the last
                        // member always wins.
                        for (int m = 0; members != null && m < members.length(); m++)
                        {
                            if (!members.optString(m).equals(me))
                                partner = members.optString(m);
                        }
                        if (partner != null)
                            rows.add(row(api, channel, partner));
                    }
                    return rows;
                }

                @Override
                protected void onPostExecute(List<JSONObject> rows)
                {
                    // Runs on the main thread, so the adapter never sees a half-built list.
                    items = rows;
                    didFinishLoad();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private static JSONObject row(MessagingAPI api, JSONObject channel, String partner)
        {
            // Looks the partner up locally by messaging_id to get a display name and avatar. A
            // miss falls back to the raw partner string.
            Attendee attendee = SyncObject.findFirstByField(Attendee.class, "messaging_id", partner);
            JSONArray messages = channel.optJSONArray("messages");
            // The final entry of the messages array becomes the subtitle. An absent or empty array
            // gives an empty subtitle.
            JSONObject last = messages == null || messages.length() == 0 ? null : messages.optJSONObject(messages.length() - 1);
            JSONObject row = new JSONObject();
            try
            {
                row.put("channel", channel.optString("oid"));
                row.put("partner", partner);
                // One extra blocking server call per row. This is acceptable only because row()
                // runs inside doInBackground.
                row.put("blocking", api.isBlocking(partner));
                row.put("title", attendee != null ? attendee.fullNameWithSuffix() : partner);
                row.put("subtitle", last != null ? last.optString("body") : "");
                // JSONObject.NULL is used because put with a Java null would remove the key
                // instead of storing an empty value.
                row.put("assetUrl", attendee != null && attendee.getAvatarUrl() != null ? attendee.getAvatarUrl() : JSONObject.NULL);
            }
            catch (JSONException e)
            {
                // These puts only throw for a null name or a non-finite number, neither of which
                // occurs here.
                throw new IllegalStateException(e);
            }
            return row;
        }
    }
}

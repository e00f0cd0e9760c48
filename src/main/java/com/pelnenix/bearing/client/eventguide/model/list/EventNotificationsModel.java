/*
 * Turns the selected event's notifications into a flat row list with a header before each
 * non-empty section. loadWithMore marks the load started, runs a hub sync and two local queries on
 * the thread pool, and swaps the finished rows in from onPostExecute before didFinishLoad, so the
 * count, item and header lookups all read one list.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.AsyncTask;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The selected event's notification list: a load first fetches new notifications from the hub
 * (NotificationSync), then lists the organisers' messages and fired reminders, unread ones under
 * "New" and read ones under "Earlier", newest first. Loads run in the background; the rows change
 * on the main thread.
 */
public class EventNotificationsModel<T extends List<ListItem<EventNotification>>> extends Model<T> implements ISectionedModel
{
    private static final String TAG = EventNotificationsModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;

    private final EventNotificationsHandler handler = new EventNotificationsHandler();
    private List<ListItem<EventNotification>> items = new ArrayList<ListItem<EventNotification>>();

    /**
     * @param savedData rows of an earlier load, or null to load them
     */
    public EventNotificationsModel(T savedData)
    {
        // Saved rows skip the first load, and the state is set to loaded so they can be shown at
        // once; with null the list stays empty.
        if (savedData != null)
        {
            items = savedData;
            setState(ModelState.loaded);
        }
    }

    /**
     * Hands back the current row list itself, not a copy; the cast is unchecked and is not
     * verified at runtime.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T getData()
    {
        return (T) items;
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
    public String getHeaderStringForPosition(int position)
    {
        // A position past the end gives null instead of throwing; only header rows have a title,
        // so item rows also give null.
        ListItem<EventNotification> item = position < items.size() ? items.get(position) : null;
        return item != null && item.getListItemType() == ListItem.ListItemType.SECTION_HEADER ? item.getTitle() : null;
    }

    /**
     * @return the listed notifications not read yet
     */
    public List<EventNotification> getUnreadItems()
    {
        List<EventNotification> unread = new ArrayList<EventNotification>();
        for (ListItem<EventNotification> item : items)
        {
            // Header rows carry no data and are skipped; any state other than the read name, a
            // missing one included, counts as unread.
            EventNotification notification = item.getData();
            if (notification != null && !EventNotification.NotificationState.read.name().equals(notification.getString("notification_state")))
                unread.add(notification);
        }
        return unread;
    }

    @Override
    public void loadWithMore(boolean more)
    {
        // Called on the caller's thread before the task starts, so listeners see the load begin
        // even though the rows arrive later.
        didStartLoad();
        new AsyncTask<Void, Void, List<ListItem<EventNotification>>>()
        {
            @Override
            protected List<ListItem<EventNotification>> doInBackground(Void... params)
            {
                try
                {
                    // The sync runs first so the queries below see what it stores; an interrupted
                    // sync is only logged, and the list is still built from local data.
                    new NotificationSync(null, new AtomicBoolean()).sync();
                }
                catch (InterruptedException e)
                {
                    CCLogger.warn(TAG, "loadWithMore", "sync interrupted");
                }
                List<ListItem<EventNotification>> rows = new ArrayList<ListItem<EventNotification>>();
                // Unread goes first: with two unread and one read notification the rows are New
                // header, two items, Earlier header, one item, five rows in all.
                addSection(rows, R.string.notification_section_new, handler.listNotifications(EventNotification.NotificationState.unread));
                addSection(rows, R.string.notification_section_earlier, handler.listNotifications(EventNotification.NotificationState.read));
                return rows;
            }

            @Override
            protected void onPostExecute(List<ListItem<EventNotification>> rows)
            {
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", rows.size() + " rows");
                // Assigned on the main thread so the adapter never reads a half-built list.
                items = rows;
                didFinishLoad();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void addSection(List<ListItem<EventNotification>> rows, int titleId, List<EventNotification> notifications)
    {
        // An empty section adds nothing, not even its header.
        if (notifications.isEmpty())
            return;
        rows.add(ListItem.<EventNotification>header(ApplicationDelegate.getContext().getString(titleId)));
        for (EventNotification notification : notifications)
            rows.add(ListItem.item(notification));
    }
}

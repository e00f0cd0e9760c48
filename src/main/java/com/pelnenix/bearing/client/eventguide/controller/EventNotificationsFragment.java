/*
 * Shows the event's notifications and reminders as a sectioned list that loads more rows as it
 * scrolls. Tapping a reminder opens its session, tapping a notification opens its URL, and
 * long-pressing reminders selects them for deletion from a contextual action bar. The deletion
 * handler holds the selection, survives recreation through the saved-instance bundle, and calls
 * back here on each toggle and on confirmed deletion. The model feeds three chained adapters and
 * reports loads back to this fragment, which marks unread items as read after each finished load.
 * The action mode starts when the selection becomes non-empty and ends when it empties, the
 * fragment stops or the user closes it, and closing it clears the selection.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.controller.list.EventNotificationsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.model.list.EventNotificationsModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.EndlessDataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventNotification;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.EventNotificationsHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import java.util.Collection;
import java.util.List;

public class EventNotificationsFragment extends ListViewFragment implements
        AdapterView.OnItemLongClickListener,
        IModelDelegate,
        AListItemMultiSelectHandler.ListSelectionCallback {

    /**
     * Log tag for the debug output below.
     */
    public static final String TAG = EventNotificationsFragment.class.getSimpleName();
    /**
     * Gates every debug log call in this fragment.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_NOTIFICATION_LIST;
    /**
     * Created lazily by getBitmapHandler, so one factory serves all rows.
     */
    BitmapHandlerFactory bitmapHandlerFactory;

    /**
     * Performs the actual deletions in onConfirmAction and marks items read after each finished
     * load.
     */
    EventNotificationsHandler handler = new EventNotificationsHandler();
    /**
     * Created in setupDataSource; it stays null until the list's data source is set up.
     */
    private EventNotificationsModel<List<ListItem<EventNotification>>> model;
    /**
     * Passed as the initial data when the model is built.
     */
    private List<ListItem<EventNotification>> _savedModelData = null;
    /**
     * Holds the reminders selected for deletion; restored from the bundle so a selection survives
     * recreation.
     */
    private ListItemSelectionHandler<EventNotification> deletionHandler;
    /**
     * Non-null only while the contextual action bar is shown; each toggle checks it to decide
     * whether to start a new mode.
     */
    protected ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key "delete_queue" must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            deletionHandler = savedInstanceState.getParcelable("delete_queue");
        } else {
            deletionHandler = new EventNotificationListItemDeletionHandler();
        }
        // Set in both branches, so toggles and confirmations from a new or a restored handler both
        // reach this fragment.
        deletionHandler.setCallback(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.view_card_list, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Long presses go to onItemLongClick, which starts or extends a selection.
        getListView().setOnItemLongClickListener(this);
        setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.notification_no_data));
        // A transparent selector means rows show no pressed highlight.
        getListView().setSelector(android.R.color.transparent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the action bar after recreation or return when the restored handler still has a
        // selection, e.g. 3 selected reminders produce a title formatted with 3.
        if (deletionHandler != null && !deletionHandler.isEmpty()) {
            if (mActionMode == null) {
                // Start the CAB using mActionModeCallback
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
            mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view title is the two strings joined as "A > B".
        this.getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE,
                String.format("%s > %s",
                        getResources().getString(com.pelnenix.bearing.R.string.cc_event_compass),
                        getResources().getString(com.pelnenix.bearing.R.string.cc_event_notifications)));
        // Logs a page view on every start, not only the first.
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), this.getMetricsStringValues());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("delete_queue", deletionHandler);
        mActionMode = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }
        // Finishing the mode runs onDestroyActionMode, which clears the selection, so leaving the
        // screen drops any pending selection.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // The row adapter shares the deletion handler, so rows have access to the current
        // selection.
        EventNotificationsDataSourceAdapter eventNotificationsDataSourceAdapter = new EventNotificationsDataSourceAdapter(deletionHandler);
        // The model notifies this fragment and each wrapping adapter, so all of them see load
        // events.
        model = new EventNotificationsModel<List<ListItem<EventNotification>>>(_savedModelData);
        model.addDelegate(this);
        eventNotificationsDataSourceAdapter.setModel(model);
        eventNotificationsDataSourceAdapter.setLoadableHandler(getBitmapHandler());
        eventNotificationsDataSourceAdapter.setDelegate(this);

        // The sectioned adapter wraps the row adapter and adds header rows.
        SectionedListDataSourceAdapter sectionedListDataSourceAdapter = new SectionedListDataSourceAdapter(getActivity(),
                eventNotificationsDataSourceAdapter, model, R.layout.list_item_event_notification_header, R.id.list_header_title);
        model.addDelegate(sectionedListDataSourceAdapter);

        // The endless adapter wraps the sectioned one and adds a loading row; it is the adapter
        // the list view actually uses.
        EndlessDataSourceAdapter endlessDataSourceAdapter = new EndlessDataSourceAdapter(getActivity(),
                sectionedListDataSourceAdapter, R.layout.list_item_loading);
        model.addDelegate(endlessDataSourceAdapter);

        setListAdapter(endlessDataSourceAdapter);
        // Skips the load when the model already holds data.
        if (!model.isLoaded()) {
            model.loadWithMore(false);
        }
    }

    /**
     * Builds the factory on first use and gives it the default avatar as placeholder; later calls
     * reuse it.
     */
    ListBitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows the adapter reports as disabled are ignored.
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick",
                    String.format("registered click : view = %s, position = %s, id = %s, enabled = %s",
                            v.getId() != View.NO_ID ? v.getResources().getResourceName(v.getId()) : v.getClass(), position, id, enabled));
        }
        if (enabled) {
            // The cast assumes every enabled row holds a ListItem of EventNotification.
            EventNotification eventNotification =
                    ((ListItem<EventNotification>)getListAdapter().getItem(position)).getData();
            // valueOf needs the entity table name to match a constant exactly, such as
            // "reminders"; any other name throws IllegalArgumentException.
            EventNotificationsHandler.NotificationType layoutType =
                    EventNotificationsHandler.NotificationType.valueOf(eventNotification.getEntityTableName());
            String nxUrl = null;
            switch (layoutType) {
                case reminders:
                    // With no selection a tap opens the reminder's session; once something is
                    // selected, taps toggle selection instead and invalidateViews redraws the
                    // rows.
                    if (deletionHandler.isEmpty()) {
                        nxUrl = getNXUrlForActivity(eventNotification);
                    } else {
                        deletionHandler.toggleSelection(eventNotification);
                        getListView().invalidateViews();
                    }
                    break;

                case notifications:
                    // A notification with a null or empty URL opens nothing.
                    if (!TextUtils.isEmpty(eventNotification.getNotificationUrl())) {
                        nxUrl = eventNotification.getNotificationUrl();
                    }
                    break;
                default:
                    break;
            }

            if (DEBUG) {
                CCLogger.log(String.format("EventNotificationsFragment.onListItemClick : position clicked : %s, entityTableName : %s, entityRecordOid : %s, nxUrl : %s",
                        position, eventNotification.getEntityTableName(), eventNotification.getEntityRecordOid(), nxUrl));
            }
            // nxUrl stays null in selection mode, for empty notification URLs and for other types,
            // so nothing is started.
            if (nxUrl != null) {
                IntentBuilder intentBuilder = new IntentBuilder();
                // Links with the "nx" prefix, such as the one getNXUrlForActivity builds, open an
                // in-app screen; any other URL gets a generic intent.
                if (nxUrl.startsWith("nx")) {
                    startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl));
                } else {
                    startActivity(intentBuilder.buildIntentFromUrl(getActivity(), nxUrl));
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        boolean enabled = getListAdapter().isEnabled(position);
        if (DEBUG) {
            CCLogger.log(TAG, "onItemLongClick",
                    String.format("registered click : view = %s, position = %s, id = %s, enabled = %s",
                            v.getId() != View.NO_ID ? v.getResources().getResourceName(v.getId()) : v.getClass(), position, id, enabled));
        }
        if (enabled) {
            EventNotification eventNotification =
                    ((ListItem<EventNotification>)getListAdapter().getItem(position)).getData();
            EventNotificationsHandler.NotificationType layoutType =
                    EventNotificationsHandler.NotificationType.valueOf(eventNotification.getEntityTableName());
            switch (layoutType) {
                case reminders:
                    deletionHandler.toggleSelection(eventNotification);
                    getListView().invalidateViews();
                    break;
                default:
                    break;
            }
        }
        // Returns true even for disabled rows and notifications, so a long press never also counts
        // as a click.
        return true;
    }

    private String getNXUrlForActivity(EventNotification eventNotification) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx://detail");
        builder.appendQueryParameter("tableName", "activities");
        builder.appendQueryParameter("oid", eventNotification.getSessionOid());
        return builder.toString();
    }

    // ListSelectionCallback
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> selectionHandler) {
        // Deletes only when the handler is the deletion handler; any other handler still triggers
        // the reload.
        if (selectionHandler instanceof EventNotificationListItemDeletionHandler) {
            EventNotificationListItemDeletionHandler deleteHandler = (EventNotificationListItemDeletionHandler) selectionHandler;
            Collection<EventNotification> deleteQueue = deleteHandler.getSelectedItems();
            for (EventNotification eventNotification : deleteQueue) {
                handler.deleteNotification(eventNotification);
            }
        }
        // Reloads so deleted rows disappear; the finished load then runs modelDidFinishLoad again.
        model.loadWithMore(false);
    }

    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> selectionHandler) {
        // Does nothing while the fragment is detached, because both the action mode and the
        // resources need the activity.
        if(null != getActivity()) {
            // The first toggle starts the action bar.
            if (mActionMode == null) {
                // Start the CAB using mActionModeCallback
                mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mActionModeCallback);
            }
            if (deletionHandler != null && mActionMode != null) {
                // Toggling off the last selected item ends the mode; otherwise the title shows the
                // new count.
                if (deletionHandler.isEmpty()) {
                    mActionMode.finish();
                } else {
                    mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
                }
            }
        }
    }

    /**
     * Drives the contextual action bar that is shown while reminders are selected.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Add the delete action to the contextual menu
            MenuItem actionDelete = menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, com.pelnenix.bearing.R.string.delete_button);
            // The delete item always shows as an icon, never in the overflow.
            actionDelete.setIcon(android.R.drawable.ic_menu_delete);
            MenuItemCompat.setShowAsAction(actionDelete, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result;
            switch (item.getItemId()) {
                case R.id.action_delete:
                    // After the queued deletion, onToggleSelection refreshes the title or ends the
                    // mode if the queue is now empty.
                    deletionHandler.deleteItemsInQueue();
                    onToggleSelection(deletionHandler);
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection only when this fragment still tracks the mode. When
            // onSaveInstanceState has already dropped the reference, the saved selection is kept.
            if (mActionMode != null && deletionHandler != null) {
                deletionHandler.clear();
                getListView().invalidateViews();
            }
            // Reset so that the next toggle starts a fresh mode.
            mActionMode = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Handles the same delete action when it arrives through the options menu, with
                // the same effect as the contextual button.
                deletionHandler.deleteItemsInQueue();
                onToggleSelection(deletionHandler);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    // IModelDelegate
    @Override
    public IModel getModel() {
        // Returns null until setupDataSource has run.
        return model;
    }

    @Override
    public void modelDidStartLoad(IModel model) {

    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // mark unread notifications as read
        List<EventNotification> unreadNotifications = this.model.getUnreadItems();
        // Runs after every finished load, including the reload after deletion, so loaded unread
        // items are marked read.
        handler.markAsRead(unreadNotifications);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorString) {

    }

    @Override
    public void modelDidCancelLoad(IModel model) {

    }

    @Override
    public void modelDidChange(IModel model) {

    }
}

/*
 * Shows a one-to-one message thread with a single attendee on one channel, sends the user's typed
 * messages, and lets the user block or unblock that channel on the server. The channel, the
 * attendee's messaging id and the two block flags come from the saved state in onCreate or from
 * the arguments in onStart. Each onStart builds a new model and adapter, then registers the
 * channel through the bound messaging service connection. A registration success opens the direct
 * message and requests history. The fetched history fills the model and is written locally, then
 * live messages are received and added to the model in background tasks. Offline, the local
 * history is read instead; onPause writes it back, and onStop and onDetach unregister the channel,
 * with onDetach also unbinding the service.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingModel;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

public class SendMessageFragment extends ListViewFragment {

    private static final String TAG = SendMessageFragment.class.getSimpleName();

    /**
     * Gates every verbose CCLogger.log call in this class; warnings and errors are logged
     * regardless.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Each instance has its own model. Each onStart replaces it, and the background tasks read
     * the field when they run, so they always use this instance's current model.
     */
    private MessagingModel model;
    /**
     * Set when the connection reports it is not ready, so that handlePubnubStarted knows to run
     * setupPubnub again.
     */
    private boolean waitingForPubnub;
    /**
     * Counts presses of send with non-empty text since the view was created; onDestroyView reports
     * it and sets it back to zero.
     */
    private int sentCount = 0;
    private EditText messageText;
    /**
     * Holds the saved state from onCreate or else the arguments from onStart; once non-null,
     * onStart no longer reads the arguments, so restored values are not overwritten.
     */
    private Bundle configBundle;
    // message metadata
    private String channel;
    /**
     * The other party's messaging id: the recipient of sends, the key for the Attendee lookups
     * behind the title and avatar, and the id passed to local history read and write.
     */
    private String attendeeMessagingId;
    /**
     * True while the current user blocks this channel; flipped only after a successful server
     * request in blockChannel, and it drives the menu label, input visibility and the unavailable
     * view.
     */
    private boolean isBlocking;
    /**
     * Comes only from the bundle and is cleared when a new message arrives; while true, showInput
     * does nothing.
     */
    private boolean isBlocked;
    /**
     * Assigned in onCreateOptionsMenu; toggleBlockMenu reads its action view, so that call is only
     * valid after the menu exists.
     */
    private MenuItem blockMenuItem;
    /**
     * Created on demand by showProgressDialog and reused; set to null when the block task's
     * activity detaches, so the next show builds a new dialog.
     */
    private SpinningProgressDialog progressDialog;
    /**
     * Created and bound in onAttach; the send, register, history and teardown calls all go through
     * it.
     */
    private MessagingServiceConnection conn;
    /**
     * Created in onCreate, before onStart calls setupPubnub, which hands it to the connection.
     */
    private SendMessageListener listener;

    /**
     * Leaves messageText null when there is no view, and the send click handler then ignores
     * clicks.
     */
    private void initMessageText() {
        View view = getView();
        if (view != null) {
            messageText = (EditText) view.findViewById(R.id.message_content);
        }
    }

    /**
     * Does nothing when the view or the input row is missing, so background-task callbacks can
     * call it after the view is gone.
     */
    private void setInputVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            LinearLayout input = (LinearLayout) view.findViewById(R.id.input);
            if (input != null) {
                input.setVisibility(visibility);
            }
        }
    }

    private void dismissKeyboard() {
        KeyboardHelper.dismissKeyboard(getActivity());
    }

    /**
     * Dismisses the keyboard as well, so it is not left open over a hidden input row.
     */
    private void hideInput() {
        setInputVisibility(View.GONE);
        dismissKeyboard();
    }

    /**
     * Stays hidden while isBlocked is set, even when a block request succeeds on this side.
     */
    private void showInput() {
        if (!isBlocked) {
            setInputVisibility(View.VISIBLE);
        }
    }

    /**
     * onStart uses this to set ADJUST_RESIZE, keeping the input row above the keyboard; onStop
     * sets ADJUST_PAN directly on the window.
     */
    private void setSoftInputMode(final int mode) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setSoftInputMode(mode);
            }
        }
    }

    /**
     * The click listener is attached only when the network is available or there is no activity;
     * otherwise the input row is hidden and this view's button gets no listener.
     */
    private void initSendButton() {
        View view = getView();
        if (view != null) {
            Context context = getActivity();
            if (context == null || NetworkAvailabilityCheck.isNetworkAvailable()) {
                final ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
                if (sendButton != null) {
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (messageText != null) {
                                String text = messageText.getText().toString();
                                // Empty text is skipped, but non-empty text is counted and cleared
                                // even when sendMessage shows a failure toast; for example,
                                // sending "hi" and then "" adds one to sentCount.
                                if (!text.isEmpty()) {
                                    sendMessage(text);
                                    increaseMessageSentCount();
                                    messageText.setText(null);
                                }
                            }
                        }
                    });
                }
            } else {
                hideInput();
            }
        }
    }

    private void increaseMessageSentCount() {
        sentCount = sentCount + 1;
    }

    private void logEventMessageEnd() {
        AnalyticsEngine.logEventMessageSent(sentCount);
    }

    /**
     * With an activity and no network it only shows message_not_sent; otherwise it passes the
     * channel, text, current user oid, recipient id and selected event oid to the connection, and
     * a false return shows failed_send.
     */
    private void sendMessage(String msg) {
        if (DEBUG) CCLogger.log(TAG, "sendMessage", "Sending message = " + msg);
        Activity activity = getActivity();
        // don't even try if there's no network
        if (activity != null && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            showToast(com.pelnenix.bearing.R.string.message_not_sent);
        } else {
            String eventOid = Event.getSelectedEventOid();
            String userOid = User.getInstance().getOid();
            if (!conn.sendMessage(channel, msg, userOid, attendeeMessagingId, eventOid)) {
                showSendFailedError();
            }
        }
    }

    private void showSendFailedError() {
        showToast(com.pelnenix.bearing.R.string.failed_send);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_send_message_layout;
    }

    /**
     * Left empty; the list adapter is built in onStart instead.
     */
    @Override
    protected void setupDataSource(Bundle extras) {
    }

    /**
     * Reads into a fresh history for the channel and replaces the model's history only when the
     * read succeeds, then loads the first limited page. Exceptions are logged, not rethrown, and
     * the adapter is refreshed in every case.
     */
    private void readLocalHistory() {
        AsyncTask<Void, Void, Void> readTask = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (model != null) {
                        // always create a new history for this channel
                        MessageHistory history = new MessageHistory(channel);
                        if (history.read(attendeeMessagingId)) {
                            model.setHistory(history);
                            // show limited number of messages from local history
                            model.loadWithMore(false);
                        }
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "readLocalHistory", "Unable to read local message history.", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                updateAdapter();
            }
        };
        AsyncTaskInstrumentation.execute(readTask);
    }

    /**
     * Writes whatever history the model holds; it does nothing when the model or its history is
     * still null, for example on a pause before any history arrived.
     */
    private void writeLocalHistory() {
        AsyncTask<Void, Void, Void> writeTask = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (model != null) {
                        MessageHistory history = model.getHistory();
                        if (history != null) {
                            history.write(attendeeMessagingId);
                        }
                    }
                } catch (Exception e) {
                    CCLogger.error(TAG, "writeLocalHistory", "Unable to write local message history.", e);
                }
                return null;
            }
        };
        AsyncTaskInstrumentation.execute(writeTask);
    }

    /**
     * Runs after the adapter is set, so readLocalHistory's updateAdapter finds it. Local history
     * is read only when both ids are present, the user is on the attendee list, the activity
     * exists and the network is unavailable; online loading goes through registration in
     * setupPubnub.
     */
    private void configureMessagingService() {
        if (channel == null || attendeeMessagingId == null) {
            CCLogger.error(TAG, "configureMessagingService",
                    "Unable to configure messaging service - channel = " + channel + " and/or attendeeMessagingId = " + attendeeMessagingId + " is invalid");
        } else {
            if (NavigationAccessController.isUserOnAttendeeList()) {
                Context context = getActivity();
                if (context == null) {
                    CCLogger.warn(TAG, "configureMessagingService", "Skipping configuration - activity was destroyed.");
                } else if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                    // user is on attendee list and has no network, try to
                    // show the local messages (if any)
                    readLocalHistory();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (DEBUG)
            CCLogger.log(TAG, "onSaveInstanceState", "Saving instance state - channel = " + channel + ", user = "
                    + attendeeMessagingId + ", isBlocking = " + isBlocking);
        super.onSaveInstanceState(outState);
        // The current flag values are saved, so a block toggled during this session is kept when
        // the fragment is recreated.
        Bundle extras = new Bundle();
        // These keys must match setupFromBundle, which reads them back from the same
        // "com.pelnenix.extraData" bundle.
        extras.putString("messaging_channel", channel);
        extras.putString("messaging_user", attendeeMessagingId);
        extras.putBoolean("messaging_blocking", isBlocking);
        extras.putBoolean("messaging_blocked", isBlocked);
        outState.putBundle("com.pelnenix.extraData", extras);
    }

    /**
     * Looks up the attendee by messaging id off the main thread and sets the activity title to the
     * full name with suffix, leaving the title unchanged when no attendee is found.
     */
    protected void setTitle() {
        AsyncTask<Void, Void, Attendee> configureTitleTask = new CustomAsyncTask<Void, Void, Attendee>(
                getActivity()) {
            @Override
            protected Attendee doInBackground(Void... params) {
                return SyncObject.findFirstByField(Attendee.class,
                        "messaging_id", attendeeMessagingId);
            }

            @Override
            protected void onPostExecute(Attendee attendee) {
                super.onPostExecute(attendee);
                if (attendee != null) {
                    String title = attendee.fullNameWithSuffix();
                    getActivity().setTitle(title);
                }
            }
        };
        AsyncTaskInstrumentation.execute(configureTitleTask);
    }

    /**
     * Each attach creates a new connection; BIND_AUTO_CREATE starts the service if needed. A
     * failed bind is only logged, and setupPubnub then hands registration to setDoAfterConnect
     * because the connection is not connected.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // create connection and start service
        conn = new MessagingServiceConnection();
        Intent intent = new Intent(activity, MessagingService.class);
        boolean success = activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if (!success) {
            CCLogger.warn(TAG, "onAttach", "Unable to bind to messaging service.");
        }
    }

    /**
     * Unregisters the channel before unbinding so the connection can still reach the service.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        conn.unregisterClient(channel);
        getActivity().unbindService(conn);
    }

    @Override
    public void onStart() {
        // configure extras
        if (configBundle == null) {
            configBundle = getArguments();
            setupFromBundle(true);
        }

        // setup list adapter
        model = new MessagingModel();
        // The attendee lookup runs in the background; when no attendee matches, the adapter gets a
        // null avatar loadable.
        AsyncTask<Context, Void, MessagingAdapter> task = new CustomAsyncTask<Context, Void, MessagingAdapter>(
                getActivity()) {
            @Override
            protected MessagingAdapter doInBackground(Context... context) {

                // try to find sender for avatar
                ILoadable logoLoadable = null;
                Attendee sender = Attendee.findFirstByField(Attendee.class,
                        "messaging_id", attendeeMessagingId);
                if (sender != null) {
                    String logoUrl = sender.getAvatarUrl();
                    logoLoadable = new ListLoadable(logoUrl);
                }

                return new MessagingAdapter(context[0], logoLoadable);
            }

            @Override
            protected void onPostExecute(MessagingAdapter adapter) {
                super.onPostExecute(adapter);
                // The model is attached only once the adapter exists, and
                // configureMessagingService waits until then so an offline read has an adapter to
                // refresh.
                adapter.setModel(model);
                setListAdapter(adapter);
                configureMessagingService();
            }
        };
        AsyncTaskInstrumentation.execute(task, (Context) getActivity());
        AccessHandler accessHandler = getAccessHandler();
        if (accessHandler != null) {
            accessHandler.redirectToLoginPage(false, null, null, null);
        }
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // When either block flag is set, the input is hidden and the unavailable view shown before
        // super.onStart.
        if (isBlocking || isBlocked) {
            hideInput();
        }
        showMessagingUnavailable();
        super.onStart();
        setTitle();
        // Registers the channel, which leads to handleRegisterSuccess and the history request.
        setupPubnub();
        logMetricPageView();
    }

    /**
     * Sets the listener first so every later callback reaches this fragment. Registration runs now
     * when connected, otherwise it is deferred through setDoAfterConnect; handlePubnubStarted may
     * call this again after a not-ready report.
     */
    private void setupPubnub() {
        if (DEBUG)
            CCLogger.log(TAG, "setupPubnub", "Setting up pubnub for channel = " + channel + ", listener = " + listener);
        conn.setListener(listener);
        final Runnable doAfter = new Runnable() {
            @Override
            public void run() {
                conn.registerClient(channel);
            }
        };
        if (!conn.isConnected()) {
            conn.setDoAfterConnect(doAfter);
        } else {
            doAfter.run();
        }

    }

    /**
     * Log the page view for the metrics dashboard.
     */
    public void logMetricPageView() {
        // The view title goes into the shared metrics map before the page view is reported with
        // the arguments.
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, "Message Detail");

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL,
                null, getArguments(), getMetricsStringValues());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initMessageText();
        // The message field is looked up before the send handler is built; the handler reads the
        // messageText field at click time.
        initSendButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the model's history so a later offline visit can show it through readLocalHistory.
        writeLocalHistory();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the direct message opened in handleRegisterSuccess and unregisters the channel;
        // onStart registers it again.
        conn.closeDirectMessage();
        conn.unregisterClient(channel);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reports the count before it is reset; three sends then leaving the screen logs 3, and
        // the next view starts from 0.
        logEventMessageEnd();
        sentCount = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called again after blockChannel invalidates the menu, so the single item is re-added
        // with the label matching the new isBlocking.
        if (DEBUG)
            CCLogger.log(TAG, "onCreateOptionsMenu", "Setting up block/unblock button, isBlocking = " + isBlocking);
        blockMenuItem = menu.add(isBlocking ? com.pelnenix.bearing.R.string.button_unblock
                : com.pelnenix.bearing.R.string.button_block);
        TextView blockMenuActionView = buildBlockMenuActionView();
        blockMenuItem.setActionView(blockMenuActionView);
        // The styled text view replaces the item's normal rendering, and toggleBlockMenu writes
        // the same label into it.
        blockMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toggleBlockMenu();
    }

    /**
     * A click asks for the opposite of the current state: with isBlocking false it calls
     * blockChannel(true).
     */
    protected TextView buildBlockMenuActionView() {
        int navBarTextColour = ((ResourceProxy) getResources()).getColor(R.color.nav_bar_text);
        TextView blockMenuActionView = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(),
            navBarTextColour, android.R.color.holo_blue_light, android.R.color.transparent,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockChannel(!isBlocking);
                }
            });
        return blockMenuActionView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The saved state bundle holds "com.pelnenix.extraData" directly, so it can be
            // used as the config bundle.
            configBundle = savedInstanceState;
            // The false flag only shows up in the debug log; onStart then sees a non-null
            // configBundle and skips the arguments.
            setupFromBundle(false);
        }
        setHasOptionsMenu(true);
        // Created here so it exists before onStart passes it to the connection.
        listener = new SendMessageListener();
    }

    /**
     * Does nothing without the extras key; a missing entry inside it reads as null for the strings
     * and false for the flags, as Bundle defaults.
     */
    private void setupFromBundle(boolean isNew) {
        if (configBundle != null && configBundle.containsKey("com.pelnenix.extraData")) {
            // setup the message extras
            Bundle extras = configBundle.getBundle("com.pelnenix.extraData");
            channel = extras.getString("messaging_channel");
            attendeeMessagingId = extras.getString("messaging_user");
            isBlocking = extras.getBoolean("messaging_blocking");
            isBlocked = extras.getBoolean("messaging_blocked");
            if (DEBUG)
                CCLogger.log(TAG, "setupFromBundle", "Bundle contained channel = " + channel + ", attendeeMessagingId = "
                        + attendeeMessagingId + ", isBlocking = " + isBlocking + ", isBlocked = " + isBlocked + ", isNew = " + isNew);
        }
    }

    /**
     * Shows the unavailable view while either flag is set; when the view is gone it only logs a
     * warning.
     */
    private void showMessagingUnavailable() {
        View view = getView();
        if (view == null) {
            CCLogger.warn(TAG, "showMessagingUnavailable", "Skipping - view is destroyed.");
        } else {
            View layout = view.findViewById(R.id.messaging_unavailable_view);
            layout.setVisibility(isBlocked || isBlocking ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The adapter is null until onStart's task has set it, so early calls do nothing; otherwise
     * the list is refreshed and scrolled to the newest message.
     */
    private void updateAdapter() {
        MessagingAdapter adapter = (MessagingAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // scroll to bottom of list to show most recent message
            scrollToBottom();
        }
    }

    /*
     * asynchronously block or unblock the channel on the server
     */
    private void blockChannel(final boolean block) {
        // The requested state is passed as the task argument, while onPostExecute flips isBlocking
        // itself rather than reading that argument.
        AsyncTask<Boolean, Void, Boolean> blockTask = new CustomAsyncTask<Boolean, Void, Boolean>(
                getActivity()) {

            @Override
            protected void onActivityAttached() {
                showProgressDialog();
            }

            @Override
            protected void onActivityDetached() {
                // don't hoard progress dialog
                dismissProgressDialog();
                progressDialog = null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog();
            }

            @Override
            protected Boolean doInBackground(Boolean... args) {
                MessagingAPI api = new MessagingAPI();
                return api.block(channel, attendeeMessagingId, args[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Example: with isBlocking false, a successful block hides the input, stops
                // receiving on the channel, sets isBlocking true, shows the unavailable view and
                // rebuilds the menu with the unblock label. On failure, only a failed_request
                // toast shows and the flags stay as they were.
                if (result) {
                    if (isBlocking) {
                        showInput();
                        conn.startReceivingMessages(channel);
                    } else {
                        hideInput();
                        conn.stopReceivingMessages(channel);
                    }
                    isBlocking = !isBlocking;
                    showMessagingUnavailable();
                    if (getActivity() != null) {
                        ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                } else {
                    showToast(com.pelnenix.bearing.R.string.failed_request);
                }
                // The dialog is dismissed after both outcomes.
                dismissProgressDialog();
            }
        };
        AsyncTaskInstrumentation.execute(blockTask, block);

    }

    /**
     * Sets the action view's text from isBlocking; blockMenuItem must already have been created in
     * onCreateOptionsMenu.
     */
    private void toggleBlockMenu() {
        TextView blockMenuActionView = (TextView) blockMenuItem.getActionView();
        blockMenuActionView.setText(isBlocking ? com.pelnenix.bearing.R.string.button_unblock
                : com.pelnenix.bearing.R.string.button_block);
    }

    private void showToast(final int resId) {
        // Centred toast with the given string resource, shown for the short duration.
        Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // A single dialog is reused across calls, and it is shown under the progress_indicator tag
        // only when not already added, so calls from onPreExecute and the attach hook do not stack
        // it.
        if (progressDialog == null) {
            // only create once
            progressDialog = new SpinningProgressDialog();
            progressDialog.setTitle(activity.getString(com.pelnenix.bearing.R.string.dialog_waiting));
        }
        if (!progressDialog.isAdded()) {
            progressDialog.show(activity.getSupportFragmentManager(), "progress_indicator");
        }
    }

    private void dismissProgressDialog() {
        // Skips dismissal when there is no dialog, it is not added, or the activity is missing or
        // finishing.
        if (progressDialog != null && progressDialog.isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives callbacks from the connection and updates this fragment's model, flags and views.
     */
    private class SendMessageListener implements MessagingServiceConnection.MessagingListener {
        @Override
        public void handleReceiveMessage(final MessagingServiceConnection conn, Message msg) {
            // Only app message objects are handled; anything else in msg.obj is ignored.
            if (msg.obj instanceof com.pelnenix.bearing.client.eventguide.messaging.Message) {
                com.pelnenix.bearing.client.eventguide.messaging.Message message = (com.pelnenix.bearing.client.eventguide.messaging.Message) msg.obj;
                AsyncTask<com.pelnenix.bearing.client.eventguide.messaging.Message, Void, Boolean> receiveTask = new CustomAsyncTask<com.pelnenix.bearing.client.eventguide.messaging.Message, Void, Boolean>(
                        getActivity()) {
                    @Override
                    protected Boolean doInBackground(com.pelnenix.bearing.client.eventguide.messaging.Message... messages) {
                        if (DEBUG) CCLogger.log(TAG, "handleReceiveMessage", "Adding message = " + messages[0]);
                        // check for uniqueness
                        return model.add(messages[0]);
                    }

                    @Override
                    protected void onPostExecute(Boolean isNewMessage) {
                        super.onPostExecute(isNewMessage);
                        if (isNewMessage) {
                            // show new message
                            updateAdapter();
                            // A new message from the channel clears isBlocked, so the input
                            // returns and the unavailable view follows the remaining isBlocking
                            // flag.
                            if (isBlocked) {
                                // we're unblocked
                                isBlocked = false;
                                showInput();
                                showMessagingUnavailable();
                            }
                        } else {
                            CCLogger.warn(TAG, "handleReceiveMessage", "Ignoring duplicate message.");
                        }
                    }
                };
                AsyncTaskInstrumentation.execute(receiveTask, message);
            }
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection connection) {
            if (DEBUG) CCLogger.log(TAG, "handlePubnubNotReady", "Will continue to wait for pubnub.");
            // handlePubnubStarted later checks this flag to decide whether to rerun setupPubnub.
            waitingForPubnub = true;
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection connection) {
            // pubnub is ready - setup appropriately
            if (DEBUG)
                CCLogger.log(TAG, "handlePubnubStarted", "Handling pubnub startup, waiting for pubnub = " + waitingForPubnub);
            // Reruns setupPubnub only after a not-ready report, which sets the listener and
            // registers the channel again.
            if (waitingForPubnub) {
                setupPubnub();
            }
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, Message msg) {
            // registration was successful - try to fetch history
            if (DEBUG)
                CCLogger.log(TAG, "handleRegisterSuccess", "Successfully registered client for channel = " + channel);
            // Opens the direct message for the channel, which onStop closes, then asks for its
            // history; handleFetchHistory receives the reply.
            conn.directMessageOpen(channel);
            MessagingService.FilterMessage mode = new MessagingService.FilterMessage();
            mode.channel = channel;
            mode.filterType = 0;
            conn.requestHistory(mode);
        }

        @Override
        public void handleFetchHistory(boolean success, final MessagingServiceConnection conn, Message msg) {
            // On success the history replaces the model's, the first page is loaded and the
            // history is written locally in the background; the adapter refresh and the
            // pending-count reset follow on the main thread.
            if (success) {
                if (msg.obj instanceof MessagingService.HistoryMessage) {
                    MessagingService.HistoryMessage wrapped = (MessagingService.HistoryMessage) msg.obj;
                    final MessageHistory history = wrapped.history;
                    AsyncTask<MessageHistory, Void, Void> updateTask = new CustomAsyncTask<MessageHistory, Void, Void>(
                            getActivity()) {
                        @Override
                        protected Void doInBackground(MessageHistory... history) {
                            MessageHistory h = history[0];
                            if (DEBUG)
                                CCLogger.log(TAG, "handleFetchHistory", "Updating model with history for channel = " + channel + " - startTime = " + h.getStart() + ", endTime = "
                                        + h.getEnd());
                            model.setHistory(h);
                            model.loadWithMore(false);
                            // persist to local storage
                            try {
                                h.write(attendeeMessagingId);
                            } catch (Exception e) {
                                CCLogger.error(TAG, "handleFetchHistory", "Unable to persist history.", e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            super.onPostExecute(v);
                            updateAdapter();
                            // reset the channel count - we can safely assume that
                            // all messages we've received have been accounted for
                            conn.resetPendingCountForChannel(channel);
                        }
                    };
                    AsyncTaskInstrumentation.execute(updateTask, history);
                }
            } else {
                CCLogger.error(TAG, "handleFetchHistory", "Unable to retrieve history - msg = " + msg);
                // This local channel comes from msg.obj and is used only in this branch. An empty
                // history for it still loads, so the list is not left waiting for a history that
                // never comes.
                String channel = null;
                if (msg.obj instanceof String) {
                    channel = (String) msg.obj;
                }
                if (channel != null) {
                    // add a filler blank empty history to prevent being locked forever waiting for a history
                    // that will never come
                    model.setHistory(MessageHistory.emptyHistory(channel));
                    model.loadWithMore(false);
                }
            }
            // Uses the channel field, on both success and failure, and runs before the background
            // history update has finished.
            conn.startReceivingMessages(channel);
        }
    }
}

package com.pelnenix.bearing.client.eventguide.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.detail.fragment.DetailEditNotesFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingController;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The detail page of one row of the event ("tableName" and "oid" arguments). Sessions and people
 * have pages of their own, which this fragment shows inside itself; for other rows (appointments,
 * attendees, organizations ...) it shows their name, details, note and message buttons and, for an
 * appointment, its invitees. Subclasses load their row the same way: in the background the row is
 * read and buildOtherObjects runs, then on the main thread setupTitleBarText and
 * onFinishFetchingAllRelatedObjects.
 */
public class DetailFragment extends Fragment
{
    private static final String TAG = DetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;
    private static final String OPTIONAL_LOGIN_DIALOG_TYPE = "optionalLoginDialogType";
    private static final String OPTIONAL_LOGIN_SETTING = "optionalLoginSetting";
    private static final String NOTES_TAG = "detail_edit_notes";
    private static final Map<String, String> OWN_PAGES = new HashMap<String, String>();

    static
    {
        OWN_PAGES.put("activities", "SessionDetailFragment");
        OWN_PAGES.put("people", "PersonDetailFragment");
    }

    private SyncObject selectedObject;
    private Bundle savedState;
    private List<String> detailLines;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (ownPageClass() != null)
        {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(R.id.detail_own_page_container);
            return frame;
        }
        return inflater.inflate(R.layout.view_detail_generic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Class<? extends DetailFragment> pageClass = ownPageClass();
        if (pageClass != null)
        {
            if (getChildFragmentManager().findFragmentById(R.id.detail_own_page_container) == null)
            {
                try
                {
                    DetailFragment page = pageClass.newInstance();
                    page.setArguments(getArguments());
                    getChildFragmentManager().beginTransaction().replace(R.id.detail_own_page_container, page).commit();
                }
                catch (java.lang.InstantiationException | IllegalAccessException e)
                {
                    CCLogger.error(TAG, "onViewCreated", "cannot create " + pageClass.getName(), e);
                }
            }
            return;
        }
        reload();
    }

    /**
     * The page class of the row's table when this plain detail fragment stands for a page of its
     * own (sessions, people), else null.
     */
    private Class<? extends DetailFragment> ownPageClass()
    {
        String page = getClass() == DetailFragment.class ? OWN_PAGES.get(getTableName()) : null;
        if (page == null)
        {
            return null;
        }
        try
        {
            return Class.forName("com.pelnenix.bearing.client.eventguide.detail.fragment." + page).asSubclass(DetailFragment.class);
        }
        catch (ClassNotFoundException e)
        {
            CCLogger.error(TAG, "ownPageClass", "no page " + page, e);
            return null;
        }
    }

    /**
     * A result for an activity started from this fragment (as the tagged "detail_fragment_tag")
     * goes on to the page it shows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Fragment page = getChildFragmentManager().findFragmentById(R.id.detail_own_page_container);
        if (page != null)
        {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the row and its related objects again in the background, then shows them.
     */
    public void reload()
    {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoadTask extends AsyncTask<Void, Void, Void>
    {
        private final DetailFragment fragment;

        LoadTask(DetailFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            fragment.loadSelectedObject();
            fragment.buildOtherObjects(fragment.savedState);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (fragment.isAdded())
            {
                fragment.setupTitleBarText();
                fragment.onFinishFetchingAllRelatedObjects();
            }
        }
    }

    private void loadSelectedObject()
    {
        Class<? extends SyncObject> modelClass = getSelectedObjectClass();
        selectedObject = modelClass != null && getOid() != null ? SyncObject.findFirstByOid(modelClass, getOid()) : null;
        if (DEBUG) CCLogger.log(TAG, "loadSelectedObject", getTableName() + "/" + getOid() + " -> " + selectedObject);
    }

    /**
     * The model class of the row: the class of the table's md_entities entry.
     */
    protected Class<? extends SyncObject> getSelectedObjectClass()
    {
        return getTableName() != null ? EntityMetadata.modelClassForTableName(getTableName()) : null;
    }

    /**
     * The row shown (null until loaded, or when it is not on the device).
     */
    public SyncObject getSelectedObject()
    {
        return selectedObject;
    }

    protected String getTableName()
    {
        return getArguments() != null ? getArguments().getString("tableName") : null;
    }

    public String getOid()
    {
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * Builds what the page shows besides the row itself. Runs in the background after the row is
     * read; subclasses call super first.
     *
     * @param savedInstanceState the state the fragment was recreated with, or null
     */
    protected void buildOtherObjects(Bundle savedInstanceState)
    {
        if (getClass() != DetailFragment.class || selectedObject == null)
        {
            return;
        }
        List<String> lines = new ArrayList<String>();
        addLine(lines, selectedObject.getString("job_title"));
        addLine(lines, selectedObject.getString("organization_name"));
        if (selectedObject instanceof ScheduleItem)
        {
            addLine(lines, DateUtility.formatDisplayableStartAndEndDate(selectedObject.getDate("start_datetime", Event.getSelectedEventTimeZone()),
                    selectedObject.getDate("end_datetime", Event.getSelectedEventTimeZone()), Event.getSelectedEventTimeZone(), DateUtility.isMilitaryTimeEnabled()));
            addLine(lines, selectedObject.getString("location"));
            addLine(lines, selectedObject.getString("organizer"));
        }
        addLine(lines, selectedObject.getString("description"));
        detailLines = lines;
    }

    private static void addLine(List<String> lines, String line)
    {
        if (!TextUtils.isEmpty(line))
        {
            lines.add(line);
        }
    }

    /**
     * Shows what buildOtherObjects built (main thread, the fragment is added). Subclasses call
     * super first.
     */
    protected void onFinishFetchingAllRelatedObjects()
    {
        View view = getView();
        if (getClass() != DetailFragment.class || view == null)
        {
            return;
        }
        view.findViewById(R.id.detail_progress).setVisibility(View.GONE);
        TextView title = (TextView) view.findViewById(R.id.detail_title);
        TextView details = (TextView) view.findViewById(R.id.detail_lines);
        if (selectedObject == null)
        {
            title.setText(com.pelnenix.bearing.R.string.detail_item_not_found);
            return;
        }
        title.setText(getDetailContentTitle());
        details.setText(detailLines != null ? TextUtils.join("\n", detailLines) : null);

        View noteButton = view.findViewById(R.id.detail_note_button);
        noteButton.setVisibility(CompassItem.TableNameProvider.providerFor(getTableName()) != null ? View.VISIBLE : View.GONE);
        noteButton.setOnClickListener(new NoteClickListener(this));

        View messageButton = view.findViewById(R.id.detail_send_message_button);
        Event event = ActiveEventHelper.getActiveEvent(this);
        boolean canMessage = "attendees".equals(getTableName()) && event != null && event.featureEnabled(Event.Feature.MESSAGING);
        messageButton.setVisibility(canMessage ? View.VISIBLE : View.GONE);
        messageButton.setOnClickListener(new SendMessageClickListener(this));

        if (selectedObject instanceof ScheduleItem)
        {
            showAppointment((ScheduleItem) selectedObject, view);
        }
    }

    private void showAppointment(ScheduleItem item, View view)
    {
        Map<String, JSONObject> invitations = getActivity() instanceof InvitationListContainer
                ? ((InvitationListContainer) getActivity()).getInvitations() : item.getInvitees();
        LinearLayout invitees = (LinearLayout) view.findViewById(R.id.detail_invitees);
        invitees.removeAllViews();
        view.findViewById(R.id.detail_invitees_header).setVisibility(invitations.isEmpty() ? View.GONE : View.VISIBLE);
        new InviteeListUpdateTask(LayoutInflater.from(getActivity()), item, invitees, getActivity(), invitations)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        View editButton = view.findViewById(R.id.detail_edit_button);
        editButton.setVisibility(item.isEditable() ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new EditClickListener(this));
    }

    private static class NoteClickListener implements View.OnClickListener
    {
        private final DetailFragment fragment;

        NoteClickListener(DetailFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            if (!fragment.actionRedirected(SyncableAction.NOTE, v))
            {
                fragment.showDetailEditNotesFragment();
            }
        }
    }

    /**
     * Click handler for a detail page's send-message button.
     */
    static class SendMessageClickListener implements View.OnClickListener
    {
        final DetailFragment fragment;

        SendMessageClickListener(DetailFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View button)
        {
            // When actionRedirected returns true, the click goes no further.
            if (!this.fragment.actionRedirected(SyncableAction.SEND_MESSAGE, button))
            {
                if (NavigationAccessController.isUserOnAttendeeList())
                {
                    AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new AsyncTask<Void, Void, MessagingChannel>()
                    {
                        @Override
                        public MessagingChannel doInBackground(Void... params)
                        {
                            // Looks up the channel off the main thread. A null result opens no
                            // messaging screen.
                            return MessagingChannel.getMessageFromSelectedObject(fragment.getSelectedObject());
                        }

                        @Override
                        public void onPostExecute(MessagingChannel messageObject)
                        {
                            if (messageObject != null)
                            {
                                MessagingController.getInstance().showMultiMessaging(fragment.getActivity(), messageObject);
                            }
                        }
                    };
                    // Executed through New Relic instrumentation
                    AsyncTaskInstrumentation.execute(showMessagesTask, new Void[0]);
                }
                else
                {
                    // This toast is shown only to users who are not on the attendee list.
                    Toast.makeText(this.fragment.getActivity(), com.pelnenix.bearing.R.string.messaging_not_on_attendee_list, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private static class EditClickListener implements View.OnClickListener
    {
        private final DetailFragment fragment;

        EditClickListener(DetailFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(fragment.getActivity(), MyScheduleAddController.class);
            intent.putExtra("schedule_item", (ScheduleItem) fragment.getSelectedObject());
            intent.putExtras(ActiveEventHelper.bundleActiveEvent(fragment.getActivity(), new Bundle()));
            fragment.startActivity(intent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // an appointment edited meanwhile shows its new state
        if (getClass() == DetailFragment.class && selectedObject instanceof ScheduleItem)
        {
            reload();
        }
    }

    /**
     * Sets the screen's title to the page's title.
     *
     * @return the title set, or null without an activity
     */
    protected String setupTitleBarText()
    {
        if (getActivity() == null)
        {
            return null;
        }
        String title = getDetailContentTitle();
        getActivity().setTitle(title != null ? title : "");
        return title;
    }

    /**
     * The name of the row shown, or null before it is loaded.
     */
    protected String getDetailContentTitle()
    {
        if (selectedObject == null)
        {
            return null;
        }
        for (String column : new String[]{"name", "display_name"})
        {
            if (!TextUtils.isEmpty(selectedObject.getString(column)))
            {
                return selectedObject.getString(column);
            }
        }
        StringBuilder name = new StringBuilder();
        for (String column : new String[]{"first_name", "last_name", "suffix"})
        {
            String part = selectedObject.getString(column);
            if (!TextUtils.isEmpty(part))
            {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        return name.toString();
    }

    /**
     * Lets the access handler check that the user may do the action here: signed in, on the
     * attendee list ... When it asks for something first, true comes back and the action stops.
     */
    protected boolean actionRedirected(SyncableAction action)
    {
        return actionRedirected(action, null);
    }

    /**
     * As actionRedirected(action); once the user joined the attendee list the source view is
     * clicked again.
     */
    protected boolean actionRedirected(SyncableAction action, View source)
    {
        AccessHandler accessHandler = getActivity() != null
                ? (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler") : null;
        NavigationAccessController.AuthenticationAction access = accessHandler != null
                ? accessHandler.handleAccess(action, source, detailUrl(), getArguments())
                : NavigationAccessController.authenticationActionFor(action);
        return access != NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT;
    }

    private String detailUrl()
    {
        return Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", getTableName())
                .appendQueryParameter("oid", getOid()).build().toString();
    }

    /**
     * Opens the note editor for the row shown (an attendee's notes are kept under its contact id
     * when it has one); the page is read again when a note was saved or deleted.
     */
    protected void showDetailEditNotesFragment()
    {
        String entityOid = getOid();
        if ("attendees".equals(getTableName()) && selectedObject != null && !TextUtils.isEmpty(selectedObject.getString("contact_id")))
        {
            entityOid = selectedObject.getString("contact_id");
        }
        DetailEditNotesFragment notes = DetailEditNotesFragment.newInstance(getTableName(), entityOid, getDetailContentTitle());
        notes.setTargetFragment(this, 0);
        notes.show(getFragmentManager(), NOTES_TAG);
    }

    /**
     * Asks a signed-out user, once per setting, whether to sign in so that the change is kept on
     * the hub. "Sign in" opens the sign-in page; "not now" goes on with the change through
     * onOptionalLoginIgnored.
     *
     * @param settingKey app setting that records that the question was asked
     * @param type       the caller's action, found again under "optionalLoginDialogType" in the
     *                   dialog's arguments
     */
    protected void showLoginOptionDialog(String settingKey, int type)
    {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();
        dialog.setArguments(com.pelnenix.bearing.R.string.optionally_login_dialog_title, com.pelnenix.bearing.R.string.optionally_login_dialog_message,
                com.pelnenix.bearing.R.string.optionally_login_dialog_positive_button, com.pelnenix.bearing.R.string.optionally_login_dialog_negative_button);
        dialog.getArguments().putInt(OPTIONAL_LOGIN_DIALOG_TYPE, type);
        dialog.getArguments().putString(OPTIONAL_LOGIN_SETTING, settingKey);
        dialog.setDelegate(new OptionalLoginListener(this));
        dialog.show(getFragmentManager());
    }

    private static class OptionalLoginListener extends AlertDialogFragment.DialogOnClickListener
    {
        private final DetailFragment fragment;

        OptionalLoginListener(DetailFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void doPositiveClick(AlertDialogFragment dialog)
        {
            AccessHandler accessHandler = fragment.getActivity() != null
                    ? (AccessHandler) fragment.getActivity().getSupportFragmentManager().findFragmentByTag("access_handler") : null;
            if (accessHandler != null)
            {
                accessHandler.redirectToLoginPage(false, null, fragment.detailUrl(), null);
            }
        }

        @Override
        public void doNegativeClick(AlertDialogFragment dialog)
        {
            AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), dialog.getArguments().getString(OPTIONAL_LOGIN_SETTING));
            fragment.onOptionalLoginIgnored(dialog);
        }
    }

    /**
     * The user chose not to sign in on showLoginOptionDialog's question: go on with the action
     * named by the dialog's argument "optionalLoginDialogType".
     */
    protected void onOptionalLoginIgnored(AlertDialogFragment alertDialog)
    {
    }
}

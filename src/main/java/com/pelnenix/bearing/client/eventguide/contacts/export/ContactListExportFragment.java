/*
 * Lists the user's contacts from a ContactsModel in a multi-select list and writes the chosen
 * ones, or every loaded contact when none are ticked, into a selected Android account. Clicking
 * export runs doExport, which checks the account and the oid list and then shows a confirmation
 * dialog. The dialog's positive button asks for WRITE_CONTACTS, and once it is granted
 * exportContacts runs ContactsAPIHandler on a background executor. Any oid reported false is
 * passed to DuplicateContactListExportFragment. The model and the selection handler are shared
 * across these steps and saved in the instance state. onCreate must build the handler before
 * onViewCreated reads its size for the button label.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ContactExportListItemSelectionHandler;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledButton;
import com.pelnenix.view.util.AnimationUtil;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the selection callback so that each toggle in the handler comes back here and
 * refreshes the confirm button label.
 */
public class ContactListExportFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {
    private static final String TAG = ContactListExportFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACTS_EXPORT;


    /**
     * Tag for the confirmation dialog, shared by showConfirmSelectionDialog when showing it and
     * restoreContactExportHandler when looking it up after recreation.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";

    private ContactsModel model;
    /**
     * Target account, read from the "selectedAccount" argument in onCreate; doExport stops with a
     * toast while it is null.
     */
    Account selectedAccount;
    ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
    /**
     * Holds the ticked contacts and is saved under "export_selection"; an empty selection stands
     * for every contact the model has loaded.
     */
    private ContactExportListItemSelectionHandler exportSelectionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.selectedAccount = getSelectedAccount();

        // After recreation the selection comes back from the saved bundle, so ticked rows persist;
        // otherwise the fragment starts with an empty handler.
        if (savedInstanceState != null) {
            exportSelectionHandler = savedInstanceState.getParcelable("export_selection");
        } else {
            exportSelectionHandler = new ContactExportListItemSelectionHandler();
        }

        // The callback is registered on both paths, new or restored, so onToggleSelection reaches
        // this fragment instance.
        exportSelectionHandler.setCallback(this);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("selectedAccount = %s", this.selectedAccount));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        restoreContactExportHandler(savedInstanceState);
    }

    /**
     * Looks up a confirmation dialog that the fragment manager kept across recreation, by
     * ALERT_DIALOG_TAG, and gives it a new ExportDialogOnClickListener so that its buttons act on
     * this fragment instance.
     */
    private void restoreContactExportHandler(Bundle savedInstanceState) {
        if (getActivity() != null) {
            Fragment alertDialogFragment =
                    getActivity().getSupportFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);

            if ((null != alertDialogFragment) && (alertDialogFragment instanceof AlertDialogFragment)) {
                ((AlertDialogFragment)alertDialogFragment).setDelegate(new ExportDialogOnClickListener());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The option string for the Contacts list view.
        setTitle(getString(R.string.cc_contacts));
        logMetricPageView();

        // clear the no-data message
        setNoDataMessage(android.R.id.empty, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.pelnenix.appzKdGybuBUF.R.layout.view_contacts_export_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // The button bar slides in only on first creation, not when state is being restored.
        if (savedState == null) {
            animateButtonBar();
        }

        // so we can select items
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Rows don't take focus, so each tap reaches onListItemClick, which toggles the selection.
        getListView().setItemsCanFocus(false);

        // The saved bundle also carries the model: with state present the saved model is reused,
        // and with none a new ContactsModel is created.
        setupDataSource(savedState);

        StyledButton confirmButton = (StyledButton) view.findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_contacts_export_confirm_button);

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doExport();
                }
            });

            // Sets the starting label: the "all" text when the restored or new selection is empty,
            // otherwise the selected count.
            resetSelectionCount();

            StyledButton cancelButton = (StyledButton) view.findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_contacts_export_cancel_button);

            if (cancelButton != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnToContactsList();
                    }
                });

            }
        }
    }

    protected void returnToContactsList() {
        // Pops the back stack only while the app is in the foreground, so no fragment transaction
        // is attempted from the background.
        if (ApplicationDelegate.isForegrounded()) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Checks the account first and the oid list second, and only then asks for confirmation; for
     * example, with nothing ticked and 12 loaded contacts, the dialog title gets the count 12.
     */
    public void doExport() {
        if (selectedAccount == null) {
            // tell them to specify an account
            Toast.makeText(getActivity(), R.string.contact_export_select_account_not_selected, Toast.LENGTH_SHORT).show();
        } else {
            List<String> oidsToExport = getSelectedContactOids();

            if ((oidsToExport == null) || oidsToExport.isEmpty()) {
                Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT).show();
            } else {
                // build up a confirmation dialog
                showConfirmSelectionDialog(oidsToExport.size());
            }
        }
    }

    /**
     * Reads the oids again when the export starts, so it covers the selection as it is now, or all
     * loaded contacts when none are ticked.
     */
    protected void exportContacts() {
        // Can be reached from the permission callback after the fragment has been detached, so
        // this case only logs and returns.
        if (isDetached()) {
            // fragment is detached...log an error but don't crash
            CCLogger.error(TAG, "exportContacts: called to export contacts but fragment is detached!");
        } else {
            List<String> oidsToExport = getSelectedContactOids();

            if ((oidsToExport == null) || oidsToExport.isEmpty()) {
                Toast.makeText(getActivity(), R.string.contact_export_contacts_not_selected, Toast.LENGTH_SHORT).show();
            } else {
                // convert the selection into an array
                String[] contactOidsToExport = new String[oidsToExport.size()];
                oidsToExport.toArray(contactOidsToExport);

                // export the contacts!
                AsyncTask asyncTask = new AsyncTask<String, Void, Map<String,Boolean> >() {
                    @Override
                    protected Map<String, Boolean> doInBackground(String... contactOids) {
                        // This runs off the main thread, and the application context is used only
                        // for its content resolver.
                        Context callingContext = ApplicationDelegate.getContext();

                        // export the selected contacts
                        return contactsAPIHandler.exportContacts(callingContext.getContentResolver(), selectedAccount, contactOids);
                    }

                    @Override
                    protected void onPostExecute(Map<String, Boolean> exportResults) {
                        // find out what was duplicated.  if any of the entries in
                        // the response map is false then we need to show the duplicate
                        // contacts
                        List<String> dupes = new ArrayList<>();
                        Set<String> allExportedOids = exportResults.keySet();

                        // Collects each oid mapped to false. For example, {a: true, b: false, c:
                        // false} gives dupes [b, c] in key-set order.
                        for (String oid : allExportedOids) {
                            boolean success = exportResults.get(oid);

                            if (!success) {
                                dupes.add(oid);
                            }
                        }

                        // if there are duplicates, show the duplicate view to deal with them
                        if (!dupes.isEmpty()) {
                            // When every entry is true nothing follows: no toast and no
                            // navigation.
                            showDuplicateContactView(dupes);
                        }
                    }
                };
                if(!(asyncTask instanceof AsyncTask)){
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contactOidsToExport);
                }else{
                    // Runs on the shared thread-pool executor through the instrumentation wrapper;
                    // the oid array becomes doInBackground's varargs.
                    AsyncTaskInstrumentation.executeOnExecutor((AsyncTask)asyncTask, AsyncTask.THREAD_POOL_EXECUTOR, contactOidsToExport);
                }

            }
        }
    }

    /**
     * Uses the application context, so the toast can show even when this fragment has no activity.
     */
    protected void showFailureMessage() {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.contact_export_failure_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a dialog and displays it, used to confirm export of the selected
     * contacts.
     */
    private void showConfirmSelectionDialog(int selectionCount) {
        if (DEBUG) CCLogger.log(TAG, "showConfirmSelectionDialog", String.format("selectionCount = %s", selectionCount));

        // The title is a plural picked by the count and formatted with the same count; in English,
        // 3 selects the plural form showing "3".
        AlertDialogFragment confirmDeleteDialog = AlertDialogFragment.buildDialog(
                getResources().getQuantityString(com.pelnenix.appzKdGybuBUF.R.plurals.contact_export_multiple_confirm_account_dialog_title,
                        selectionCount, selectionCount),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_message),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_positive_button),
                getResources().getString(R.string.contact_export_multiple_confirm_account_dialog_negative_button),
                new ExportDialogOnClickListener());

        // Set the long-text title layout before showing the dialog
        confirmDeleteDialog.setCustomTitleView(com.pelnenix.appzKdGybuBUF.R.layout._long_dialog_title);

        // Shown under ALERT_DIALOG_TAG so that restoreContactExportHandler can find it again after
        // recreation.
        confirmDeleteDialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    /**
     * Runs from onPostExecute and acts only while the app is in the foreground and the fragment
     * still has an activity. It replaces this fragment's container with the duplicate list and
     * adds the transaction to the back stack, so Back returns to this list.
     */
    final void showDuplicateContactView(List<String> dupeOids) {
        // we only want to switch to the next view if the application
        // is in foreground.
        if (ApplicationDelegate.isForegrounded() && (getActivity() != null)) {
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putParcelable("selectedAccount", selectedAccount);
            // Both casts hold because dupes and the lists built by getContactOids are created as
            // ArrayList here. selectedOids is taken again now, so with an empty selection it holds
            // every loaded contact.
            fragmentBundle.putStringArrayList("duplicateOids", (ArrayList<String>) dupeOids);
            fragmentBundle.putStringArrayList("selectedOids", (ArrayList<String>) getSelectedContactOids());
            
            DuplicateContactListExportFragment duplicateExportFragment = new DuplicateContactListExportFragment();
            duplicateExportFragment.setArguments(fragmentBundle);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(getId(), duplicateExportFragment, "custom_list_fragment_tag")
                    .addToBackStack("custom_list_fragment_tag")
                    .commit();
        }
    }

    /**
     * With no ticked items, falls back to every item in the model, which matches the "all" button
     * label; for example, nothing ticked over 20 loaded contacts yields 20 oids.
     */
    private List<String> getSelectedContactOids() {
        Collection<IContactItem> queue;

        // if the selection is empty, then we grab all of the items in the model.  otherwise, we want the
        // selected items
        if (exportSelectionHandler.isEmpty()) {
            queue = model.getData();
        } else {
            queue = exportSelectionHandler.getSelectedItems();
        }

        if (DEBUG) CCLogger.log(TAG, "getSelectedContactOids", String.format("queue size = %s", (queue != null) ? queue.size() : "NULL"));

        return getContactOids(queue);
    }

    /**
     * Converts the contents of the given collection to a List of oids for contacts referenced by
     * the list
     * @param contactItems collection of contact items
     * @return list of oids of contacts referenced in the given collection. may be null if the collection was null or empty
     */
    protected List<String> getContactOids(Collection<IContactItem> contactItems) {
        // Items that aren't ContactItem instances are skipped, so the list can be shorter than the
        // input and can be empty rather than null; callers check for both cases.
        List<String> oids = null;

        if ((contactItems != null) && !contactItems.isEmpty()) {
            oids = new ArrayList<>();

            for (IContactItem contactItem : contactItems) {
                if (contactItem instanceof ContactItem) {
                    ContactItem eventGuideContactItem = (ContactItem) contactItem;
                    oids.add(eventGuideContactItem.getContact().getOid());
                }
            }
        }

        return oids;
    }

    /**
     * Replaces the empty message set in onStart with the no-contacts text, so the empty view says
     * something.
     */
    @Override
    public void setNoDataResourceForModel(IModel model) {
        // make sure it shows something!
        setNoDataMessage(android.R.id.empty, getString(R.string.my_contacts_export_no_contacts));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the model so that setupDataSource takes it from the bundle instead of creating a
        // new ContactsModel.
        outState.putParcelable("model", model);
        outState.putParcelable("export_selection", exportSelectionHandler);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null when there are no arguments or no "selectedAccount" entry; doExport handles
     * that case.
     */
    private Account getSelectedAccount() {
        Account result;

        if (getArguments() == null) {
            result = null;
        } else {
            result = getArguments().getParcelable("selectedAccount");

            if (result == null) {
                result = null;
            }
        }

        return result;
    }

    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource", String.format("intentExtras = %s", intentExtras));
        }
        // A restored model is still reconfigured and loaded again below, with the same settings as
        // a new one.
        if (intentExtras != null) {
            model = intentExtras.getParcelable("model");
        } else {
            model = new ContactsModel();
        }

        // Lists confirmed contacts only; pending contacts are left out of the export list.
        model.setLoadConfirmedContacts(true);
        model.setLoadPendingContacts(false);

        ImageBinder binder = new ContactImageBinder(com.pelnenix.appzKdGybuBUF.R.id.list_item_async_image);

        // Set up the model
        model.addDelegate(new IModelDelegate() {
            @Override
            public IModel getModel() {
                return model;
            }

            @Override
            public void modelDidStartLoad(IModel model) {
                setNoDataMessage(android.R.id.empty, null);
            }

            @Override
            public void modelDidFinishLoad(IModel model) {
            }

            @Override
            public void modelDidFailLoadWithError(IModel model, String errorMessage) {
            }

            @Override
            public void modelDidCancelLoad(IModel model) {
            }

            @Override
            public void modelDidChange(IModel model) {
            }
        });

        // Create and setup the adapter
        ContactsExportDataSourceAdapter contactsDataSourceAdapter = new ContactsExportDataSourceAdapter(getActivity(), binder);

        BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        bitmapHandlerFactory.setDefaultLoadable(R.drawable.ic_list_contact);
        // The default drawable, ic_list_contact, is set on the factory before the list bitmap
        // handler is taken from it.
        contactsDataSourceAdapter.setHandler(bitmapHandlerFactory.getListBitmapHandler());

        contactsDataSourceAdapter.setModel(model);
        // The fragment is both the adapter's delegate and its list adapter owner, so the adapter's
        // calls come back here.
        contactsDataSourceAdapter.setDelegate(this);

        this.setListAdapter(contactsDataSourceAdapter);

        // Now load the data
        model.loadWithMore(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // This is basically just us watching for clicks on contact items. When one is clicked on
        // they're added to a list to be exported to the android contacts
        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", String.format("registered click : %s", position));
        }
        // get the contact that was selected
        IContactItem contactItem = model.getItem(position);
        // Toggling adds or removes the item. Reading containsItem afterwards gives the real state
        // to mirror on the row, so a second tap on the same row unchecks it.
        exportSelectionHandler.toggleSelection(contactItem);

        // set the checked state of the list item
        boolean itemIsSelected = exportSelectionHandler.containsItem(contactItem);
        l.setItemChecked(position, itemIsSelected);
    }

    /**
     * Adds the activity title to the tracked values when one exists, then records a list page view
     * with the fragment's arguments and those values.
     */
    public void logMetricPageView() {
        if ((getActivity() != null) && (getActivity().getTitle() != null)) {
            // set the title for the page for tracking
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        // record page view
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                null, getArguments(), getMetricsStringValues());
    }

    /**
     * Called only from onViewCreated on first creation, when getView() is already set; the
     * animation is attached with a listener that removes it when it ends.
     */
    private void animateButtonBar() {
        // get the button bar view and animate it up from the bottom of the screen
        final View buttonContainer = getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_contacts_export_button_container);
        buttonContainer.setAnimation(AnimationUtil.getSlideUpAnimation(new SlideUpAnimationListener(buttonContainer)));
    }

    /**
     * A static nested class, so it holds no reference to the fragment, only the animated view;
     * when the slide ends it clears the animation from that view.
     */
    private static class SlideUpAnimationListener implements Animation.AnimationListener {
        private View layout = null;

        public SlideUpAnimationListener(View layout) {
            this.layout = layout;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            layout.clearAnimation();
        }
    }

    /**
     * Called through the selection handler; it reads the current oids itself rather than taking
     * them from the handler argument.
     */
    @Override
    public void onConfirmAction(AListItemMultiSelectHandler<?> listItemSelectionHandler) {
        // grab the oids of the selected contacts and attempt to export them to
        // the android contacts provider
        exportContacts();
    }

    /**
     * The label is refreshed on every toggle, so it follows the selection count as rows are ticked
     * and unticked.
     */
    @Override
    public void onToggleSelection(AListItemMultiSelectHandler<?> listItemSelectionHandler) {
        // When a contact is selected, update the button text with the changes
        resetSelectionCount();
    }

    /**
     * Dereferences getView(), so it may only run while the view exists. A count of 0 shows the
     * "all" text; for example, 4 selected passes 4 into the selected-count string.
     */
    private void resetSelectionCount() {
        int selectionCount = exportSelectionHandler.size();

        if (DEBUG) CCLogger.log(TAG, "resetSelectionCount", String.format("selection count = %s", selectionCount));

        StyledButton confirmButton = (StyledButton) getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.cc_my_contacts_export_confirm_button);

        // if we can't find the button then there is nothing to set the text on
        if (confirmButton != null) {
            if (selectionCount == 0) {
                confirmButton.setText(getResources().getString(R.string.contact_export_all_confirm_button));
            } else {
                confirmButton.setText(getResources().getString(R.string.contact_export_selected_confirm_button, selectionCount));
            }
        }
    }

    /**
     * An inner class, so it reaches the fragment's selection handler and exportContacts. The
     * export starts only after WRITE_CONTACTS is granted, and nothing happens when the activity is
     * not a ManagedPermissionActivity.
     */
    private class ExportDialogOnClickListener extends AlertDialogFragment.DialogOnClickListener {
        @Override
        public void doPositiveClick(AlertDialogFragment alertDialogFragment) {
            Activity activity = getActivity();

            if (activity instanceof ManagedPermissionActivity) {
                // Request code 32 identifies this request to the activity's permission manager;
                // the delegate receives the context and the permission name.
                final Context context = getContext();
                final String contactsPermissions = "android.permission.WRITE_CONTACTS";

                ((ManagedPermissionActivity) activity).getPermissionManager().requestPermission(
                        32,
                        contactsPermissions,
                        new PermissionDelegate(context, contactsPermissions) {
                    @Override
                    public void onPermissionGranted() {
                        // With a selection, the handler's confirmListSelection is used. With none,
                        // exportContacts runs directly and exports every loaded contact.
                        if (exportSelectionHandler.size() > 0) {
                            exportSelectionHandler.confirmListSelection();
                        } else {
                            exportContacts();
                        }
                    }
                });
            }
        }
    }
}

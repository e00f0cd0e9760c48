/*
 * Shows the active event's contacts in a list that the user can search, open and export to a
 * device account. onViewCreated calls setupDataSource, which restores or creates a ContactsModel,
 * chooses pending or confirmed contacts from the "contactsList" argument, and binds the model to a
 * ContactsDataSourceAdapter. The fragment registers as the model's delegate, so load callbacks
 * refresh the empty-view text and the export menu item. onStart registers a content observer on
 * the event's contacts URI and reloads the model, and onStop unregisters it. Search state lives in
 * a SearchParcel that is saved across recreation and reapplied when the options menu is built.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactShareClickListener;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Serves as delegate for three callers: the account dialog (onSelectAccount), the model (the
 * modelDid... callbacks) and the toolbar activity (onExpandSearchView and onCollapseSearchView).
 */
public class ContactListFragment extends ListViewFragment implements AccountSelectionDialog.AccountSelectionDelegate, IModelDelegate, BaseToolbarActivity.ExpandSearchDelegate {

    private static final String TAG = ContactListFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * The account dialog is shown under this tag. After recreation, onCreate looks the dialog up
     * by the same tag and reattaches this new instance as its delegate.
     */
    private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";


    //*********************************** Life Cycle ********************************************/

    protected ContactsModel model;
    /**
     * Last submitted query, where null means no filter. It is saved under "search", restored in
     * setupDataSource and reapplied in onResume.
     */
    private String search;
    /**
     * Created on the first onStart and reused afterwards. It is registered in onStart and
     * unregistered in onStop.
     */
    private ContentObserver contentObserver;
    /**
     * Holds whether the search view was expanded and the text being typed. getSearchParcel creates
     * it on demand.
     */
    private SearchParcel searchParcel;

    /**
     * Turns a contact oid into the URL that onListItemClick opens.
     */
    private ContactSharingHandler contactSharingHandler = new ContactSharingHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment can have a showing account dialog and a saved search parcel.
        // On first creation both are absent.
        if (savedInstanceState != null) {
            AccountSelectionDialog dialog = (AccountSelectionDialog) getFragmentManager().findFragmentByTag(ALERT_DIALOG_TAG);
            if (dialog != null) {
                dialog.setDelegate(this);
            }
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.cc_contacts));

        // Enforce login.
        if (this.getAccessHandler() != null) {
            this.getAccessHandler().redirectToLoginPage(false, null, null, null);
        }

        // This contentObserver observes changes to the contacts within the db and reloads the model
        if (contentObserver == null) {
            // The observer receives the model as it is on the first onStart. setupDataSource, run
            // from onViewCreated, has already set model by then.
            contentObserver = new ContactsContentObserver(model);
        }
        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        // With no active event, no observer is registered, so database changes do not reload the
        // list.
        if (event != null) {
            Uri uri = EventContentProvider.buildEntityUri(event, "contacts").build();
            // Passing false for notifyForDescendants means only notifications for exactly this
            // contacts URI reach the observer.
            if(EventContentProvider.canRegisterWith(uri)) {
                getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
            }
        }

        if (model != null) {
            // Reloads on every start, so changes made while the fragment was stopped appear.
            model.loadWithMore(false);
        }

        // Blanks the empty-view text for now. setNoDataResourceForModel later sets the proper
        // message.
        setNoDataMessage(android.R.id.empty, "");

        // Invalidating the menu makes onPrepareOptionsMenu reevaluate whether export is shown.
        setUpExportIcon();


        if (getActivity() != null && getActivity().getTitle() != null) {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        // This registration pairs with the removal in onStop, so the toolbar's expand and collapse
        // callbacks reach this fragment only while it is started.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }


    /**
     * Never returns null. Once created, the same object is updated, saved in onSaveInstanceState
     * and restored in onCreate.
     */
    private SearchParcel getSearchParcel() {
        if(searchParcel==null){
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public void onStop() {
        if(DEBUG) {
            CCLogger.log(TAG, "onStop", "");
        }

        // Unregister Observers at the end
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);

        // Removes the delegate added in onStart, so a stopped fragment no longer reacts to search
        // expansion.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }

        super.onStop();
    }

    /*********************************** Setup *************************************************/

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates the same layout id that specifyContentViewId returns.
        return inflater.inflate(com.pelnenix.appzKdGybuBUF.R.layout.view_contacts_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState) {
        super.onViewCreated(view, savedState);
        // The saved state is passed as intentExtras. On recreation the saved model and query come
        // back; on first creation it is null, so a fresh model is built and the arguments decide
        // pending versus confirmed contacts.
        setupDataSource(savedState);
        // A transparent selector removes the row highlight on touch.
        getListView().setSelector(android.R.color.transparent);
    }

    /*********************************** No Data ***********************************************/

    private void displayNoDataMessage() {
        // checkIfAuthenticated receives the contacts URL, the empty-view id and a no-data string.
        // Its boolean result then selects which message ends up in the empty view.
        boolean authenticated = checkIfAuthenticated("nx://contacts", android.R.id.empty, getString(R.string.my_contacts_no_data));

        if (authenticated) {
            setNoDataMessage(android.R.id.empty, getString(R.string.my_contacts_no_contacts));
        } else {
            setNoDataMessage(android.R.id.empty, getString(R.string.no_data));
        }

    }

    /*********************************** Menu **************************************************/


    private void setUpExportIcon() {
        if (getActivity() != null) {
            // Triggers onPrepareOptionsMenu again. The null check covers model callbacks that
            // arrive after the fragment is detached.
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }
    }

    /*********************************** Search ************************************************/

    /**
     * On search reloads data within the listview
     *
     * @param search Pass in null to clear the query.
     */
    private void onSearch(final String search) {

        if (DEBUG) {
            CCLogger.log("ContactListFragment.onSearch : searching: " + search);
        }
        // The model is read from the adapter, which holds the same object as the field. The
        // adapter exists only after setupDataSource, so this must not run before the view is
        // created.
        ContactsDataSourceAdapter adapter = (ContactsDataSourceAdapter) this.getListAdapter();
        ContactsModel model = (ContactsModel) adapter.getModel();

        // Storing the query lets onSaveInstanceState persist it. Passing null clears the model's
        // query as well, so setNoDataResourceForModel shows the unfiltered no-data message instead
        // of the search one.
        this.search = search;
        model.setQuery(search);
        model.loadWithMore(false);
    }

    /*********************************** Contacts Export ***************************************/

    /**
     * Shows the account selection dialog with the accounts configured on the device.
     */
    protected void showAccountSelectionDialog() {

        ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();

        // retrieve the list of accounts
        Account[] accounts = contactsAPIHandler.getAccounts();

        // present the dialog UI & allow the user to select an account
        AccountSelectionDialog dialog = new AccountSelectionDialog();
        // The delegate is set before showing, so the chosen account comes back through
        // onSelectAccount.
        dialog.setDelegate(this);
        Bundle arguments = new Bundle();
        // The accounts go in as fragment arguments, so the dialog still has them after recreation.
        arguments.putParcelableArray( "accounts", accounts );
        dialog.setArguments(arguments);
        // Uses the same tag that onCreate looks up to reattach the delegate.
        dialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
    }

    protected void launchContactsExport(Account selectedAccount) {
        Bundle arguments = new Bundle();
        // The export fragment receives the account under the "selectedAccount" argument.
        arguments.putParcelable("selectedAccount", selectedAccount);

        if (DEBUG) {
            CCLogger.log(TAG, "launchContactsExport", String.format("selected account = %s", selectedAccount));
        }

        // Uses the hosting activity's support fragment manager, so getActivity() must not be null
        // here.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment frag = new ContactListExportFragment();
        frag.setArguments(arguments);

        // Replace the current view
        ft.replace(getId(), frag, "custom_list_fragment_tag");
        // getId() is the container this fragment sits in, so the export fragment takes its place.
        // The back-stack entry lets Back return to the list.
        ft.addToBackStack(null);
        ft.commit();
    }

    /*********************************** Override **********************************************/

    @Override
    public void setNoDataResourceForModel(IModel model) {
        if (getActivity() != null) {
            ContactsModel contactsModel = (ContactsModel) model;
            // Only a null query counts as unfiltered. Any non-null query shows the empty-search
            // text; for example, submitting "" stores "" and leads to
            // my_contacts_empty_search_results.
            if (contactsModel.getQuery() == null) {
                displayNoDataMessage();
            } else {
                setNoDataMessage(android.R.id.empty, getString(R.string.my_contacts_empty_search_results));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(DEBUG) {
            CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s",outState));
        }
        // Save the Arguments of currently running Fragment

        if (getArguments() != null) {
            // The arguments are copied into the state bundle. setupDataSource later receives this
            // bundle as intentExtras, together with "model" and "search".
            outState.putAll(getArguments());
        }
        outState.putString("search", search);
        outState.putParcelable("model", model);
        searchParcel = getSearchParcel();
        // The cast assumes the host is an AViewController. The flag records whether search was
        // open, so onCreateOptionsMenu can reopen it after recreation.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setupDataSourceWithParameters() {
        // No implementation
    }

    @Override
    protected int specifyContentViewId() {
        // Specify the contentView.
        return com.pelnenix.appzKdGybuBUF.R.layout.view_contacts_layout;
    }

    /**
     * Returns true only when the "contactsList" argument is "pendingContacts". That is the value
     * onListItemClick puts in the URL for the pending header, and CustomListActivity turns URL
     * query parameters into arguments.
     */
    private boolean isPendingView() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return false;
        } else {
            String contactsList = bundle.getString("contactsList");
            return "pendingContacts".equals(contactsList);
        }
    }

    /*********************************** Data Source *******************************************/

    @Override
    protected void setupDataSource(final Bundle intentExtras) {

        // intentExtras is the saved-state bundle passed from onViewCreated, not the activity
        // intent.
        if (intentExtras != null) {
            this.model = (ContactsModel) intentExtras.getParcelable("model");
            search = intentExtras.getString("search");
        }

        // A fresh model is used when there is no saved state or the bundle had no "model" entry.
        if (this.model == null) {
            // Setup empty model
            this.model = new ContactsModel();
        }

        // Decide whether to load pending contacts or confirmed contacts
        // If we are loading directly from a saved bundle, we assume the model is valid
        // so we leave the model to determine whether we are showing pending contacts or
        // not
        if (intentExtras == null) {
            if (isPendingView()) {
                this.model.setLoadPendingContacts(true);
            } else {
                this.model.setLoadPendingContacts(false);
            }
        }

        // The binder targets the async image view inside each list row.
        final ImageBinder binder = new ContactImageBinder(com.pelnenix.appzKdGybuBUF.R.id.list_item_async_image);
        ContactShareClickListener.ContactShareListenerCallback contactListener = new ContactShareClickListener.ContactShareListenerCallback() {
            @Override
            public void onPendingContactClick(ContactShareClickListener listener) {
                if (DEBUG) {
                    CCLogger.log(TAG,"onPendingContactClick","Reloading pending contacts...");
                }

                // After a pending contact is tapped, model needs to be refreshed to
                // reflect the contents of the current pending contact object

                // If we have no pending contacts left and we were loading pending contact,
                // go back to the main list of contacts
                if ( !model.hasPendingContacts() && model.isLoadingPendingContacts()  ) {
                    // Sets a one-shot "contactsReload" flag. The end of setupDataSource reads it,
                    // deletes it and reloads the model once.
                    EventSetting.saveSettingValueForName(Boolean.TRUE.toString(),"contactsReload",true);
                    ContactListFragment.this.getActivity().onBackPressed();
                } else {
                    model.loadWithMore(false);
                }
                // Runs after every pending-contact tap, whichever branch was taken above.
                SynchronizationService.syncContactsAsync();
            }
        };

        // Registering here routes the model's load callbacks to the empty-view and menu updates
        // below.
        model.addDelegate(this);
        // getView() is non-null because this runs from onViewCreated. The loading view is found in
        // the same layout.
        final ContactsDataSourceAdapter contactsDataSourceAdapter = new ContactsDataSourceAdapter(binder, this.getView().findViewById(com.pelnenix.appzKdGybuBUF.R.id.list_item_loading),new ContactShareClickListener(contactListener) );

        final BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
        // Rows without a loaded image show default_avatar_round.
        bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar_round);

        ILoadableHandler handler = bitmapHandlerFactory.getListBitmapHandler();
        contactsDataSourceAdapter.setHandler(handler);
        contactsDataSourceAdapter.setModel(model);
        contactsDataSourceAdapter.setDelegate(this);
        setListAdapter(contactsDataSourceAdapter);

        // The flag is deleted before reloading, so it causes at most one reload.
        boolean contactsReload = EventSetting.settingEnabledForKey("contactsReload");
        if(contactsReload) {
            EventSetting.deleteSettingForName("contactsReload");
            model.loadWithMore(false);
        }
    }

    /*********************************** List Item Click ***************************************/

    @Override
    public void onResume() {
        super.onResume();
        // Only a non-empty stored query is reapplied. A null or "" query leaves the model as
        // restored.
        if (StringUtility.isNullOrEmpty(search) == false) {
            onSearch(search);
        }

    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        if (DEBUG) {
            CCLogger.log(TAG, "onListItemClick", String.format("registered click : %s", position));
        }


        // Rows the adapter reports as disabled ignore taps.
        if (getListAdapter().isEnabled(position) == false) {
            return;
        }

        IContactItem object = (IContactItem) getListAdapter().getItem(position);

        // Only two item kinds respond to taps; any other IContactItem does nothing.
        if (object instanceof PendingContactsHeader) {

            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath("nx://contacts");
            builder.appendQueryParameter("title", getResources().getString(R.string.cc_pending_contacts));
            // Opens this same contacts screen in a new activity. isPendingView reads
            // "contactsList" there and switches the model to pending contacts.
            builder.appendQueryParameter("contactsList", "pendingContacts");
            String url = builder.toString();

            if (DEBUG) {
                CCLogger.log(TAG, "onClick", String.format("navigating to nx url : %s", url));
            }

            IntentBuilder intentBuilder = new IntentBuilder();
            Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
            startActivity(intent);
        } else if (object instanceof ContactItem) {
            ContactItem contact = (ContactItem) object;
            String entityRecordOid = contact.getContact().getOid();
            // If no URL is found for the oid, the tap does nothing (see the null check below).
            String nxUrl = contactSharingHandler.getNxUrlForContact(entityRecordOid);

            if (DEBUG) {
                CCLogger.log(TAG, "onListItemClick", String.format("position clicked : %s, entityRecordOid : %s, nxUrl : %s", position, entityRecordOid, nxUrl));
            }

            if (nxUrl != null) {
                IntentBuilder intentBuilder = new IntentBuilder();
                Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl);
                startActivity(intent);
            }
        }

    }

    @Override
    public IModel getModel() {
        return model;
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        // Null clears the empty-view text while loading, so no stale message shows.
        setNoDataMessage(android.R.id.empty, null);
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Finish, fail and cancel all refresh the menu, because hasConfirmedContacts may have
        // changed.
        setUpExportIcon();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String error) {
        setUpExportIcon();
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        setUpExportIcon();
    }

    @Override
    public void modelDidChange(IModel model) {

    }

    /**
     * Delegate callback method for Search View Expansion
     */
    @Override
    public void onExpandSearchView(MenuItem searchMenuItem) {
        // Only records the state, so onSaveInstanceState and onCreateOptionsMenu can restore an
        // open search.
        getSearchParcel().setSearchExpanded(true);
    }

    /**
     * Delegate callback method for Search View Collapse
     */
    @Override
    public void onCollapseSearchView(MenuItem searchMenuItem) {
        // Collapsing reloads the unfiltered list and forgets both the typed text and the expanded
        // flag.
        onSearch(null);
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }

    @Override
    public void onSelectAccount(Account selectedAccount) {
        // Called by AccountSelectionDialog once the user picks an account.
        launchContactsExport(selectedAccount);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(com.pelnenix.appzKdGybuBUF.R.menu.contact_list_fragment, menu);
        final MenuItem searchItem = menu.findItem(com.pelnenix.appzKdGybuBUF.R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // The values are captured now and applied after the view is laid out, through the posted
        // Runnable.
        final String queryText = getSearchParcel().getOngoingSearch() == null ? "" : getSearchParcel().getOngoingSearch().toString();
        final boolean isExpanded = getSearchParcel().isSearchExpanded();

        // Fixates the state of the SearchView w.r.t to the getOngoingSearch()
        searchView.post(new Runnable() {
            @Override
            public void run() {
                // Passing false sets the text without submitting it, so only onQueryTextChange
                // fires and stores the same text again.
                searchView.setQuery(queryText, false);
                // If the saved state says collapsed but the activity still reports search as
                // expanded, the action view is collapsed to match.
                if (!isExpanded) {
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof AViewController) {
                        AViewController viewController = (AViewController) activity;

                        if (viewController.isSearchViewExpanded()) {
                            // Hide the SearchView
                            MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                }
            }
        });

        // For example, after recreation with search open, this reopens the field and shows it as
        // an editable box.
        if (getSearchParcel().isSearchExpanded()) {
            // Expands the Search Icon
            searchItem.expandActionView();
            searchView.setIconified(false);
        }
        searchView.setQueryHint(getString(R.string.cc_search_contacts_hint));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the list and drops focus from the search field.
                ContactListFragment.this.onSearch(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Here we assign the ongoing value of the search
                getSearchParcel().setOngoingSearch(newText);
                // Typing only records the text; filtering happens on submit or when the query is
                // restored.
                return true;
            }
        });

        // Handle search expansion and collapse when the activity is not a toolbar activity
        if (!(getActivity() instanceof BaseToolbarActivity)) {
            // Toolbar activities deliver these calls through the delegate registered in onStart.
            // For other hosts, this menu-item listener forwards them instead.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    ContactListFragment.this.onCollapseSearchView(item);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    ContactListFragment.this.onExpandSearchView(item);
                    return true;
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem exportItem = menu.findItem(com.pelnenix.appzKdGybuBUF.R.id.action_export);
        // Export is shown only when confirmed contacts exist and this is not the pending-contacts
        // list.
        exportItem.setVisible(model != null && model.hasConfirmedContacts() && !isPendingView());

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSet;
        switch (item.getItemId()) {
            // The export item opens the account dialog; every other item is handled by the
            // superclass.
            case com.pelnenix.appzKdGybuBUF.R.id.action_export:

                // Display the account selection dialog.
                showAccountSelectionDialog();
                return true;
            default:
                isSet = super.onOptionsItemSelected(item);
        }
        return isSet;
    }
}

/*
 * Lets the user choose people to invite. A sectioned, paged list of people comes from
 * InvitationListModel through loader 104, and a token search field holds the chosen people as
 * JSONObjects. Typing in the field runs InvitationListFilter, which stores the text as the query
 * and restarts the loader, so the list shows matches minus anyone already invited or chosen.
 * Tapping a row turns it into a token while the invited-plus-chosen count is below nine. Save
 * hands the tokens, keyed by oid, to the hosting activity, which must implement
 * MyScheduleAddController; cancel hands it an empty map.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.eventguide.controller.AttendeeListAdapter;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInviteesFragment extends ABaseListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    private String query;
    private AddInviteesSearchView searchView;
    private BitmapHandlerFactory bitmapHandlerFactory;
    private String loaderString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the save and cancel actions inflated in onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDataSourceWithParameters();

        if (savedInstanceState != null) {
            query = savedInstanceState.getString("searchQuery");
            loaderString = savedInstanceState.getString("loaderString");
        }

        LoaderManager loaderManager = getActivity().getSupportLoaderManager();

        // Restarts when no loader identity was saved, or when the existing loader's toString()
        // differs from the saved one. Otherwise initLoader keeps the loader the LoaderManager
        // still holds, along with its last results.
        if (TextUtils.isEmpty(loaderString) || (loaderManager.getLoader(104) != null && !loaderString.equals(loaderManager.getLoader(104).toString())))
            loaderManager.restartLoader(104, null, this);
        else
            loaderManager.initLoader(104, null, this);

        // Remembers which loader instance backs the list; onSaveInstanceState saves it for the
        // check above.
        loaderString = loaderManager.getLoader(104).toString();

        getListView().setSelector(android.R.color.transparent);
        // The field lives in the activity's layout, not in this fragment's view.
        searchView = (AddInviteesSearchView) getActivity().findViewById(R.id.search_view);
        searchView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        // Returning true consumes the key, so once the limit is reached only the delete key
        // reaches the field.
        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Disable input if we're hitting the invitation limit, unless the user is hitting delete
                return !allowMoreInvitees() && event.getKeyCode() != KeyEvent.KEYCODE_DEL;
            }
        });
        // The search field gets an adapter over the list's inner AttendeeListAdapter; that
        // adapter's filter is what turns typed text into loader restarts.
        searchView.setAdapter(new FilteredInvitationListAdapter(this, (AttendeeListAdapter) ((PagedListAdapter) getListAdapter()).getWrappedAdapter()));
        searchView.setFocusableInTouchMode(true);
        searchView.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("searchQuery", query);
        outState.putString("loaderString", loaderString);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(com.pelnenix.bearing.R.string.add_invitees));
        ActivityCompat.invalidateOptionsMenu(getActivity());
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle bundle) {
        InvitationListModel invitationListModel = new InvitationListModel();
        // Headers are renamed: an empty header becomes the "other" string, and any header starting
        // with a character outside the A-z range becomes "#".
        invitationListModel.replaceHeader("", getResources().getString(com.pelnenix.bearing.R.string.other));
        invitationListModel.replaceHeader("[^A-z].*", "#");
        // The query and exclusions are read only when the loader is created, so changing either
        // needs a restart, as search() does.
        invitationListModel.setQuery(query);
        invitationListModel.setExclusions(getExcludedOids());

        return new PagedListLoader(getActivity(), invitationListModel);
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> cusorModelLoader, CursorModel<?> cursorModel) {
        // Results that arrive after the fragment is detached are dropped.
        if (isAdded())
            setModel(cursorModel);
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> objectLoader) {
        setModel(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Rows are added only while the fragment is attached and the limit allows one more person;
        // rows that are not JSONObjects are ignored.
        if (!isDetached() && allowMoreInvitees()) {
            Object object = l.getItemAtPosition(position);
            if (object instanceof JSONObject) {
                JSONObject personJSON = (JSONObject) object;
                searchView.performCompletion(personJSON);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_invitations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        KeyboardHelper.dismissKeyboard(getActivity());

        switch (item.getItemId()) {
            case R.id.action_save:
                // Keyed by oid, so a person entered twice yields one entry; a token without an oid
                // is logged and left out.
                Map<String, JSONObject> invitees = new HashMap<String, JSONObject>();

                for (Object object : searchView.getObjects()) {
                    if (object instanceof JSONObject) {
                        try {
                            JSONObject person = (JSONObject) object;
                            invitees.put(person.getString("oid"), person);
                        } catch (JSONException e) {
                            CCLogger.error(TAG, "onOptionsItemSelected", "Unable to save invitee " + object, e);
                        }
                    }
                }

                ((MyScheduleAddController) getActivity()).onInvitationsAdded(invitees);
                return true;
            // Cancel also reports through onInvitationsAdded, passing an empty map.
            case R.id.action_cancel:
                ((MyScheduleAddController) getActivity()).onInvitationsAdded(new HashMap<String, JSONObject>());
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Collects the oids to hide from results: everyone the activity already holds as invited, plus
     * every token in the field. The list can contain duplicates.
     */
    private List<String> getExcludedOids() {
        List<String> oids = new ArrayList<String>();
        Map<String, JSONObject> invitations = ((MyScheduleAddController) getActivity()).getInvitations();

        for (String oid : invitations.keySet())
            oids.add(oid);


        // Also exclude the people already entered in the search field.
        if (searchView != null) {
            // searchView is still null when onCreateLoader runs from onViewCreated before the
            // field is looked up. Tokens lacking an oid are skipped.
            for (Object object : searchView.getObjects()) {
                if (object instanceof JSONObject) {
                    try {
                        JSONObject profile = (JSONObject) object;
                        String oid = profile.getString("oid");
                        oids.add(oid);
                    } catch (JSONException e) {
                        // Do nothing
                    }
                }
            }
        }

        return oids;
    }

    /**
     * Adds the invitations the activity already holds to the tokens in the field. For example, 5
     * invited and 3 tokens gives 8, which allows one more; 5 invited and 4 tokens gives 9, which
     * blocks further additions.
     */
    private boolean allowMoreInvitees() {
        int size = searchView.getObjects().size();
        return ((MyScheduleAddController) getActivity()).getInvitations().size() + size < 9;
    }

    /**
     * A null model, sent on loader reset, is passed straight through to the adapter. The sectioned
     * branch casts the model to ISectionedModel.
     */
    private void setModel(CursorModel cursorModel) {
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof ADataSourceAdapter) {
            ((ADataSourceAdapter) listAdapter).setModel(cursorModel);
        } else if (listAdapter instanceof SectionedListDataSourceAdapter) {
            ((SectionedListDataSourceAdapter) listAdapter).setSectionedModel((ISectionedModel) cursorModel);
        }
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
        // Rows are drawn by AttendeeListAdapter, wrapped in a PagedListAdapter that is given the
        // header layout and its title view.
        AttendeeListAdapter adapter = new AttendeeListAdapter(getActivity(), getBitmapHandler());

        SectionedListDataSourceAdapter sectionedAdapter = new PagedListAdapter(
                getActivity(),
                adapter,
                null,
                R.layout.list_event_guide_invitations_header,
                R.id.list_header_title);
        setListAdapter(sectionedAdapter);
        sectionedAdapter.setNotifyDataSetChanged(true);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_invitees_layout;
    }

    /**
     * Stores the query before the restart so onCreateLoader builds the new model with it; without
     * an activity the call is ignored.
     */
    protected void search(String searchQuery) {
        if (getActivity() != null) {
            query = searchQuery;
            LoaderManager loaderManager = getActivity().getSupportLoaderManager();
            if (loaderManager != null) {
                loaderManager.restartLoader(104, null, this);
            }
        }
    }

    private ListBitmapHandler getBitmapHandler() {
        // The factory is built once, with the round default avatar, and reused for every later
        // handler request.
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar_round);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    /**
     * Links the search field's filtering to the fragment: each text change publishes a search
     * instead of filtering items itself.
     */
    static class InvitationListFilter extends Filter {
        private AddInviteesFragment fragment;

        InvitationListFilter(AddInviteesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Returns empty filter results; the list changes through the loader restart that
            // search() triggers on the main thread in #publishResults().
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Nothing happens while the fragment is not visible.
            if (fragment != null && fragment.isVisible()) {
                if (!TextUtils.isEmpty(charSequence))
                    fragment.search(charSequence.toString());
                else
                    fragment.search("9999999999999999999"); // a query meant to match no one
            }
        }
    }

    /**
     * Serves the search field's count and items from the attendee adapter; its main role is to
     * supply InvitationListFilter.
     */
    static class FilteredInvitationListAdapter extends BaseAdapter implements Filterable {
        private AddInviteesFragment fragment;
        private AttendeeListAdapter adapter;

        public FilteredInvitationListAdapter(AddInviteesFragment fragment, AttendeeListAdapter adapter) {
            this.fragment = fragment;
            this.adapter = adapter;
        }

        @Override
        public Filter getFilter() {
            // Returns a new filter on each call, each one tied to the same fragment.
            return new InvitationListFilter(fragment);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int i) {
            return adapter.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return null;
        }
    }
}

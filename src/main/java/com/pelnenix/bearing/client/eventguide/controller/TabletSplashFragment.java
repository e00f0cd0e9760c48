/*
 * Shows the tablet launch-area image and a search action in the toolbar. A SearchParcel holds the
 * typed query and whether the search view is expanded, and it survives recreation through the
 * instance state. onCreateOptionsMenu rebuilds the search view from that parcel. Submitting a
 * query opens a FullTextSearchFragment in the activity's container. Expand and collapse events
 * reach the parcel in one of two ways: through the BaseToolbarActivity delegate registered between
 * onStart and onStop, or through a menu-item listener when the activity is of another type.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageFragment;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchFragment;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Fragment displayed in the launch area of the event guide on tablets, offering a search action.
 */
public class TabletSplashFragment extends FullScreenImageFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    /**
     * Created lazily by getSearchParcel, so it can be null until first use or until restored in
     * onCreate.
     */
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
        setHasOptionsMenu(true); //necessary to display the search action
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tablet_view_launch_area, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clear out the title on the action bar.
        getActivity().setTitle(null);

        // While started, a BaseToolbarActivity calls onExpandSearchView and onCollapseSearchView
        // on this fragment; onStop removes the registration again.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null) {
            inflater.inflate(R.menu.map_fragment, menu);
            final MenuItem item = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            // Both values are captured now because the Runnable below runs after the menu is laid
            // out.
            final String queryText = getSearchParcel().getOngoingSearch().toString();
            final boolean isExpanded = getSearchParcel().isSearchExpanded();
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(queryText, false);
                    // When the parcel says collapsed but the activity reports its search view as
                    // expanded, the action view is collapsed so the two agree.
                    if (!isExpanded) {
                        Activity activity = getActivity();
                        if (activity != null && activity instanceof AViewController) {
                            if (((AViewController)activity).isSearchViewExpanded()) {
                                MenuItemCompat.collapseActionView(item);
                            }
                        }
                    }
                }
            });

            // Restores an expanded search view, for example after rotation, and keeps it showing
            // the text field instead of the icon.
            if (getSearchParcel().isSearchExpanded()) {
                item.expandActionView();
                searchView.setIconified(false);
            }

            searchView.setQueryHint(getString(com.pelnenix.bearing.R.string.fts_search_hint));

            // Submitting replaces or adds the search fragment, then collapses the action view;
            // returning true marks the submit as handled.
            final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent intent = new Intent();
                    intent.putExtra(SearchManager.QUERY, query);

                    String queryValue = intent.getStringExtra(SearchManager.QUERY);
                    Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
                    if (appData == null) {

                        // Normal, global search.
                        Fragment current = getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment");
                        // A FullTextSearchFragment already shown under "centerFragment" is reused;
                        // otherwise a new one is seeded with the parcel's ongoing query text.
                        FullTextSearchFragment ftsFragment;
                        if (current != null && current instanceof FullTextSearchFragment) {
                            ftsFragment = (FullTextSearchFragment) current;
                        } else {
                            ftsFragment = new FullTextSearchFragment();
                            ftsFragment.setSearchQuery(getSearchParcel().getOngoingSearch());
                        }

                        final FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // replace is used when any fragment holds the "centerFragment" tag, and
                        // add when none does, so the container ends up with exactly one fragment
                        // under that tag.
                        if (getActivity().getSupportFragmentManager().findFragmentByTag("centerFragment") != null) {
                            ft.replace(R.id.container, ftsFragment, "centerFragment");
                        } else {
                            ft.add(R.id.container, ftsFragment, "centerFragment");
                        }

                        // Adding to the back stack lets the Back key return from the search
                        // results to the launch area.
                        ft.addToBackStack("nx://fullTextSearch");
                        ft.commit();

                    } else {

                        // nx search.
                        String nxUrl = appData.getString("source");

                        CompassUriBuilder builder = new CompassUriBuilder();
                        builder.encodedPath(nxUrl);
                        builder.appendQueryParameter("search", queryValue);

                        IntentBuilder intentBuilder = new IntentBuilder();
                        Intent launchIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(TabletSplashFragment.this.getActivity(), builder.toString());
                        launchIntent.putExtras(appData);
                        startActivity(launchIntent);
                    }

                    // Collapsing fires onCollapseSearchView through the delegate or the listener,
                    // which clears the parcel's query and expanded flag.
                    item.collapseActionView();
                    searchView.clearFocus();

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke is stored so the query can be restored in onCreateOptionsMenu
                    // and saved with the instance state.
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryListener);

            // A BaseToolbarActivity already forwards expand and collapse through the delegate, so
            // this listener is attached only for other activities to keep the parcel in sync.
            if (!(getActivity() instanceof BaseToolbarActivity)) {
                MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        onExpandSearchView(menuItem);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        onCollapseSearchView(menuItem);
                        return true;
                    }
                });
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchParcel = getSearchParcel();
        // The expanded flag is taken from the activity, which is cast to AViewController here,
        // rather than from the parcel, so the saved state matches what is on screen.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        outState.putParcelable("search_parcel", searchParcel);
    }

    private SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    public void onExpandSearchView(MenuItem menuItem) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView(MenuItem menuItem) {
        // Collapsing discards the typed query, so a later expand starts with an empty field.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
    }
}

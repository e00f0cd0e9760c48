/*
 * Lists the user's invitations. Loader 105 runs a ModelLoader over InvitationsModel and hands the
 * result to an InvitationsAdapter, after which the empty-list message is set from the sign-in
 * state. Tapping an invitation opens the screen built from its schedule item URL. Page views go to
 * AnalyticsEngine on first creation and again on every start.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.ModelLoader;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.InvitationsAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Shows invitations from loader 105 and reloads them when a "com.pelnenix.userUpdated" local
 * broadcast arrives while the fragment is started.
 */
public class InvitationsFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {

	private InvitationsAdapter adapter;
	private BroadcastReceiver receiver;

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shares the path the broadcast uses: an existing loader is restarted for fresh data, and
        // a new one is created only when none exists.
        if (!restartLoader())
        	getLoaderManager().initLoader(105, null, this);
    }

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		// A restore passes a non-null bundle, so this view is logged once per new fragment and not
		// again after a state restore.
		if (savedInstanceState == null) {
            TrackedParameterMap bundle = new TrackedParameterMap();
            final String VIEW_TYPE = TrackedParameterType.VIEW_TYPE_LIST;
            bundle.put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
            AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, VIEW_TYPE, "activities", this.getArguments(), bundle);
        }
	}

	@Override
	protected void setupDataSource(Bundle bundle) {
		// Kept in a field because the loader callbacks set the model on it directly.
		setListAdapter(adapter = new InvitationsAdapter(getActivity()));
	}

	@Override
    public void onStart() {
        super.onStart();
        // Registered on each start and removed on each stop, so no reload happens while the
        // fragment is stopped.
        registerBroadcastReceiver();
        logPageViewedMetrics();
    }

    @Override
    public void onStop() {
        unregisterBroadcastReceiver();
        super.onStop();
    }

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_invitations_layout;
	}

	@Override
	public Loader<CursorModel<?>> onCreateLoader(int id, Bundle bundle) {
		return new ModelLoader(getActivity(), new InvitationsModel());
	}

	@Override
	public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> model) {
		adapter.setModel(model);
		// Runs after every load so the empty message matches the current sign-in state.
		setNoDataMessage();
	}

	@Override
	public void onLoaderReset(Loader<CursorModel<?>> loader) {
		adapter.setModel(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Object object = l.getItemAtPosition(position);

		// Only Invitation items open a screen; a tap on any other item does nothing.
		if (object instanceof Invitation) {
			Invitation invitation = (Invitation) object;
            String url = invitation.getScheduleItemNxUrl();
            IntentBuilder intentBuilder = new IntentBuilder();
            Intent it = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
            startActivity(it);
		}
	}

	private void logPageViewedMetrics() {
        if (getActivity() != null && getActivity().getTitle() != null) {
            // For example, an activity title of "My Schedule" is logged as "My Schedule >
            // Invitations"; without a title no view title is put.
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString() + " > Invitations");
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

	private void setNoDataMessage() {
	    if (!AuthenticationHelper.isAuthenticated()) {
	        setNoDataMessage(android.R.id.empty, getResources().getString(com.pelnenix.bearing.R.string.empty_not_logged_in));
	    } else {
	        setNoDataMessage(android.R.id.empty, getResources().getString(com.pelnenix.bearing.R.string.empty_no_appointments));
	    }
	}

	/**
	 * Restarts only a loader that already exists and reports whether it did. When none exists
	 * nothing is started, so a broadcast that arrives before the first load has no effect.
	 */
	private boolean restartLoader() {
        boolean loaderRestored = false;

        if (getLoaderManager().getLoader(105) != null) {
            getLoaderManager().restartLoader(105, null, this);
            loaderRestored = true;
        }

        return loaderRestored;
    }

	private void registerBroadcastReceiver() {
        // Created once and reused, so the unregister call in onStop removes the same instance
        // registered here.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    restartLoader();
                }
            };
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.pelnenix.userUpdated"));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }
}

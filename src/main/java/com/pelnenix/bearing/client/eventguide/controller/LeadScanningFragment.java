/*
 * Shows the user's lead scans in a list and lets them start a new scan or open a survey for an
 * existing one. onCreate restarts loader 0 with this fragment as its callbacks, and onLoadFinished
 * replaces the contents of the ScansAdapter that onViewCreated installed, so the adapter must
 * exist before the first load result arrives. Tapping a row launches the user's lead retrieval
 * survey for that scan through SurveyHelper and opens PollingSDKActivity when the launch succeeds.
 * The options menu adds a Scan action view that starts LeadScanController with the active event in
 * its extras.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.cvent.pollingsdk.init.LaunchStatus;
import com.cvent.pollingsdk.view.PollingSDKActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fragment where all Lead Scans are displayed in a list.  Scans are loaded through a loader
 * and shown inside a ListView.
 * 
 * Each scan is shown with an image for its pending or uploaded state.  Clicking a scan launches
 * the lead retrieval survey for it.
 * 
 */
public class LeadScanningFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<List<Scan>> {

	/**
	 * Created in onViewCreated; the loader callbacks fill and empty it, and the click handler
	 * reads rows back through getListAdapter.
	 */
	ScansAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use the loader support so that we can preserve the list on rotation.
		getLoaderManager().restartLoader(0, null, this);
		// Without this, onCreateOptionsMenu is not called and the Scan action never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedState) {
		super.onViewCreated(view, savedState);
		adapter = new ScansAdapter(getActivity());
		setListAdapter(adapter);
		// Allow for item click events.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter, so the item is a Scan from the most recent
				// loader result.
				Scan scan = (Scan) getListAdapter().getItem(position);
				Map<String, Object> metadata = new HashMap<String, Object>();
				metadata.put("entityType", "Lead");
				// The metadata ties the survey response to this lead: entityType "Lead" plus the
				// scan's oid.
				metadata.put("entityOid", scan.getOid());
				Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();
				// When the user has no lead retrieval survey, the tap does nothing.
				if (survey != null) {
					// The context is built from three inputs: the selected event oid, the survey
					// id as a string and the scan oid.
					UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), survey.getCventSurveyId().toString(), scan.getOid());
					SurveyHelper.launchSurvey(survey, surveyContext, metadata, null, null, ActiveEventHelper.getActiveEvent(LeadScanningFragment.this),
							new LaunchStatus() {

								@Override
								public void call(LaunchStatus.LaunchStateEnum launchStateEnum) {
									// The callback can run after the fragment has lost its
									// activity; then no activity is started.
									if (launchStateEnum == LaunchStatus.LaunchStateEnum.SUCCESS && getActivity() != null) {
										startActivityForResult(new Intent(getActivity(), PollingSDKActivity.class), 555);
									}
									// Runs for every launch state, so the flag is cleared after a
									// failed launch as well as a successful one.
									SurveyHelper.isPreparingToLaunchSurvey = false;
								}
							});
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Set in onStart so the title is applied again each time the fragment becomes visible.
		setTitle(getString(R.string.cc_lead_scanning));
	}

	/**
	 * Intentionally empty here: the list is filled by the loader, not from intent extras.
	 */
	@Override
	protected void setupDataSource(Bundle intentExtras) {

	}

	@Override
	protected int specifyContentViewId() {
		return com.pelnenix.appzKdGybuBUF.R.layout.view_lead_scans_layout;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add(Menu.CATEGORY_CONTAINER, com.pelnenix.appzKdGybuBUF.R.id.action_scan, 0, R.string.scan_button);
		TextView saveMenuActionView = buildScanMenuActionView();
		// buildScanMenuActionView returns null unless the host is an AViewController; the item
		// then keeps its default look and placement.
		if (saveMenuActionView != null) {
			saveMenuActionView.setText(R.string.scan_button);
			item.setActionView(saveMenuActionView);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected TextView buildScanMenuActionView() {
		if (getActivity() instanceof AViewController) {
			final AViewController activity = (AViewController) getActivity();
			// The text view uses the activity's action bar title color plus two platform colors,
			// and its click listener starts a scan.
			return ActionBarMenuItemStyler.getStyledTextActionView(activity, activity.getActionBarTitleColor(), android.R.color.holo_blue_light,
					android.R.color.transparent, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click can arrive after the fragment is detached; without an
							// activity no intent is built.
							if (getActivity() != null) {
								Bundle bundle = new Bundle();
								// The returned bundle replaces the empty one and becomes the
								// intent's extras, which is how LeadScanController receives the
								// active event.
								bundle = ActiveEventHelper.bundleActiveEvent(getActivity(), bundle);
								final Intent leadScanControllerIntent = new Intent(getActivity(), LeadScanController.class);
								leadScanControllerIntent.putExtras(bundle);
								LeadScanningFragment.this.startActivity(leadScanControllerIntent);
							}
						}
					});
		}
		return null;
	}

	@Override
	public Loader<List<Scan>> onCreateLoader(int id, Bundle args) {
		// Only loader id 0 is ever started, so id and args are not consulted.
		return new ScansLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Scan>> loader, List<Scan> data) {
		// Clearing first makes each result replace the list instead of appending to it.
		adapter.clear();
		adapter.addAll(data);
	}

	@Override
	public void onLoaderReset(Loader<List<Scan>> loader) {
		// When the loader's data is reset, the list is emptied so the adapter keeps no stale
		// scans.
		adapter.clear();
	}
}

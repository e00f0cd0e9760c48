/*
 * Lists the user's notes, lets the user select notes for deletion in a contextual action mode, and
 * exports every note as an HTML email. Each onStart builds a new MyNotesModel and
 * NotesDataSourceAdapter, registers the adapter as the model's delegate and as the list adapter,
 * then loads notes on a thread-pool AsyncTask bracketed by didStartLoad and didFinishLoad.
 * deletionHandler holds the selection queue: it is written into the saved state under
 * "deleteQueue", read back in onCreate, and has this fragment as its callback, and
 * onToggleSelection starts, retitles or finishes the action mode from its size. The export item is
 * visible only to an authenticated user with a non-empty model, and onPrepareOptionsMenu enforces
 * this only when the host is a BaseDrawerActivity.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.list.NotesDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.MyNotesModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.AListItemMultiSelectHandler;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.DateFormat;
import java.util.concurrent.Executor;

/**
 * The fragment that displays and manages a list of user notes.
 */
public class MyNotesListFragment extends ListViewFragment implements AListItemMultiSelectHandler.ListSelectionCallback {

	private static final String TAG = MyNotesListFragment.class.getSimpleName();
	/**
	 * Gates the diagnostic logging in onSaveInstanceState and setupDataSource.
	 */
	private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

	/**
	 * Passed to NotesDataSourceAdapter in setupData, so the rows and the action mode read the same
	 * selection.
	 */
	private ListItemSelectionHandler<CompassItem> deletionHandler;

	private Bundle listState;

	/**
	 * Non-null while the contextual action bar is showing; set to null in onDestroyActionMode and
	 * onSaveInstanceState, and checked before a new mode is started.
	 */
	protected ActionMode mActionMode;

	/**
	 * Null until the first onStart, which is why onPrepareOptionsMenu checks it, and replaced on
	 * every later onStart.
	 */
	private MyNotesModel model;

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Called when the action mode is created, startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Add the delete action to the context menu
			MenuItem deleteItem = menu.add(Menu.NONE, R.id.action_delete, 0, com.pelnenix.bearing.R.string.delete_button);
			// The platform delete icon with SHOW_AS_ACTION_ALWAYS keeps delete visible in the
			// contextual bar rather than in an overflow menu.
			deleteItem.setIcon(android.R.drawable.ic_menu_delete);
			MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Returning true lets the action mode be created; false would cancel it.
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Nothing is changed on re-preparation, so the menu built in onCreateActionMode stays
			// as it is.
			return false; // Return false if nothing is done
		}

		// When the user selects an item on this action bar
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
			case R.id.action_delete:
				// After the queued notes are deleted, onToggleSelection re-reads the queue and
				// either finishes the mode when it is empty or updates the count in the title.
				deletionHandler.deleteItemsInQueue();
				onToggleSelection(deletionHandler);
				// When the last note is gone, the options menu is rebuilt so onPrepareOptionsMenu
				// can hide the export item.
				if (model.isEmpty()) {
					getActivity().supportInvalidateOptionsMenu();
				}
				handled = true;
				break;
			}
			return handled; // Return false if we did not handle the click
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The selection is cleared only when a mode was live and a handler exists; without
			// clear() the queued notes would stay selected after the bar closes.
			if (mActionMode != null && deletionHandler != null) {
				deletionHandler.clear();
				if (getView() != null) {
					getListView().invalidateViews(); // needed to dehighlight selected items
				}
			}
			// Cleared in every case so the next selection starts a new mode instead of reusing a
			// finished one.
			mActionMode = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On re-creation the queue is read back from the "deleteQueue" key that
		// onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			// restore the saved delete queue
			deletionHandler = savedInstanceState.getParcelable("deleteQueue");

		} else {
			// default object creation.
			deletionHandler = new CompassItemListItemDeletionHandler();
		}
		// in any case set the handler's callback to the latest instance.
		if (deletionHandler != null) {
			deletionHandler.setCallback(this);
		}
	}

	@Override
	protected int specifyContentViewId() {
		return R.layout.view_card_list;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Lets focusable views inside each row receive focus and clicks rather than the row alone.
		getListView().setItemsCanFocus(true);
		setNoDataMessage(android.R.id.empty, getString(com.pelnenix.bearing.R.string.my_notes_no_data));

		// Remove default selection indicator on list items
		getListView().setSelector(android.R.color.transparent);
		// The list stays hidden until loadNotes' onPostExecute calls setListShown(true).
		setListShown(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (DEBUG)
			CCLogger.log(TAG, "onSaveInstanceState", String.format("outState = %s", outState));

		// preserve any arguments
		if (getArguments() != null) {
			// The fragment arguments are copied into the saved state so their keys persist along
			// with it.
			outState.putAll(getArguments());
		}

		// Save off any data that needs to persist through rotation
		outState.putParcelable("deleteQueue", deletionHandler);
		// The queue is stored before super runs, so the parcelable is part of the state that is
		// kept.
		super.onSaveInstanceState(outState);

		// With the reference cleared, onResume starts a new action mode whenever the restored
		// queue is not empty.
		mActionMode = null;
	}

	@Override
	protected void setupDataSource(final Bundle intentExtras) {

		// The arguments are only logged; the data comes from setupData.
		final Bundle bundle = getArguments();
		if (DEBUG)
			CCLogger.log(TAG, "setupDataSource", String.format("bundle = %s", bundle));
	}


	/**
	 * This method creates the data source for this fragment.
	 */
	protected void setupData() {

		// The adapter gets the same deletion handler, so its rows can show and change the current
		// selection.
		NotesDataSourceAdapter dataSource = new NotesDataSourceAdapter(deletionHandler);

		model = new MyNotesModel();
		dataSource.setModel(model);
		dataSource.setDelegate(this);
		// Registering the adapter as a delegate lets it react when the model starts, changes or
		// finishes loading.
		model.addDelegate(dataSource);

		setListAdapter(dataSource);

		// Runs the load asynchronously; the list stays hidden until it completes.
		loadNotes();
	}

	private void loadNotes() {
		AsyncTask<Void, Void, Void> loadNotesTask = new CustomAsyncTask<Void, Void, Void>(getActivity()) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A view may not exist yet when the task starts, so setListShown is only called
				// when getView is non-null.
				if (getView() != null) {
					setListShown(false);
				}
				model.didStartLoad();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The blocking load runs on a pool thread; false asks for a fresh load rather than
				// more items.
				model.loadWithMore(false);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// didFinishLoad runs on the main thread after the background load, closing the
				// didStartLoad call made in onPreExecute.
				model.didFinishLoad();
				if (getView() != null) {
					setListShown(true);
					// The saved position is restored only after the list is shown and has its
					// rows.
					restoreListPosition();
				}
			}
		};

		Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
		Void[] params = new Void[0];
		// loadNotesTask is a non-null AsyncTask, so this test is false and the task always runs
		// through AsyncTaskInstrumentation.executeOnExecutor on THREAD_POOL_EXECUTOR.
		if (!(loadNotesTask instanceof AsyncTask)) {
			loadNotesTask.executeOnExecutor(executor, params);
		} else {
			AsyncTaskInstrumentation.executeOnExecutor((AsyncTask) loadNotesTask, executor, params);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Because this runs on every onStart, each return to the screen creates a new model and
		// adapter and reloads the notes.
		setupData();
		setTitle(getString(com.pelnenix.bearing.R.string.cc_notes));

		// The empty view id and the login message built from the notes feature name are passed
		// along, so an unauthenticated user can be shown a prompt there.
		checkIfAuthenticated("nx://notes", android.R.id.empty,
				getString(com.pelnenix.bearing.R.string.login_to_use_feature_message,
						getString(com.pelnenix.bearing.R.string.notes_feature)));

		if (getActivity() != null && getActivity().getTitle() != null) {
			// The view title metric is recorded only when both the activity and its title exist.
			getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
		}

		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
	}

	@Override
	public void onPause() {
		// Leaves listState as an empty bundle after every pause.
		if (listState == null) {
			listState = new Bundle();
		}
		if (!listState.isEmpty()) {
			listState.clear();
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// remove the edit checkbox
		final View currentEditCheckBox = getActivity().findViewById(R.id.cc_title_bar_right_button);
		if (currentEditCheckBox != null) {
			currentEditCheckBox.setVisibility(View.GONE);
		}
		
		//Close the action mode
		if (mActionMode != null) {
			// Finishing the mode runs onDestroyActionMode, which clears the selection queue and
			// sets mActionMode to null.
			mActionMode.finish();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// After a restore the queue may still hold notes, so the action mode is started again and
		// its title set to the count, for example 3 queued notes give the number_selected text
		// formatted with 3.
		if (deletionHandler != null && !deletionHandler.isEmpty()) {
			if (mActionMode == null) {
				// start action bar mode
				mActionMode = ((CustomListActivity) getActivity()).startSupportActionMode(mActionModeCallback);
			}
			mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
		}
	}

	@Override
	public void onConfirmAction(AListItemMultiSelectHandler<?> actionHandler) {
		// Reloads the model on the calling thread after the handler confirms its action.
		model.loadWithMore(false);
	}
	
	@Override
	public void onToggleSelection(AListItemMultiSelectHandler<?> selectionHandler) {
		// Without an activity there is no action mode to start or update.
		if (getActivity() == null) {
			return;
		}

		//Checking the visibility of the action mode, or starting it.
		if (mActionMode == null && getActivity() instanceof CustomListActivity) {
			mActionMode = ((CustomListActivity) getActivity()).startSupportActionMode(mActionModeCallback);
		} else {
			CCLogger.warn(TAG,"onToggleSelection: ","activity not of expected type.");
		}

		// update title of contextual menu
		if (deletionHandler == null || mActionMode == null) {
			return;
		}

		if (deletionHandler.isEmpty()) {
			// destroy action mode if nothing is selected
			mActionMode.finish();
		} else {
			// update title
			mActionMode.setTitle(String.format(getResources().getString(com.pelnenix.bearing.R.string.number_selected), deletionHandler.size()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Added on every menu creation; onPrepareOptionsMenu decides whether it is visible.
		MenuItem exportItem = menu.add(Menu.NONE, R.id.action_export, 0, com.pelnenix.bearing.R.string.export_button);
		exportItem.setIcon(com.pelnenix.bearing.R.drawable.ic_nav_export_contacts_selector);
		MenuItemCompat.setShowAsAction(exportItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// model is null before the first onStart, so the item stays hidden until notes are loaded
		// and the list is non-empty.
		if (getActivity() instanceof BaseDrawerActivity) {
			MenuItem exportMenuItem = menu.findItem(R.id.action_export);
			exportMenuItem.setVisible(AuthenticationHelper.isAuthenticated() && model != null && !model.isEmpty());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.action_export:
			// Logs the number of notes in the model at the moment of export.
			shareNotesByEmail();
			AnalyticsEngine.logNoteExport(model.getCount());
			handled = true;
			break;
		default:
			// Other items, such as navigation, go to the superclass.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void shareNotesByEmail() {
		// Prepare an email
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

		// The subject is null when there is no active event; a mailto URI with an empty address
		// leaves the recipient for the user to enter.
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject());
		String body = getEmailBody();
		// A null body becomes an empty string; Html.fromHtml turns the HTML into styled text for
		// the mail app.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body != null ? body : ""));

		getActivity().startActivity(Intent.createChooser(emailIntent, getString(com.pelnenix.bearing.R.string.export_select_account_dialog_title)));
	}

	private String getEmailSubject() {
		Event event = ActiveEventHelper.getActiveEvent(MyNotesListFragment.this);
		// Without an active event there is no name to put in the subject.
		if (event == null) {
			return null;
		}

		return getString(com.pelnenix.bearing.R.string.my_notes_from_eventname, event.getName());
	}

	/* package */String getEmailBody() {
		Event event = ActiveEventHelper.getActiveEvent(MyNotesListFragment.this);
		if (event == null) {
			// The body needs the event's short name and URL, so with no active event nothing is
			// exported.
			return null;
		}

		final String eventShortName = event.getShortName();
		String eventUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName));

		// The header paragraph links the event name to its guide URL and then repeats the URL as
		// plain text.
		StringBuilder body = new StringBuilder().append("<p>").append(getString(com.pelnenix.bearing.R.string.my_notes_have_taken_at)).append(" ").append(String.format("<a href=\"%s\">%s</a>", eventUrl, event.getName())).append(".").append("<br><br>").append(eventUrl).append("</p>");

		// Each note in the model adds one separator and one paragraph.
		for (int i = 0; i < model.getCount(); i++) {
			MyNotesModel.MyNote note = model.getItem(i);

			final CompassItem noteItem = note.getCompassItem();
			final String entityOid = noteItem.getEntityRecordOid();
			final String entityTableName = noteItem.getEntityTableName();
			final CompassItem.TableNameProvider tableNameProvider = CompassItem.TableNameProvider.providerFor(entityTableName);

			// The text is HTML-encoded before newlines become <br>, so markup typed by the user is
			// escaped while the inserted line breaks stay as tags.
			final String noteText = TextUtils.htmlEncode(noteItem.getMessage()).replace("\n", "<br>");
			// Uses the default locale's date and time format for the note's last update.
			final String updatedAt = DateFormat.getDateTimeInstance().format(noteItem.getUpdatedAt());
			final String updatedAtString = String.format(getString(com.pelnenix.bearing.R.string.my_notes_last_updated), updatedAt);

			final String entityName = note.getName();

			body.append(getString(com.pelnenix.bearing.R.string.my_notes_export_separator)).append("<p>");

			// Notes on contacts, or on table names with no provider, get their name as plain text
			// and no link; others link to base, short name, singular type and oid.
			if (!entityTableName.equals("contacts") && tableNameProvider != null) {
				final String entityType = tableNameProvider.getSingularForm();
				String entityUrl = buildUrl("https", CompassUriBuilder.getOnlineEventGuideBaseUrl(), String.format("/%s/%s/%s", eventShortName, entityType, entityOid));

				body.append(String.format("<a href=\"%s\">%s</a>", entityUrl, entityName));
				body.append("<br>").append(updatedAtString).append("<br><br>").append(noteText).append("<br><br>").append(entityUrl).append("</p>");
			} else {
				body.append(entityName);
				body.append("<br>").append(updatedAtString).append("<br><br>").append(noteText).append("</p>");
			}
		}

		return body.toString();
	}

	/**
	 * encodedAuthority inserts the host as given, while path() encodes the path, so characters
	 * such as spaces in an oid are escaped.
	 */
	private static String buildUrl(String schema, String host, String path) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme(schema);
		uriBuilder.encodedAuthority(host);
		uriBuilder.path(path);

		return uriBuilder.build().toString();
	}
}

/*
 * Shows one day of an event's schedule as a date-sectioned recycler list, with the day picked from
 * a spinner, for either the "activity-tracks" list (mode 0) or the "my-schedule" list (mode 1).
 * onCreate takes the mode, filter, selected date and section state from saved state or arguments.
 * onViewCreated then builds the time format, the list adapter wrapped in a sectioned adapter, and
 * the day spinner. Loader 200 queries the mode's list URI with the selection for the spinner
 * position, optionally narrowed by a bookmark or track/category filter, and onLoadFinished binds
 * the cursor. Between onStart and onStop a content observer refreshes the spinner and restarts the
 * loader when the event or list URIs change; results from the add and filter screens also restart
 * it.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ChangesTracker;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleSpinnerModel;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.view.SectionParcelable;
import com.pelnenix.bearing.client.view.SimpleSectionedRecyclerViewAdapter;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.DividerItemDecoration;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every initLoader and restartLoader call in this class uses loader id 200, and onLoadFinished
 * binds data only for that id.
 */
public class ScheduleFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ScheduleFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    /**
     * Set in onCreate from saved state or arguments and written back in onSaveInstanceState. It
     * chooses the list URI, the adapter model, the menu items and the empty-view mode.
     */
    private int mode;

    protected int getMode(){
        return mode;
    }

    /**
     * This is the adapter the RecyclerView actually shows. It wraps adapter and groups its rows
     * into day sections; its state moves through savedSectionParcelable when the view is destroyed
     * and recreated.
     */
    private SimpleSectionedRecyclerViewAdapter sectionedAdapter;

    @Override
    protected Uri getListUri() {
        // Mode 0 maps to "activity-tracks". Every other mode value, not only 1, falls through to
        // "my-schedule".
        String listType;
        if (getMode() == 0) {
            listType = "activity-tracks";
        } else {
            listType = "my-schedule";
        }
        // The list URI covers every day; loaders narrow it to the selected date through their
        // selection.
        return EventContentProvider.buildListUri(ActiveEventHelper.getActiveEvent(getActivity()), listType).build();
    }
    private ScheduleRecyclerAdapter adapter;
    /**
     * Created lazily by getContentObserver and set back to null in onStop, so each onStart
     * registers a new instance.
     */
    private ContentObserver observer;
    private Spinner daySpinner;
    private ScheduleSpinnerModel spinnerModel;
    /**
     * Never null after onCreate, because a no-filter instance is substituted there. It is replaced
     * by the filter screen's result or by clearFilter. sendAnalytics dereferences it without a
     * check.
     */
    ScheduleFilterObject filterObject;
    private DateFormat eventTimeFormat;
    /**
     * Section state of sectionedAdapter, captured in onDestroyView and onSaveInstanceState.
     * onLoadFinished consumes it once. Paths that change the data (a new day, an activity result,
     * a new filter) clear it so old sections are not applied to a new cursor.
     */
    private SectionParcelable savedSectionParcelable;
    /**
     * Layout manager scroll state, taken from the saved bundle or captured in onDestroyView and
     * applied by the next onLoadFinished.
     */
    private Parcelable listState;
    /**
     * Spinner-model identifier of the selected day. SpinnerUpdateRunnable parses it with the DB
     * date-only formatter and also compares it to "after". It is stored as the RecyclerView tag
     * when a new cursor is bound, so comparing it to the tag tells whether the list shows this
     * day.
     */
    private String currentDate;
    /**
     * Captured in onPrepareOptionsMenu so the background export check can toggle the export item
     * later.
     */
    Menu menu;
    private ScheduleSpinnerAdapter spinnerAdapter;
    /**
     * True only while this fragment is visible in mode 0. onStart reads it to decide whether to
     * register the view-schedule player action.
     */
    private boolean showAchievement;
    /**
     * Looked up by the "access_handler" tag in onStart. While it is null, the add menu action does
     * nothing.
     */
    private AccessHandler accessHandler;
    /**
     * When true, the next SpinnerUpdateRunnable run restarts the loader even if the date has not
     * changed, and then resets it to false.
     */
    boolean hasChanged;

    /**
     * In mode 0, visibility only updates showAchievement. In any other mode, becoming visible
     * while attached refreshes the spinner days. The runnable does not force a reload, but it
     * still reloads if the shown day differs from currentDate.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getMode() == 0) {
            showAchievement = isVisibleToUser && getMode() == 0;
        } else if (isVisibleToUser && isAdded() && spinnerAdapter != null) {
            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(false));
        }
    }

    /**
     * Runs after spinnerAdapter.refresh has rebuilt the day list. It checks that currentDate is
     * still a valid position, moves the spinner to it, and restarts the loader when forced, when
     * hasChanged is set, or when the list shows a different day.
     */
    private class SpinnerUpdateRunnable implements Runnable {
        private boolean reloadLoader;

        public SpinnerUpdateRunnable(boolean reloadLoader) {
            this.reloadLoader = reloadLoader;
        }

        @Override
        public void run() {
            if (daySpinner == null) {
                return;
            }

            Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

            if (activeEvent == null || spinnerAdapter == null) {
                return;
            }

            // Today's day identifier according to the adapter. It is used only when no day has
            // been chosen yet, for example on first creation.
            String currentDay = spinnerAdapter.initDaySpinnerDefaultPosition(activeEvent, Calendar.getInstance());

            if (currentDate == null) {
                currentDate = currentDay;
            }
            int spinnerSelectedPosition = daySpinner.getSelectedItemPosition();
            int dbTimePosition;

            try {
                dbTimePosition = spinnerAdapter.getModel().positionForTime(currentDate, activeEvent);
            } catch (ParseException e) {
                CCLogger.error(TAG, "run: ", "failed to parse position for time. e=" + e.getMessage());
                dbTimePosition = AdapterView.INVALID_POSITION;
            }

            // The date is not in the refreshed model, so it is clamped. "after", or a parsable
            // date later than the event end, goes to the last position (count − 1). Anything else,
            // including a date before the start or an unparsable string, goes to position 0.
            // currentDate then becomes that position's identifier, so it is always one the model
            // knows.
            if (dbTimePosition == AdapterView.INVALID_POSITION) {
                Date dbDate = null;
                try {
                    dbDate = DateUtility.DATE_ONLY_FORMATTER_DB.parse(currentDate);
                } catch (ParseException e) {
                    //rough logic to configure position when date is not found.
                }

                // Dates after the event's end go to the last position, everything else to the first.
                if (currentDate.equals("after")
                        || (dbDate != null && activeEvent.getEndDate().before(dbDate))) {
                    dbTimePosition = spinnerAdapter.getModel().getCount() - 1;
                } else {
                    dbTimePosition = 0;
                }
                currentDate = spinnerAdapter.getModel().identifierForPosition(dbTimePosition, activeEvent);
            }
            // Calls setSelection only when the spinner is not already on the resolved position.
            if (spinnerSelectedPosition != dbTimePosition) {
                daySpinner.setSelection(dbTimePosition);
            }
            // If the selected date differs from the one shown, reload loader
            if (getRecyclerView() != null && !currentDate.equals(getRecyclerView().getTag())) {
                // On a freshly created view the tag is still null, so this forces the first load
                // after the view is built or restored.
                reloadLoader = true;
            }
            // getLoaderManager needs an attached fragment, hence the activity check. hasChanged is
            // cleared even when the fragment is detached, so the forced reload is dropped in that
            // case.
            if (reloadLoader || hasChanged) {
                if (getActivity() != null) {
                    getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
                }
                hasChanged = false;
            }
        }
    }

    /**
     * URI changes are matched in order. A change to the active event's URI only updates whether
     * adding to the schedule is enabled. A change to either list URI, whatever the mode, refreshes
     * the spinner with a forced loader restart.
     */
    private ContentObserver getContentObserver() {
        if (observer == null) {
            // onChange runs on the main thread. The same instance is registered for two URIs in
            // onStart.
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                    if (event != null && AppContentProvider.getEventUri(event).equals(uri)) {
                        adapter.enableScheduleAdd(event.isSessionSchedulingEnabled());

                    } else if (EventContentProvider.buildListUri(event, "activity-tracks").build().equals(uri)
                            || EventContentProvider.buildListUri(event, "my-schedule").build().equals(uri)) {
                        //allow refresh for "activity-tracks" or "my-schedule" changes, if the spinner adapter exists
                        if (spinnerAdapter != null) {
                            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(true));
                        }
                    }
                }
            };
        }
        return observer;
    }

    /**
     * Mode 1 inflates the my-schedule menu resource, whose items are handled in
     * onOptionsItemSelected. Mode 0 instead adds a filter item that is always shown, with a styled
     * text view as its action view.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (getMode() == 1) {
            inflater.inflate(R.menu.myschedule_fragment, menu);
        }

        // Setup filter button in menu bar
        if (getMode() == 0) {
            MenuItem item2 = menu.add(com.pelnenix.bearing.R.string.action_schedule_filter);
            // Use a text view as the action view for the filter menu item
            TextView menuTextView = buildFilterMenuItem();
            item2.setActionView(menuTextView);
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    /**
     * The click opens ScheduleFilterActivity with the active event and the current filter. It is
     * started through the parent fragment with request code 99, so a parent fragment must exist.
     * Request 99 is handled in onActivityResult below, and only in mode 0.
     */
    protected TextView buildFilterMenuItem() {
        int textColor = getResources().getColor(R.color.nav_bar_text);

        TextView filterMenu = ActionBarMenuItemStyler.getStyledTextActionView(
                getActivity(),
                textColor,
                android.R.color.holo_blue_light,
                android.R.color.transparent,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v){
                        // Filter activities by category, tracks, etc
                        Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
                        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                        intent.putExtra("filter_event", event);
                        intent.putExtra("scheduleFilterObject", filterObject);
                        getParentFragment().startActivityForResult(intent, 99);
                    }
                }
        );
        filterMenu.setText(com.pelnenix.bearing.R.string.action_schedule_filter);
        return filterMenu;
    }

    /**
     * Saved state takes precedence over arguments, so the arguments' mode and filter apply only on
     * first creation. The saved-state keys match those written in onSaveInstanceState.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (savedInstanceState != null) {
            spinnerModel = savedInstanceState.getParcelable("spinner_model");
            currentDate = savedInstanceState.getString("CURRENT_DATE_SELECTION");
            savedSectionParcelable  = savedInstanceState.getParcelable("sectionParcelable");
            mode = savedInstanceState.getInt("mode");
            filterObject = savedInstanceState.getParcelable("scheduleFilterObject");
        } else if (args != null) {
            mode = args.getInt("mode");
            filterObject = args.getParcelable("scheduleFilterObject");
        }

        // Lazily initialize filter with a default instance, if necessary.
        if (filterObject == null) {
            filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the menu so the export check started below, and again after each load, can reach
        // the export item.
        this.menu = menu;
        if (getMode() == 1) {
            showExportButton();
        }
    }

    /**
     * Counts the rows of the whole "my-schedule" list URI with no selection, so any scheduled item
     * on any day counts. It shows the export item only when at least one row exists. The query
     * runs off the main thread; the item's visibility is set in onPostExecute on the main thread.
     */
    private void showExportButton() {
        if (menu == null) {
            return;
        }
        AsyncTask<Void, Void, Boolean> exportCheckTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
                if (event == null || getActivity() == null) {
                    return false;
                }
                Cursor cursor = getActivity().getContentResolver().query(
                        EventContentProvider.buildListUri(event, "my-schedule").build(), null, null, null, null);
                if (cursor == null) {
                    return false;
                }
                try {
                    // The cursor is closed in every case, including when getCount throws.
                    return cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void onPostExecute(Boolean hasItems) {
                if (menu == null) {
                    return;
                }
                MenuItem exportItem = menu.findItem(R.id.action_export);
                if (exportItem != null) {
                    exportItem.setVisible(hasItems);
                }
            }
        };
        // Runs the task through the instrumentation wrapper with an empty parameter array.
        AsyncTaskInstrumentation.execute(exportCheckTask, new Void[0]);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Export and add report the item as handled even when the add action does nothing because
        // there is no access handler or a login redirect took place.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_export:
                exportSchedule();
                break;
            case R.id.action_add:
                if (accessHandler != null &&
                        // Proceed only if no redirect to the login page was needed.
                        !accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", null, getArguments())) {
                    showAddEventDialog(null);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * The dialog is added through the activity's fragment manager under the
     * "export_calendar_dialog" tag, not as a child of this fragment.
     */
    private void exportSchedule() {
        ExportCalendarDialogFragment dialogFragment = new ExportCalendarDialogFragment();
        getActivity().getSupportFragmentManager().beginTransaction().add(dialogFragment, "export_calendar_dialog").commit();
    }

    /**
     * The default start time comes from the Calendar of the selected spinner day, adjusted by
     * DateUtility for the event's time zone; if no day is selected or the result is null, the
     * current time is used. A null or empty oid opens an empty add screen; otherwise the matching
     * ScheduleItem is passed for editing. The result for code 1234 goes to the activity, because
     * the activity starts it.
     */
    private void showAddEventDialog(String oid) {
        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
        if (event == null) {
            return;
        }

        Date currentTime = new Date();
        if (daySpinner != null && spinnerAdapter != null) {
            int position = daySpinner.getSelectedItemPosition();
            if (position != AdapterView.INVALID_POSITION) {
                currentTime = new Date(((Calendar) spinnerAdapter.getItem(position)).getTimeInMillis());
            }
        }
        Date defaultDate = DateUtility.getCustomActivityStartDateTime(currentTime, TimeZone.getTimeZone(event.getTimeZone()));

        if (defaultDate == null) {
            defaultDate = new Date();
        }
        Intent addEventIntent = new Intent(getActivity(), MyScheduleAddController.class);
        Bundle extras = new Bundle();
        extras.putLong("startDateTime", defaultDate.getTime());

        if (!TextUtils.isEmpty(oid)) {
            ScheduleItem scheduleItem = ScheduleItem.findFirstByOid(ScheduleItem.class, oid);
            extras.putParcelable("schedule_item", scheduleItem);
        }

        addEventIntent.putExtras(extras);

        addEventIntent.putExtra("com.pelnenix.activeEvent", event);
        getActivity().startActivityForResult(addEventIntent, 1234);
    }

    protected int getContentId() {
        return R.layout.view_schedule_with_dropdown;
    }

    /**
     * The order matters. initDateFormat must run before initAdapter, which passes eventTimeFormat
     * to the list adapter. initAdapter must run before initSpinner, which may start the loader
     * whose onLoadFinished uses sectionedAdapter. Without an active event nothing is built and
     * spinnerAdapter stays null.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            listState = getListPositionFromBundle(savedInstanceState);
        }

        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);

        Event event = ActiveEventHelper.getActiveEvent(getActivity());
        if (event != null) {
            initDateFormat(event);
            initAdapter();
            initSpinner(savedInstanceState);
        }
    }

    public void onStart() {
        super.onStart();
        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
        if (event != null) {
            // Make sure we refresh on event change
            Uri uri = AppContentProvider.getEventUri(event);
            // The same observer instance watches the event URI and its descendants here, and the
            // mode's list URI below.
            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());

            switch (getMode()) {
                case 1:
                    uri = EventContentProvider.buildListUri(event, "my-schedule").build();
                    break;
                case 0:
                    uri = EventContentProvider.buildListUri(event, "activity-tracks").build();
                    // We only want to perform this achievement if we are not on the my-schedule tab.
                    if (showAchievement && getActivity() instanceof GuideActivity) {
                        GuideActivity guideActivity = (GuideActivity) getActivity();
                        guideActivity.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
                    }
                    break;
            }
            getActivity().getContentResolver().registerContentObserver(uri, true, getContentObserver());
        }

        if (accessHandler == null) {
            accessHandler = (AccessHandler) getActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("access_handler");
        }

        // The banner is rebuilt from filterObject each time the fragment starts, since the filter
        // may have changed while it was stopped.
        updateFilterBanner();

        // Attached only while the spinner has no listener, so the listener is set once per view
        // rather than on every start.
        if (daySpinner.getOnItemSelectedListener() == null) {
            // The selection listener is attached after the spinner has been laid out.
            daySpinner.post(new Runnable() {
                @Override
                public void run() {
                    daySpinner.setOnItemSelectedListener(new ScheduleOnItemSelectedListener());
                }
            });
        }
    }

    /**
     * Set the content of the filter banner (which appears immediately below the Action Bar).
     * Hide the banner if neither a display name nor a column name is given.
     */
    private void updateFilterBanner() {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
        if (filterObject == null) {
            return;
        }
        String filterDisplayName = filterObject.getFilterDisplayName();
        if (filterDisplayName == null && filterObject.getFilterColumnName() != null) {
            // The filter banner will need to find the display name by looking at either the track or the category table.
            AsyncTaskInstrumentation.execute(new AsyncTask<String, Void, String>() {

                @Override
                protected String doInBackground(String... params) {
                    // params follow the execute arguments below: the filter column name first,
                    // then the filter item oid.
                    String columnName = params[0];
                    String columnValue = params[1];
                    return columnName.equals(AppContentProvider.TRACK_OID)
                            ? ActiveEvent.getTrackName(columnValue)
                            : ActiveEvent.getActiveEventCategoryNameFromCategoryOid(columnValue);
                }

                @Override
                protected void onPostExecute(String displayName) {
                    setFilterBannerText(displayName);
                }
            }, filterObject.getFilterColumnName(), filterObject.getFilterItemOid());
        } else {
            setFilterBannerText(filterDisplayName);
        }
    }

    /**
     * Set the filter text to the given filter display name.
     * Does nothing if no text is given.
     */
    final void setFilterBannerText(String filterDisplayName) {
        if (getView() == null) {
            return;
        }
        View v = getView().findViewById(R.id.filter_banner_container);
        if (filterDisplayName != null) {
            v.setVisibility(View.VISIBLE);
            TextView title = (TextView) v.findViewById(R.id.filter_banner_text);
            String text = getString(com.pelnenix.bearing.R.string.schedule_filter_banner, filterDisplayName);
            title.setText(text);

            //noinspection ConstantConditions
            View clearFilterButton = v.findViewById(R.id.filter_banner_clear_button);
            clearFilterButton.setOnClickListener(clearFilterButtonListener);
        }
    }

    private View.OnClickListener clearFilterButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearFilter();
        }
    };

    /**
     * Clear any previously set filter (restoring full schedule).
     */
    private void clearFilter() {
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
        if (filterObject != null) {
            filterObject = ScheduleFilterObject.Builder.buildWithNoFilter();
            getLoaderManager().restartLoader(200, null, this);
        }
    }

    /**
     * Unregisters only when there is an active event, which mirrors the condition for registering
     * in onStart. Setting observer to null makes the next onStart create a new one.
     */
    public void onStop() {
        super.onStop();

        Event event = ActiveEventHelper.getActiveEvent(ScheduleFragment.this);
        if (event != null) {
            getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

    }

    /**
     * Only RESULT_OK results are handled. Request codes 200 and 1234 reset the schedule-update
     * flag, drop saved sections, invalidate the menu so onPrepareOptionsMenu repeats the export
     * check, and reload. Request 99 applies only in mode 0 and reads the new filter from the
     * returned intent, which must be non-null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 200 || requestCode == 1234) {
                if(MyScheduleUpdateStatus.getInstance().isUpdated()) {
                    MyScheduleUpdateStatus.getInstance().setUpdated(false);
                }
                savedSectionParcelable = null;
                ActivityCompat.invalidateOptionsMenu(getActivity());
                getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
            } else if (requestCode == 99 && getMode() == 0) {
                // Retrieve the filter produced in the ScheduleFilterActivity.
                filterObject = data.getParcelableExtra(
                        "scheduleFilterObject");
                savedSectionParcelable = null;
                getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
            }
        }
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreSavedViewState(savedInstanceState);
    }

    /**
     * The adapter is set here only when there is no saved state; otherwise onLoadFinished attaches
     * it. A divider decoration is added to the recycler view each time this runs. The closing
     * spinner refresh does not force a reload, but on a new view the empty tag still triggers the
     * first load through SpinnerUpdateRunnable.
     */
    protected void restoreSavedViewState(Bundle savedInstanceState) {
        if (getActivity() instanceof BaseDrawerActivity) {
            ((BaseDrawerActivity) getActivity()).showDrawerButton();
        }

        if (savedInstanceState == null) {
            getRecyclerView().setAdapter(sectionedAdapter);
        }
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), 1));

        ScheduleListClickListener addEventScreenListener = new ScheduleListClickListener() {
            @Override
            public void showAddEventScreen(String oid) {
                showAddEventDialog(oid);
            }

            @Override
            public void launchSessionDetail(String handleId, String oid){
                if (getActivity() == null){
                    return;
                }
                final IntentBuilder builder = new IntentBuilder();
                Intent intent = builder.buildBaseActivityIntentFromNxUrl(getActivity(), handleId);
                // The session-detail intent is built from the handle URL alone and started with
                // the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ScheduleFragment.this.startActivity(intent);
            }
        };

        if (adapter != null) {
            adapter.setShowAddEventScreenListener(addEventScreenListener);
        }


        if (spinnerAdapter != null) {
            spinnerAdapter.refresh(getActivity(), new SpinnerUpdateRunnable(false));
        }
    }

    @Override
    public void onDestroyView() {
        // The scroll position is captured while the list still exists and reapplied after the
        // next load finishes.
        listState = getSavedListPositionfromLayoutManager();
        // The section state is captured after super, while sectionedAdapter still exists, so the
        // next view can restore its sections without recomputing them.
        super.onDestroyView();

        if (sectionedAdapter != null) {
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }
    }

    /**
     * The sectioned adapter's pending work is cancelled before its state is captured. The spinner
     * model is taken from the live adapter so that days added by a refresh are saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (sectionedAdapter != null) {
            sectionedAdapter.cancel();
            savedSectionParcelable = sectionedAdapter.onSaveInstanceState();
        }

        if (spinnerAdapter != null) {
            spinnerModel = spinnerAdapter.getModel();
        }
        outState.putParcelable("spinner_model", spinnerModel);
        outState.putParcelable("sectionParcelable", savedSectionParcelable);

        outState.putString("CURRENT_DATE_SELECTION", currentDate);
        outState.putInt("mode", mode);
        outState.putParcelable("scheduleFilterObject", filterObject);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        updateFilterBanner();
        String sortOrder = (getMode() == 0) ? "start_datetime, activity_name COLLATE NOCASE ASC" : "start_datetime, name COLLATE NOCASE ASC";
        if (ScheduleFilterObject.isSpecificFilter(filterObject)) {
            String filterOption = filterObject.getFilterColumnName();
            String trackOid = filterObject.getFilterItemOid();
            if (trackOid == null) {
                trackOid = "";
            }
            // If the user has filtered by "Bookmarks", use different SQL logic
            String filterCategory = filterObject.getFilterCategory();
            if (filterCategory != null && !filterCategory.equals("full_schedule")) {
                if (filterCategory.equals("Bookmarks")) {
                    return loadByBookmarked(sortOrder);
                }
                return loadByFilter(filterOption, trackOid, sortOrder);
            }
        }
        return loadByDate(sortOrder);
    }

    /**
     * The day selection from the spinner model receives the formatted time of the selected
     * position as its only argument, and the bookmark condition is appended as literal SQL with
     * nothing to bind. Both daySpinner and spinnerAdapter must already exist.
     */
    public Loader<Cursor> loadByBookmarked(String sortOrder) {
        // SQL query must be restricted to selected activities by both date and bookmarked status
        Uri uri = getListUri();
        int pos = daySpinner.getSelectedItemPosition();
        String selection = spinnerAdapter.getModel().selectionForPosition(pos) + " AND bookmark_oid IS NOT NULL";
        String[] selectionArgs = new String[]{
                spinnerAdapter.getFormattedTime(pos),
        };
        return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, sortOrder);
    }

    public Loader<Cursor> loadByFilter(String filterColumn, String filterId, String sortOrder) {
        // SQL query must be restricted to selected activities by both date and track/category
        Uri uri = getListUri();
        int pos = daySpinner.getSelectedItemPosition();
        // The column name is written into the SQL text, while the filter value is bound as the
        // second argument after the formatted day time.
        String selection = spinnerAdapter.getModel().selectionForPosition(pos) + " AND " + filterColumn + " = ?";
        String[] selectionArgs = new String[]{
                spinnerAdapter.getFormattedTime(pos),
                filterId
        };
        return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, sortOrder);
    }

    /**
     * The unfiltered day query: only the spinner model's selection for the position, with that
     * position's formatted time as its only argument.
     */
    public Loader<Cursor> loadByDate(String sortOrder) {
        Uri uri = getListUri();
        int pos = daySpinner.getSelectedItemPosition();
        return new CursorLoader(getActivity(), uri, null,
                spinnerAdapter.getModel().selectionForPosition(pos),
                new String[]{
                        spinnerAdapter.getFormattedTime(pos)
                },
                sortOrder);
    }

    /**
     * In mode 1, the export check runs after every load. If the cursor is already the adapter's
     * cursor, it is only rebound, and sections are rebuilt only when they need a reload and are
     * empty. A new cursor tags the list with currentDate. It then either restores saved sections
     * without recomputing them or builds sections from the cursor. A null cursor with no saved
     * sections leaves the loading state unchanged.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mode == 1) {
            showExportButton();
        }
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);

        if (activeEvent == null || getRecyclerView() == null) {
            return;
        }

        int listEmptyViewMode = getListEmptyViewMode(filterObject, activeEvent);

        if (loader.getId() == 200) {
            Cursor oldData = null;
            if (adapter != null) {
                oldData = adapter.getCursor();
            }
            if (oldData == data) {
                // The same cursor returns when the loader redelivers its existing data, for
                // example after the view was recreated.
                getRecyclerView().setEmptyViewMode(listEmptyViewMode);
                getRecyclerView().setAdapter(sectionedAdapter);
                if (LoaderStates.needsReload(sectionedAdapter.getState()) && data != null && sectionedAdapter.getItemCount() == 0) {
                    initSections(data);
                    return;
                } else {
                    savedSectionParcelable = null;
                    setLoading(false);
                }
            } else {
                getRecyclerView().setTag(currentDate);
                getRecyclerView().setEmptyViewMode(listEmptyViewMode);
                getRecyclerView().setAdapter(sectionedAdapter);
                if (savedSectionParcelable != null) {
                    adapter.setCursor(data);
                    sectionedAdapter.onRestoreInstanceState(savedSectionParcelable);
                    savedSectionParcelable = null;
                    setLoading(false);
                } else if (data != null) {
                    initSections(data);
                }
            }

            // listState is applied once and then cleared, so later loads start at the top.
            if (listState != null && getRecyclerView() != null) {
                // getLayoutManager is called without a null check, so the recycler view must
                // already have a layout manager.
                getRecyclerView().getLayoutManager().onRestoreInstanceState(listState);
                listState = null;
            }
        }
        // Log analytics
        if (isVisible() && isMenuVisible()) {
            sendAnalytics();
        }
    }

    /**
     * Mode 0 with a specific filter returns 1, and mode 0 without one returns 0. Mode 1 returns 2
     * when session scheduling is enabled and 3 otherwise. Any other mode returns 0, and in that
     * case event may be null.
     */
    public int getListEmptyViewMode(ScheduleFilterObject scheduleFilterObject, Event event) {
        int listEmptyViewMode = 0;
        if (mode == 0 && ScheduleFilterObject.isSpecificFilter(scheduleFilterObject)) {
            listEmptyViewMode = 1;
        } else if (mode == 1) {
            if (event.isSessionSchedulingEnabled()) {
                listEmptyViewMode = 2;

            } else {
                listEmptyViewMode = 3;

            }
        }
        return listEmptyViewMode;
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // The recycler view drops the adapter so it does not keep showing a cursor the loader is
        // releasing.
        setLoading(true);
        if (getRecyclerView() != null) {
            getRecyclerView().setAdapter(null);
        }
    }

    /**
     * The list adapter and the sectioned adapter are each created once and survive view
     * recreation. Only the schedule-add flag is refreshed each time. The sectioned adapter keeps
     * the event that was active when it was created.
     */
    private void initAdapter() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

        if (activeEvent != null) {
            if (adapter == null) {
                ScheduleRecyclerAdapter.Model model;
                switch (getMode()) {
                    case 1: {
                        model = new ScheduleRecyclerAdapter.MyScheduleAdapterModel();
                        break;
                    }
                    case 0: {
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                        break;
                    }
                    default: {
                        // Mode values other than 0 and 1 get the activity-tracks row model,
                        // whereas getListUri queries "my-schedule" for them.
                        CCLogger.warn(TAG, "initAdapter: ", "mode undefined for value. defaulting to sessions adapter. mode=" + getMode());
                        model = new ScheduleRecyclerAdapter.ScheduleAdapterModel();
                    }
                }
                adapter = new ScheduleRecyclerAdapter(null, TimeZone.getTimeZone(activeEvent.getTimeZone()), eventTimeFormat, model);

                ChangesTracker.OnToggleListener eventSelectedListener = new ScheduleOnToggleListener();

                adapter.setOnToggleListener(eventSelectedListener);
            }
            adapter.enableScheduleAdd(activeEvent.isSessionSchedulingEnabled());
            if (sectionedAdapter == null) {
                sectionedAdapter = new DateSectionedRecyclerViewAdapter(adapter, ActiveEventHelper.getActiveEvent(this));
            }
        }
    }

    /**
     * The loader is initialized here only when state is restored. initLoader reconnects to the
     * existing loader, and the bundle passed as args is not read by onCreateLoader. On first
     * creation the first load instead comes from SpinnerUpdateRunnable.
     */
    private void initSpinner(Bundle savedInstanceState) {
        // The spinner model may come from saved state; otherwise it is built from the list URI.
        if (spinnerModel == null) {
            spinnerModel = new ScheduleSpinnerModel(getListUri());
        }
        if (spinnerAdapter == null) {
            spinnerAdapter = new ScheduleSpinnerAdapter(getActivity(), spinnerModel);
        }
        daySpinner.setAdapter(spinnerAdapter);

        if (savedInstanceState != null) {
            try {
                Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());
                // The position of the spinner is based on the pre-configured DB time adapter list.
                int position = spinnerAdapter.getModel().positionForTime(currentDate, activeEvent);
                if (position != AdapterView.INVALID_POSITION) {
                    // The tag is set before the selection, so later tag comparisons see this day
                    // as already shown and do not start a second load.
                    getRecyclerView().setTag(currentDate);
                    daySpinner.setSelection(position);
                }
            } catch (ParseException e) {
                // The saved date could not be parsed; keep the current selection.
            }
            getLoaderManager().initLoader(200, savedInstanceState, this);
        }

    }

    private void initSections(Cursor data) {
        setLoading(false);
        // Sections are keyed on start_datetime, which is also the first sort key, so rows with the
        // same value are contiguous in the cursor.
        sectionedAdapter.initWithCursor(data, "start_datetime");
    }

    /**
     * Unlike onStart, this registers the view-schedule player action in every mode, not only mode
     * 0.
     */
    public void onPageSelected() {
        sendAnalytics();

        if (getActivity() instanceof GuideActivity) {
            GuideActivity guideActivity = (GuideActivity) getActivity();
            guideActivity.registerPlayerAction(PlayerAction.TriggerName.VIEW_SCHEDULE);
        }
    }

    /**
     * In mode 0 with a category other than "full_schedule", the category is appended to the
     * activity title. For example, the title "Schedule" with category "Tracks" becomes "Schedule
     * By Tracks".
     */
    private void sendAnalytics() {
        String filterValue = filterObject.getFilterCategory();
        String viewTitle = getActivity().getTitle().toString();
        if (!TextUtils.isEmpty(filterValue) && !filterValue.equals("full_schedule") && getMode() == 0) {
            viewTitle = viewTitle.concat(" By " + filterValue);
        }
        TrackedParameterMap parameterMap = new TrackedParameterMap();
        parameterMap.put(TrackedParameterType.VIEW_TITLE, viewTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST,
                "activities", getArguments(), parameterMap);
    }

    /**
     * Built once. It uses "HH:mm" (for example 14:05) when the device clock is 24-hour, and "h:mm
     * a" (2:05 PM) otherwise. It is set to the event's time zone, not the device's.
     */
    private void initDateFormat(Event event) {
        if (eventTimeFormat == null) {
            if (android.text.format.DateFormat.is24HourFormat(ApplicationDelegate.getContext())) {
                eventTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                eventTimeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
            }
            eventTimeFormat.setTimeZone(TimeZone.getTimeZone(event.getTimeZone()));
        }
    }

    // Callbacks for clicks on schedule list items
    public interface ScheduleListClickListener{
        void launchSessionDetail(String url, String oid);
        void showAddEventScreen(String scheduleItem);
    }

    /**
     * onChange returns true when the toggle goes ahead and false when it is refused: when there is
     * no access handler, or when adding requires a login redirect. Removal skips the login check.
     * Both adding and removing register the ADD_SESSION player action, which casts the activity to
     * GuideActivity. The schedule change itself is written on a background thread.
     */
    class ScheduleOnToggleListener implements ChangesTracker.OnToggleListener {
        private ScheduleOnToggleListener() {}

        @Override
        public boolean onChange(final boolean isInUsersSchedule, final String sessionOid) {
            boolean shouldEnd;
            AccessHandler accessHandler = (AccessHandler) getActivity().getSupportFragmentManager().findFragmentByTag("access_handler");
            if (accessHandler == null) {
                shouldEnd = false;
            } else if (isInUsersSchedule && accessHandler.redirectToLoginPage(true, "loginToSyncSchedule", "nx://mySchedule", getArguments())) {
                shouldEnd = false;
            } else {
                ((GuideActivity) getActivity()).registerPlayerAction(PlayerAction.TriggerName.ADD_SESSION);

                AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        CPEngine.getInstance().getScheduleManager().setInUsersSchedule(sessionOid, isInUsersSchedule);
                        return null;
                    }
                }, new Void[0]);
                shouldEnd = true;
            }
            return shouldEnd;
        }
    }

    /**
     * Selecting a day restarts the loader only while the fragment is resumed and the new
     * identifier differs from the day the list is tagged with. For example, if the list is tagged
     * D1, selecting D2 reloads, but selecting D1 again does nothing.
     */
    private class ScheduleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // User has selected another day to view schedule
            savedSectionParcelable = null;

            Event event = ActiveEventHelper.getActiveEvent(getActivity());
            currentDate = spinnerAdapter.getModel().identifierForPosition(position, event);
            final String lastDate;
            if (getRecyclerView() != null) {
                lastDate = (String) getRecyclerView().getTag();
            } else {
                lastDate = "";
            }
            if (currentDate != null && isResumed() && !currentDate.equals(lastDate)) {
                getLoaderManager().restartLoader(200, null, ScheduleFragment.this);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    }

    /**
     * Section titles come from the raw start_datetime value of the section's first row, parsed by
     * the list adapter. Days before the event start, or after the end day, are formatted with the
     * weekday, full month name and two-digit day in the event's time zone. Days within the event
     * use the list adapter's own format. A value that does not parse is used as the title
     * unchanged, and a base adapter that is not a ScheduleRecyclerAdapter gives a null title.
     */
    static class DateSectionedRecyclerViewAdapter extends SimpleSectionedRecyclerViewAdapter {
        private Event event;
        public DateSectionedRecyclerViewAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> baseAdapter, Event event) {
            super(baseAdapter, null);
            this.event = event;
        }

        @Override
        public String generateTitle(Cursor cursor, String sectionIdentifier) {
            String sectionTitle = null;
            if ( baseAdapter instanceof ScheduleRecyclerAdapter ){
                ScheduleRecyclerAdapter eventAdapter = (ScheduleRecyclerAdapter) baseAdapter;
                sectionTitle = cursor.getString(cursor.getColumnIndex(sectionIdentifier));
                Calendar calendar = eventAdapter.parseDate(sectionTitle);
                if (calendar != null) {
                    // If cursor loading comes from before start date or after end date, set title
                    if (event != null && (calendar.before(event.getStartCalendar()) || (calendar.after(event.getEndCalendar()) && !DateUtility.isSameDay(calendar, event.getEndCalendar())))) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
                        simpleDateFormat.setTimeZone(event.timeZone());
                        sectionTitle = simpleDateFormat.format(calendar.getTime());
                    } else {
                        sectionTitle = eventAdapter.formatDate(calendar);
                    }

                }
            }
            return sectionTitle;
        }
    }
}

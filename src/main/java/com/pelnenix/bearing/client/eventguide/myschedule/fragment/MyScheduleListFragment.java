/*
 * Shows one day's schedule as a list grouped by hour and keeps it current while the fragment is
 * alive. setupDataSource builds a chain of HourlyScheduleItemModel, ScheduleItemDataSourceAdapter
 * and a sectioned wrapper. It reuses a parcelled model when one is supplied, starts loading, and
 * scrolls to an hour derived from the "selectedDate" argument. Between onAttach and onDetach, a
 * local broadcast receiver and a content observer on the event's "my-schedule" list both route to
 * updateView. Between onStart and onStop, a self-rescheduling handler task refreshes the visible
 * rows at each 15-minute marker.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.ScheduleItemDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ScheduleSectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.CCContentObserver;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyScheduleListFragment extends ABaseListViewFragment implements CCContentObserver.ContentObserverWrapper
{
  private static final String TAG = MyScheduleListFragment.class.getSimpleName();
  /**
   * The formatter is shared by every instance and is mutated: getSelectedDate sets its time zone
   * before each parse, so it keeps whatever zone was set last.
   */
  private static final SimpleDateFormat selectedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

  /**
   * Both fields are replaced on each setupDataSource call, and _model is what onSaveInstanceState
   * parcels.
   */
  ScheduleItemDataSourceAdapter _adapter = null;
  HourlyScheduleItemModel _model = null;

  private BroadcastReceiver _receiver;
  private CCContentObserver contentObserver;
  private ContentObserver observer;
  /**
   * Built once in onStart and then reused; the task posts itself again, so one instance forms the
   * whole repeating chain.
   */
  private Runnable timeIndicatorTask;
  /**
   * Created without a Looper argument, so it binds to the thread that constructs the fragment, and
   * posted tasks run there.
   */
  private final Handler handler = new Handler();

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (DEBUG) CCLogger.log(String.format("%s.onCreateView - arguments : %s", TAG, getArguments()));
    return inflater.inflate(R.layout.view_card_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedState)
  {
    super.onViewCreated(view, savedState);

    setupDataSourceWithParameters();
  }

  private void registerScheduleUpdateReceiver ()
  {
    // The receiver is kept across attach cycles so that onDetach unregisters the same instance
    // that was registered.
    if (_receiver == null)
    {
      _receiver = new BroadcastReceiver ()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          updateView ();
        }
      };
    }

    LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver (_receiver,
        new IntentFilter("com.pelnenix.schedule.updated"));
  }

  protected void updateView ()
  {
    // The broadcast receiver and the content observer both end here; the model refreshes its data
    // and reports back to the adapter.
    _model.refreshData (_adapter);
  }

  private void unregisterReceiver ()
  {
    LocalBroadcastManager.getInstance (this.getActivity()).unregisterReceiver (_receiver);
  }

  /**
   * getChildAt indexes attached children, with index 0 at firstVisible, so the loop covers each
   * visible row: first 4, last 9 gives i = 0..5, six children. All headers receive the same
   * Calendar, so they show one instant.
   */
  private void updateVisibleViews() {
    final ListView listView = getListView();
    if (listView != null) {
      final int firstVisible = listView.getFirstVisiblePosition();
      final int lastVisible = listView.getLastVisiblePosition();
      final Calendar now = Calendar.getInstance();
      View child;
      for (int i = 0; i <= lastVisible - firstVisible; i++) {
        child = listView.getChildAt(i);
        if (child instanceof SummaryScheduleItemView) {
          ((SummaryScheduleItemView)child).update();

        } else if (child instanceof ScheduleItemHeaderLayout) {
          ((ScheduleItemHeaderLayout)child).update(now);
        }
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Refreshes right away so rows are current when the fragment returns to view, before the
    // timer's first run.
    updateVisibleViews();

    if (timeIndicatorTask == null) {
      timeIndicatorTask = new Runnable() {
        @Override
        public void run() {
          // The chain ends here once the view is gone, since nothing gets re-posted.
          if (getView() != null) {
            if (DEBUG) CCLogger.verbose(TAG, "run: ", "time indicator should update.");
            updateVisibleViews();

            handler.postDelayed(timeIndicatorTask, getTimeTillNextMarkerUpdate(Calendar.getInstance()));
          }
        }
      };
    }

    // This posts the task without delay, so it refreshes once more and then schedules itself for
    // the next marker. post returns false when the handler's looper is quitting.
    if (!handler.post(timeIndicatorTask)) {
      CCLogger.verbose(TAG, "onStart: ", "unable to add timer task.");
    }
  }

  @Override
  public void onAttach (Activity activity)
  {
    super.onAttach (activity);

    // Registered here and removed in onDetach, so schedule updates keep arriving while the
    // fragment is stopped but still attached.
    registerScheduleUpdateReceiver ();
    registerContentObserver();
  }

  @Override
  public void onDetach ()
  {
    super.onDetach ();

    unregisterReceiver ();
    unregisterContentObserver();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Drops any pending run; onStart posts the task again.
    handler.removeCallbacks(timeIndicatorTask);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.getArguments() != null)
      outState.putAll(this.getArguments() );
    // Stored under "model", the same key setupDataSource reads back from its bundle.
    outState.putParcelable ("model", _model);
  }

  // Delay until the next 15-minute marker on the schedule.
  private long getTimeTillNextMarkerUpdate(final Calendar currentTime) {
    // Seconds are ignored. At minute 37, 37 % 15 = 7, giving 15 - 7 = 8 minutes (480000 ms); from
    // 10:37:50 that lands at 10:45:50. At minute 45 the remainder is 0, giving a full 15 minutes.
    // DEBUG shortens the delay to 15 seconds.
    final int minuteOfHour = currentTime.get(Calendar.MINUTE);
    final int timeTillNext = minuteOfHour % 15;
    return DEBUG ?
        TimeUnit.SECONDS.toMillis(15L) :
        timeTillNext > 0 ?
            TimeUnit.MINUTES.toMillis(15 - timeTillNext) :
            TimeUnit.MINUTES.toMillis(15L);
  }

  @Override
  protected void setupDataSource(Bundle intentExtras)
  {
    // Nothing to set up once the view is gone.
    if (getView() != null)
    {
      _adapter = new ScheduleItemDataSourceAdapter(ActiveEventHelper.getActiveEvent (this));

      // If a model was passed in (e.g., in onSaveInstanceState) use it instead of instantiating a
      // new model.
      if (intentExtras != null)
      {
        // A missing key yields null, which the next check turns into a fresh model.
        _model = intentExtras.getParcelable("model");
      }

      if (_model == null)
        _model = new HourlyScheduleItemModel();

      Date selectedDate = getSelectedDate();

      // The query uses the raw argument string, but only when that string parses as a date in the
      // event zone.
      if (selectedDate != null)
      {
        _model.setQuery(getSelectedDateArgument());
      }

      // The model notifies the adapter, the adapter reads from the model, and it reports to this
      // fragment as its delegate.
      _model.addDelegate(_adapter);
      _adapter.setModel (_model);
      _adapter.setDelegate (this);
      // Wraps the item adapter with hour separator rows; getSelectedHour relies on this
      // header-plus-content layout per hour.
      ScheduleSectionedListDataSourceAdapter sectionedAdapter =
          new ScheduleSectionedListDataSourceAdapter(this.getActivity(), _adapter, _model,
              R.layout.list_item_my_schedule_separator,
              R.id.my_schedule_separator_hour, ActiveEventHelper.getActiveEvent(this));

      setListAdapter(sectionedAdapter);

      // Load only if the model isn't loaded or already loading
      if (!_model.isLoaded() && Model.ModelState.loading != _model.getState())
      {
        _model.loadWithMore(false);
      }

      // A null date falls back to hour 7, which is position 14.
      int selectedPostion = getSelectedHour (selectedDate);

      getListView().setSelection(selectedPostion);
    }
  }

  /**
   * Parses the "selectedDate" argument to a {@link Date} and returns it.
   * @return the selected date, or null if it cannot be parsed from the arguments, or if
   * the event time zone is not set.
   */
  private Date getSelectedDate()
  {
    Date selectedDate = null;
    String selected = getSelectedDateArgument();

    if (selected != null) {
      TimeZone eventTimeZone = Event.getSelectedEventTimeZone();

      if (eventTimeZone != null) {
        try {
          // The zone must be set first, so that "yyyy-MM-dd" resolves to midnight in the event's
          // zone rather than the device's zone.
          selectedDateFormat.setTimeZone(eventTimeZone);
          selectedDate = selectedDateFormat.parse(selected);
        } catch (ParseException e) {
          if (DEBUG) CCLogger.error(TAG, "getSelectedDate", "exception parsing " + selected + ": " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
          if (DEBUG) CCLogger.error(TAG, "getSelectedDate", "npe parsing " + selected + ": " + e.getLocalizedMessage());
          ErrorTracker.logSilentException(MyScheduleListFragment.class, "getSelectedDate: " + selected, e);
        }
      }
    }

    return selectedDate;
  }

  /**
   * Returns null both when there are no arguments and when the "selectedDate" key is absent.
   */
  private String getSelectedDateArgument() {
    String selected= null;

    Bundle arguments = this.getArguments();
    if (arguments == null) {
      if (DEBUG) CCLogger.log(String.format("%s.getSelectedDateArgument : no date filter was passed in arguments", TAG));
    } else {
      selected = arguments.getString("selectedDate");

      if (DEBUG) CCLogger.log(TAG, String.format("getSelectedDateArgument : arguments : %s", arguments));
    }

    return selected;
  }

  @Override
  protected void setupFastScroll()
  {
    getListView().setFastScrollEnabled(false);
  }

  /**
   * Returns the index in the list corresponding to the selected hour in the schedule. This
   * assumes that the list is a sectioned list adapter, so that there are two item positions per
   * hour - one for the header and one for the content of each hour (regardless of if there
   * are actually 30 minute appointments).
   */
  protected int getSelectedHour(Date selectedDate)
  {
    // Not today gives 7 × 2 = 14. Today at 15:xx in the event zone gives hour 14, position 28.
    // Today at 00:xx gives hour -1, position -2.
    final int DEFAULT = 7;
    int selectedItem = DEFAULT * 2;
    int hourOfDay = DEFAULT;

    TimeZone eventTimeZone = Event.getSelectedEventTimeZone();

    // Without a zone the date can't be placed on a calendar day, so the default position is used.
    if (eventTimeZone == null || selectedDate == null) {
      return selectedItem;
    }

    Calendar calendarOnDate = Calendar.getInstance(eventTimeZone);
    calendarOnDate.setTime(selectedDate);

    // If the selected date is today, start at the hour before now
    if (DateUtility.isToday(calendarOnDate))
      hourOfDay = Calendar.getInstance(eventTimeZone).get(Calendar.HOUR_OF_DAY) - 1;

    // two list positions per hour
    selectedItem = (hourOfDay) * 2;

    if (DEBUG) {
      CCLogger.log(TAG,
          "getSelectedHour",
          String.format("selectedDate = %s, selected item : %s, hour of day : %s", selectedDate, selectedItem, hourOfDay));
    }

    return selectedItem;
  }

  @Override
  public void onResume() {
    super.onResume();

    if (DEBUG) CCLogger.log(String.format("%s.onResume", TAG));

  }

  //----------------------------------------------------------------------------------------------
  // ListView Event Handlers
  //----------------------------------------------------------------------------------------------

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
  }

  /**
   * A new ContentObserver is made on each registration while the CCContentObserver is reused.
   * registerSelf takes this fragment as its wrapper, which exposes the observer through
   * getContentObserver.
   */
  private void registerContentObserver() {
    final Event event = ActiveEventHelper.getActiveEvent(getActivity());
    if (event == null) {
      CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer for null event.");
    } else {
      // The Handler binds to the registering thread, so onChange and updateView run there.
      observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          updateView();
        }
      };
      if (contentObserver == null) {
        contentObserver = new CCContentObserver(this);
      }
      final Uri myScheduleListUri = EventContentProvider.buildListUri(event, "my-schedule").build();
      contentObserver.registerSelf(myScheduleListUri, false);
    }
  }

  /**
   * Clearing observer means getContentObserver returns null after detach.
   */
  private void unregisterContentObserver() {
    if (contentObserver != null) {
      contentObserver.unregisterSelf();
      contentObserver = null;
    }
    observer = null;
  }

  @Override
  public ContentObserver getContentObserver() {
    return observer;
  }

  @Override
  public Context getContext() {
    // Returns null when the fragment is not attached to an activity.
    return getActivity();
  }
}

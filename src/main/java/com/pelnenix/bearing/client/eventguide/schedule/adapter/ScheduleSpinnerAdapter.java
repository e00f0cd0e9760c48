package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelnenix.appzKdGybuBUF.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adapter to provide items for the {@link android.widget.Spinner} in the Schedule tab.
 *
 */
public class ScheduleSpinnerAdapter implements SpinnerAdapter {
	/**
	 * Observers are registered by the Spinner; notifyDataSetChanged tells them to re-read the
	 * items after the model reloads.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();

	private Event activeEvent;
	private ScheduleSpinnerModel model;
	// formats dates to display in the spinner-- NOT the same as the Event's date formatter!!!
	private SimpleDateFormat displayAsEventFormatter; 
	
	/**
	 * With no active event, the formatter stays null and the model gets no start or end dates, so
	 * a later load only logs a warning and leaves the list unchanged.
	 */
	public ScheduleSpinnerAdapter(Context ctx, ScheduleSpinnerModel model) {
		super();
		this.model = model;
		activeEvent = ActiveEventHelper.getActiveEvent(ctx);
		if(activeEvent != null) {
			initDatePattern();
			model.initEvent(activeEvent);
		}
	}
	
	public ScheduleSpinnerModel getModel() {
		return model;
	}

	/**
	 * {@link android.widget.Spinner} calls this to access the view for each item
	 * in the list. (or simply try to re-use/refresh a view)
	 */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given; inflates only when the Spinner has none to
		// offer.
		View v = convertView;
		if(v == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.schedule_spinner, parent, false);
		}
		// Text is set only when the layout root is a TextView; any other root is returned
		// unchanged.
		if(v instanceof TextView) {
			((TextView) v).setText(displayableEventDate(index));
		}
		return v;
	}

	/**
	 * {@link android.widget.Spinner} calls this to access the view for each item
	 * in the list. (or simply try to re-use/refresh a view)
	 */
	@Override
	public View getDropDownView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.schedule_spinner_dropdown, parent, false);
		}
		if(v instanceof TextView) {
			((TextView) v).setText(displayableEventDate(pos));
		}
		return v;	
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);				
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}

	@Override
	public int getCount() {
		return model.getCount();
	}

	@Override
	public Object getItem(int pos) {
		return model.getItem(pos);
	}

	/**
	 * Ids are just positions, which is why hasStableIds reports false: ids shift when buckets are
	 * added or removed.
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Formats as weekday plus day of month, e.g. "Tuesday 14". It uses the event's zone, so the
	 * label shows the event-local day whatever the device zone. It must run only after activeEvent
	 * is set.
	 */
	protected void initDatePattern() {
		// Spinner date display differs from Event date display
		displayAsEventFormatter = new SimpleDateFormat("EEEE d", Locale.getDefault());
		displayAsEventFormatter.setTimeZone(TimeZone.getTimeZone(activeEvent.getTimeZone()));
	}

	/**
	 * Wraps notifyDataSetChanged so the model can post it to the main thread. The model posts it
	 * only when the loaded list actually changed.
	 */
	public void refresh(Context ctx, Runnable doAfter) {
		model.refresh(ctx
				, new Runnable() { @Override public void run() { notifyDataSetChanged(); } }
				, doAfter);
	}

	public String getFormattedTime(int pos) {
		return model.getFormattedTimeForPosition(pos, activeEvent);
	}
	
	/**
	 * Returns an identifier in the form positionForTime accepts: "before", "after", or a date
	 * string from the event's date formatter. If now is past the end of the last event day
	 * (23:59:59 event-local), it picks the after bucket if there is one, else the end date. If now
	 * is before the start, it picks the before bucket, else the start date.
	 */
	public String initDaySpinnerDefaultPosition(Event event, Calendar nowCal){
		// get event's end date
		Date endDate = event.getEndDate();
		// get event's start date
		Date startDate = event.getStartDate();
		// get current date
		long nowMs = nowCal.getTimeInMillis();
		
        // Get start date in event time zone
        Calendar eventStartDateInCalendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
        // Both calendars use the event zone, so the day boundaries set below are event-local.
        eventStartDateInCalendar.setTime(startDate);
        
        // Get end date in event time zone. 
        Calendar eventEndDateInCalendar = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
        eventEndDateInCalendar.setTime(endDate);
        
        // In order to include any session happening during the last day, set event end time to
        // 23:59:59
        eventEndDateInCalendar.set(Calendar.HOUR_OF_DAY, 23);
        eventEndDateInCalendar.set(Calendar.MINUTE, 59);
        eventEndDateInCalendar.set(Calendar.SECOND, 59);
		
		// check current date against event end
		if (nowMs > eventEndDateInCalendar.getTimeInMillis()) {
			// have a bucket for it?
			if (model.isAfterBucket(model.getCount()-1)) {
				// use the bucket
				return "after";
			} else {
				// just set it to the latest day in the event
				nowMs = event.getEndDate().getTime();
			}
		} else if (nowMs < eventStartDateInCalendar.getTimeInMillis()) {
			// have a bucket for it?
			if (model.isBeforeBucket(0)) {
				// use the bucket
				return "before";
			} else {
				// just set it to the first day in the event
				nowMs = event.getStartDate().getTime();
			}			
		}
		// now is in range
		return event.getDateFormatter().format(new Date(nowMs));
	}
	
	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}
	
	/**
	 * Bucket positions show the localized before or after the event text instead of a date. Only
	 * day positions go through the spinner formatter.
	 */
	String displayableEventDate(int pos) {
		Calendar cal = (Calendar)getItem(pos);
		return model.isBeforeBucket(pos)
				? ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.before_the_event)
				: model.isAfterBucket(pos)
					? ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.after_the_event)
					: displayAsEventFormatter.format(cal.getTime());
	}
}

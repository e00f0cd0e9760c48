/*
 * Keeps a list of Calendar entries, one per day of the active event, optionally with a leading
 * "before" entry and a trailing "after" entry, and maps positions to SQL selections, identifiers
 * and formatted dates. initEvent supplies the time zone and day bounds. refresh counts sessions
 * dated outside the event through the content resolver on a background thread, turns that result
 * into a bucket mode, then rebuilds the list on the main looper and posts the callbacks. The
 * Parcelable code writes and reads data, time zone, start and end millis, uri and mode in one
 * fixed order.
 */
package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Model for spinner items in Schedule Tab.
 * Includes startDate and endDate, and optionally contains 'before' and 'after'
 * buckets if needed.  Maintains an ArrayList of Calendar objects and can load itself
 * when asked.
 *      
 */
public class ScheduleSpinnerModel implements Parcelable {
	private static final String TAG = ScheduleSpinnerModel.class.getSimpleName();
	
	/**
	 * Unparcelling goes through the Parcel constructor, which reads fields in the order
	 * writeToParcel wrote them.
	 */
	public static final Creator<ScheduleSpinnerModel> CREATOR =new Creator<ScheduleSpinnerModel>(){

		@Override
		public ScheduleSpinnerModel createFromParcel(Parcel source) {
			return new ScheduleSpinnerModel(source);
		}
		@Override
		public ScheduleSpinnerModel[] newArray(int size) {
			return new ScheduleSpinnerModel[size];
		}
	};
	/**
	 * Indicates which buckets to use when loading.
	 * eg
	 * {@link #NO_BUCKETS} ->  [start,finish]
	 * {@link #BEFORE_BUCKET} -> [before,start,finish]
	 * {@link #AFTER_BUCKET} -> [start,finish,after]
	 * {@link #BEFORE_BUCKET_AFTER_BUCKET} -> [before,start,finish,after]
	 */
	public static final int NO_BUCKETS = 0, BEFORE_BUCKET = 1, AFTER_BUCKET = 2,
			BEFORE_BUCKET_AFTER_BUCKET = 3;
	
	// load parameters
	TimeZone timeZone; 
	/**
	 * Day bounds that load walks between; set by initEvent or restored from a parcel.
	 */
	Calendar startCal, endCal;
	private Uri uri;
	
	// result structure
	List<Calendar> data = new ArrayList<Calendar>();
	/**
	 * Decides which bucket entries load adds; changed through setMode, which refresh calls.
	 */
	private int mode = NO_BUCKETS;
	
	public ScheduleSpinnerModel(Uri eventUri) {
		this.uri = eventUri;
	}

	/**
	 * The time zone is read before the two calendars because both are created in it.
	 */
	public ScheduleSpinnerModel(Parcel part) {
		super();
		part.readList(data, getClass().getClassLoader());
		timeZone = TimeZone.getTimeZone(part.readString());
		startCal = Calendar.getInstance(timeZone);
		startCal.setTimeInMillis(part.readLong());
		endCal = Calendar.getInstance(timeZone);
		endCal.setTimeInMillis(part.readLong());
		uri = Uri.parse(part.readString());
		mode = part.readInt();
	}
	public int getCount() {
		return data.size();
	}
	/**
	 * Negative or too-large positions give null instead of throwing.
	 */
	public Calendar getItem(int pos) {
		return (pos >= 0 && getCount() > pos)
				? data.get(pos) : null;
	}
	@Override 
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(data);
		dest.writeString(timeZone.getID());
		dest.writeLong(startCal.getTimeInMillis());
		dest.writeLong(endCal.getTimeInMillis());
		dest.writeString(uri.toString());
		dest.writeInt(mode);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Returns true only when the rebuilt list differs from the current one; without initEvent it
	 * logs a warning and leaves the data as is.
	 */
	public boolean loadWithMore() {
		boolean ret = false;
		if(startCal != null && endCal != null) {
			ret = load(startCal, endCal);
		}else{
			CCLogger.warn(TAG, "loadWithMore: ", "no start/end date specified");
		}
		return ret;
	}
	/**
	 * A before bucket is a copy of the start calendar, so it shares its time with the first day
	 * entry; buckets are told apart only by position. Example: start Mon 09:00, end Wed 17:00, no
	 * buckets: the loop adds Mon and Tue, stops when cal reaches Wed's day, then Wed is added,
	 * giving [Mon, Tue, Wed]. If start and end fall on the same day, only that one day entry is
	 * added. The after bucket is a copy of the last day. The list is replaced only when
	 * List.equals finds a difference.
	 */
	private boolean load(Calendar startCal, Calendar endCal) {
		boolean changed = false;
		List<Calendar> newData = new ArrayList<Calendar>();
		Calendar cal = (Calendar)startCal.clone();
		if(BEFORE_BUCKET == mode || BEFORE_BUCKET_AFTER_BUCKET == mode) {
			newData.add(cal);
			cal = (Calendar)cal.clone();
		}
		if(DateUtility.isSameDay(startCal, endCal)){
			// same day "range" -- no op
		}else{
			do {		
				newData.add(cal);
				cal = (Calendar)cal.clone();
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			while(cal.before(endCal) && !DateUtility.isSameDay(cal, endCal));
		}
		newData.add(cal);
		if(AFTER_BUCKET == mode || BEFORE_BUCKET_AFTER_BUCKET == mode) {
			Calendar afterCal = (Calendar)cal.clone();
			newData.add(afterCal);
		}
		if(!data.equals(newData)) {
			data = newData;
			changed = true;
		}
		return changed;
	}

	/**
	 * Only position 0 can be the before bucket, and only in a mode that includes it.
	 */
	public boolean isBeforeBucket(int pos) {
		return pos == 0 && (BEFORE_BUCKET == mode || BEFORE_BUCKET_AFTER_BUCKET == mode);
	}
	/**
	 * Only the last position can be the after bucket; with empty data getCount()-1 is -1, so no
	 * position matches.
	 */
	public boolean isAfterBucket(int pos) {
		return pos == getCount()-1 && (AFTER_BUCKET == mode || BEFORE_BUCKET_AFTER_BUCKET == mode);
	}
	/**
	 * Each selection takes one date argument; the bucket selections are the same ones
	 * hasSessionsOutsideEvent uses to decide that the buckets exist.
	 */
	public String selectionForPosition(int pos) {
		if(pos >= data.size()) {
			throw new IllegalArgumentException("position outside range! pos="+pos);
		}
		return isBeforeBucket(pos)
				? "date(start_datetime) < date(?)"
				: isAfterBucket(pos)
				? "date(start_datetime) > date(?)"
				: "strftime('%Y-%m-%d', start_datetime) = ?";
	}
	
	/**
	 * Checks whether there are sessions dated before the start or after the end of the active event.
	 * @param ctx context
	 * @return {@link #before_data}, {@link #after_data}, {@link #before_after_data} or 0 if none
	 */
	protected int hasSessionsOutsideEvent(Context ctx) {
		// The codes add up: before_data is 1, after_data is 2, and both give 3. The result stays 0
		// when there is no active event or either query returns null.
		int ret = 0;
		Event e = ActiveEventHelper.getActiveEvent(ctx);
		Cursor before = null, after = null;
		if(e != null) {
			SimpleDateFormat df = e.getDateFormatter();
			String afterDate = df.format(e.getEndDate());
			String beforeDate = df.format(e.getStartDate());
			try{
				before = ctx.getContentResolver().query(
					uri
					, null
					, "date(start_datetime) < date(?)"
					, new String[] { beforeDate }
					, null);
				after = ctx.getContentResolver().query(
					uri
					, null
					, "date(start_datetime) > date(?)"
					, new String[] { afterDate }
					, null);
				if(before != null && after != null) {
					if(before.getCount() == 0 && after.getCount() == 0) {
						// no useful info!
					}else if(before.getCount() > 0 && after.getCount() > 0) {
						ret = before_after_data;
					}else if(before.getCount() > 0) {
						ret = before_data;
					}else {
						ret = after_data;
					}
				}
			}finally{			
				// Both cursors are closed even when the second query throws.
				if(before != null) {
					before.close();
				}
				if(after != null) {
					after.close();
				}
			}
		}
		return ret;
	}
	public static final int before_data = 1, after_data = 2, before_after_data = 3;
	/**
	 * Returns -1 for null arguments, for a bucket the current mode lacks, or for a date matching
	 * no day entry. A date string is parsed with the event's formatter and compared by day against
	 * non-bucket entries only. Example: "after" with AFTER_BUCKET and 5 entries gives 4.
	 */
	public int positionForTime(String timeStr, Event e) throws ParseException {
		int ret = -1;
		if(timeStr != null && e != null) {
			int ix;
			Calendar cal = Calendar.getInstance(timeZone);
			if("before".equals(timeStr)) {
				if(isBeforeBucket(0)) {
					ret = 0;
				}
			}else if("after".equals(timeStr)){
				if(BEFORE_BUCKET_AFTER_BUCKET == mode || AFTER_BUCKET == mode) {
					ret = data.size()-1;
				}
			}else{
				SimpleDateFormat formatter = e.getDateFormatter();
				cal.setTime(formatter.parse(timeStr));
				ix = 0;
				while(ix < data.size()) {
					if(!isAfterBucket(ix) && !isBeforeBucket(ix)) {
						if(DateUtility.isSameDay(data.get(ix), cal)) {
							ret = ix;
							break;
						}
					}
					ix ++;
				}
			}
			// else position not found
		}
		return ret;
	}
	public String getFormattedTimeForPosition(int pos, Event e) {
		Calendar cal = getItem(pos);
		return cal != null ? e.getDateFormatter().format(cal.getTime()) : null;
	}
	
	/**
	 * Produces the strings that positionForTime turns back into positions: "before", "after", or
	 * the day formatted by the event's formatter.
	 */
	public String identifierForPosition(int position, Event e) {
		String ret;
		Calendar cal = getItem(position);
		if(isBeforeBucket(position)) {
			ret = "before";
		}else if(isAfterBucket(position)) {
			ret = "after";
		}else{
			ret = cal != null ? e.getDateFormatter().format(cal.getTime()) : null;
		}
		return ret;
	}
	final void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * Must run before loadWithMore, which has no bounds without it.
	 */
	public void initEvent(Event e) {
		startCal = e.getStartCalendar();
		endCal = e.getEndCalendar();
		timeZone = e.timeZone();
	}

	/**
	 * Runs the queries on a background thread, then the reload on the main thread. Both runnables
	 * are posted to the main looper's queue in order, so observers are notified before doAfterLoad
	 * runs. doAfterLoad runs even when nothing changed.
	 */
	public void refresh(final Context ctx, final Runnable notifyDatasetChanged, final Runnable doAfterLoad) {
		new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				// Turns the result code into a load mode; the numbers match, but each case is
				// mapped explicitly.
				int i = hasSessionsOutsideEvent(ctx);
				final int m;
				if(after_data == i) {
					m = ScheduleSpinnerModel.AFTER_BUCKET;
				}else if(before_data == i) {
					m = ScheduleSpinnerModel.BEFORE_BUCKET;
				}else if(before_after_data == i) {
					m = ScheduleSpinnerModel.BEFORE_BUCKET_AFTER_BUCKET;
				}else{
					m = ScheduleSpinnerModel.NO_BUCKETS;
				}
				// Mode and data change only inside this runnable, on the main looper, not on the
				// background thread.
				new Handler(ctx.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						setMode(m);
						boolean changed = loadWithMore();
						if(changed) {
							// Skipped when load left the list unchanged, so observers hear only
							// real changes.
							new Handler(ctx.getMainLooper()).post(notifyDatasetChanged);
						}
						if(doAfterLoad != null) {
							new Handler(ctx.getMainLooper()).post(doAfterLoad);
						}
					}
				});
				return null;
			}
		}.execute();
	}
}

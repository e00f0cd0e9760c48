package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The smart content of the activity feed: the selected event's sessions running now (header
 * "now") and the next ones ("upcoming"), at most MAX_ITEMS, read off the main thread. Each item is
 * {"oid", "name", "header", "startAndEndTime", "location_name"}. The slider shows the load as over
 * only after its own delay: setLoading and setLoaded tell the delayed-load delegate.
 */
public class SmartContentSliderModel extends Model<List<JSONObject>>
{
    private static final String TAG = SmartContentSliderModel.class.getSimpleName();
    private static final int MAX_ITEMS = 10;
    private static final String QUERY = "SELECT a.oid, a.name, a.start_datetime, a.end_datetime, l.name AS location_name"
            + " FROM activities a LEFT JOIN locations l ON l.oid = a.location_oid"
            + " WHERE a.end_datetime > ? ORDER BY a.start_datetime, a.name LIMIT " + MAX_ITEMS;

    private List<JSONObject> data = new ArrayList<>();
    private ISmartContentSliderModelDelegate delayedLoadDelegate;
    private AsyncTask<Void, Void, List<JSONObject>> task;

    @Override
    public List<JSONObject> getData()
    {
        return data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    /**
     * @return the item at position, or null outside the items
     */
    @Override
    public Object getItem(int position)
    {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * @return whether the item at index has this oid
     */
    public boolean containsAt(String oid, int index)
    {
        Object item = getItem(index);
        return oid != null && item instanceof JSONObject && oid.equals(((JSONObject) item).optString("oid"));
    }

    @Override
    public void loadWithMore(boolean more)
    {
        if (task != null)
        {
            task.cancel(false);
        }
        didStartLoad();
        task = new AsyncTask<Void, Void, List<JSONObject>>()
        {
            @Override
            protected List<JSONObject> doInBackground(Void... params)
            {
                return query();
            }

            @Override
            protected void onPostExecute(List<JSONObject> items)
            {
                task = null;
                data = items;
                didFinishLoad();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void cancel()
    {
        if (task != null)
        {
            task.cancel(false);
            task = null;
        }
        super.cancel();
    }

    private static List<JSONObject> query()
    {
        List<JSONObject> items = new ArrayList<>();
        Event event = Event.getSelectedEvent();
        if (event == null)
        {
            return items;
        }
        String now = SyncDateHelper.formatForDB(new Date(), event.timeZone());
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper()
                .resultsForQuery(DBContext.DBContextType.EVENT, QUERY, new String[]{now});
        for (ContentValues row : rows)
        {
            try
            {
                String start = row.getAsString("start_datetime");
                JSONObject item = new JSONObject();
                item.put("oid", row.getAsString("oid"));
                item.put("name", row.getAsString("name"));
                item.put("header", start != null && start.compareTo(now) <= 0 ? "now" : "upcoming");
                item.put("startAndEndTime", DateUtility.formatDisplayableStartAndEndDate(start, row.getAsString("end_datetime")));
                item.put("location_name", row.getAsString("location_name") == null ? "" : row.getAsString("location_name"));
                items.add(item);
            }
            catch (JSONException e)
            {
                CCLogger.warn(TAG, "query", "skipped " + row + ": " + e.getMessage());
            }
        }
        return items;
    }

    /**
     * The load is shown as running: state loading, and the delayed-load delegate is told.
     */
    public void setLoading()
    {
        setState(ModelState.loading);
        if (delayedLoadDelegate != null)
        {
            delayedLoadDelegate.onStartLoad();
        }
    }

    /**
     * The load is shown as over: state loaded, and the delayed-load delegate is told.
     */
    public void setLoaded()
    {
        setState(ModelState.loaded);
        if (delayedLoadDelegate != null)
        {
            delayedLoadDelegate.onDelayedLoad();
        }
    }

    public void setDelayedLoadDelegate(ISmartContentSliderModelDelegate delegate)
    {
        delayedLoadDelegate = delegate;
    }

    public void clearDelayedLoadDelegate()
    {
        delayedLoadDelegate = null;
    }
}

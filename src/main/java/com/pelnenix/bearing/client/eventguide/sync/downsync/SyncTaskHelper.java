package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared steps of the sync tasks: the done message, fetching a hub URL and storing the rows it
 * returns in the selected event's database.
 */
public final class SyncTaskHelper
{
    private static final String TAG = SyncTaskHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /** Message.what of the done message; its data holds the task's class name under "task". */
    public static final int MSG_SYNC_TASK_DONE = 1;

    private SyncTaskHelper()
    {
    }

    public static void sendDoneMessage(ISyncTask task, Messenger messenger)
    {
        if (messenger != null)
        {
            Message message = Message.obtain(null, MSG_SYNC_TASK_DONE);
            Bundle data = new Bundle();
            data.putString("task", task.getClass().getSimpleName());
            message.setData(data);
            try
            {
                messenger.send(message);
            }
            catch (RemoteException e)
            {
                CCLogger.warn(TAG, "sendDoneMessage", "receiver is gone", e);
            }
        }
    }

    /**
     * GETs the URL and returns the parsed body (JSONObject or JSONArray), or null on failure
     * (logged).
     */
    public static Object getJson(String url)
    {
        if (DEBUG) CCLogger.log(TAG, "getJson", url);
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
        if (result == null || !result.isSuccess() || result.getResult() == null)
        {
            CCLogger.warn(TAG, "getJson", "request failed: " + url + " " + (result != null ? result.getError() : null));
            return null;
        }
        Object json = result.getResult().getJSONObject();
        return (json != null) ? json : result.getResult().getJSONArray();
    }

    /**
     * GETs the URL and replaces the event's tables with the answer's "tables" object, unless the
     * task was interrupted meanwhile.
     *
     * @return true when the answer was a JSON object (its tables are stored)
     * @throws InterruptedException when the interrupt flag was set during the request
     */
    public static boolean downloadTables(String eventOid, String url, AtomicBoolean interrupt) throws InterruptedException
    {
        Object json = getJson(url);
        if (interrupt.get())
        {
            throw new InterruptedException();
        }
        if (!(json instanceof JSONObject))
        {
            return false;
        }
        replaceTables(eventOid, ((JSONObject) json).optJSONObject("tables"));
        return true;
    }

    /**
     * Upserts the rows into the table of the event's database: the row with the same oid is
     * updated, or a new one inserted. Values are converted as for an event package; keys that are
     * not columns of the table are ignored.
     */
    public static int saveRows(String eventOid, String table, JSONArray rows)
    {
        return (rows == null) ? 0 : saveRows(new DBContext.EventDb(eventOid), table, rows);
    }

    public static int deleteRows(String eventOid, String table, JSONArray oids)
    {
        int deleted = 0;
        if (oids != null)
        {
            DBContext db = new DBContext.EventDb(eventOid);
            DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
            for (int i = 0; i < oids.length(); i++)
            {
                deleted += helper.delete(db, table, "oid = ?", new String[]{oids.optString(i)});
            }
        }
        return deleted;
    }

    /**
     * Replaces the whole content of each table of a tables object ({"table": [rows], ...}) with
     * the given rows.
     */
    public static void replaceTables(String eventOid, final JSONObject tables)
    {
        if (tables == null)
        {
            return;
        }
        final DBContext db = new DBContext.EventDb(eventOid);
        final DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        helper.runInTransaction(db, new Runnable()
        {
            @Override
            public void run()
            {
                Iterator<String> names = tables.keys();
                while (names.hasNext())
                {
                    String table = names.next();
                    helper.delete(db, table, null, null);
                    saveRows(db, table, tables.optJSONArray(table));
                }
            }
        });
    }

    private static int saveRows(DBContext db, String table, JSONArray rows)
    {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        Set<String> columns = new HashSet<>();
        for (ContentValues column : helper.resultsForQuery(db, "PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")", null))
        {
            columns.add(column.getAsString("name"));
        }
        if (columns.isEmpty() || rows == null)
        {
            CCLogger.warn(TAG, "saveRows", "skipped table " + table);
            return 0;
        }
        int saved = 0;
        for (int i = 0; i < rows.length(); i++)
        {
            JSONObject row = rows.optJSONObject(i);
            if (row == null)
            {
                continue;
            }
            ContentValues values = DatabaseManager.contentValuesForRow(row, columns);
            String oid = row.optString("oid", null);
            if ((oid != null && helper.update(db, table, values, "oid = ?", new String[]{oid}) > 0)
                    || helper.insert(db, table, values) != -1)
            {
                saved++;
            }
        }
        if (DEBUG) CCLogger.log(TAG, "saveRows", saved + " rows saved in " + table);
        return saved;
    }
}

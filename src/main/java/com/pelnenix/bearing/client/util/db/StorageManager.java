/*
 * Process-wide owner of the app's SQLite open helpers: one lazily created app-database helper and
 * a map of event-database helpers keyed by event oid, plus the static active event oid that other
 * code checks before querying. Requests arrive as a DBContext (AppDb or EventDb) or a
 * DBContextType and are resolved to a helper, which is created on first use and cached under one
 * of two static mutex objects. The close and reload methods close a helper and drop it from the
 * cache, so the next request opens a fresh one. It also derives database file names from oids,
 * prepares the asset directory, and logs database access from the UI thread.
 */
package com.pelnenix.bearing.client.util.db;

import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Consider this class as <i>private</i>
 * @deprecated Please use {@link DatabaseQueryHelper} only.
 */
@Deprecated
public class StorageManager
{
    /** The class name */
    public static final String TAG = StorageManager.class.getSimpleName();

    // Event state
    protected static String activeEventOid;

    /**
     * EVENT_DB_MUTEX guards eventDatabases and APP_DB_MUTEX guards appDatabaseHelper.
     * getWritableDatabaseForDBContext takes EVENT and then, for an AppDb context, APP inside it,
     * so nested locking follows that order.
     */
    private static final Object EVENT_DB_MUTEX = new Object();
    private static final Object APP_DB_MUTEX = new Object();

    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * Created on first request by getAppDatabaseOpenHelper and set back to null by the close and
     * reload methods.
     */
    private DatabaseHelper appDatabaseHelper;

    private volatile static StorageManager instance;


    /**
     * Any type other than APP, null included, gets the event mutex.
     */
    public static Object getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType)
    {
        Object toReturn;
        if (dbContextType == com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP)
        {
            toReturn = APP_DB_MUTEX;
        }
        else
        {
            toReturn = EVENT_DB_MUTEX;
        }


        return toReturn;
    }

    private StorageManager()
    {
    }

    /**
     * Lazy and synchronized on the class, so only one instance is ever created.
     */
    public static synchronized StorageManager getInstance()
    {
        if ( instance == null )
        {
            instance = new StorageManager();
        }

        return instance;
    }

	public static String getEventDBName()
	{
		return getEventDBName(null);
	}

    /**
     * A null oid falls back to the active event oid; "abc" gives "abc.sqlite3", and null is
     * returned when both oids are null.
     */
    public static String getEventDBName(String eventOid)
    {
		if (eventOid == null) {
			eventOid = activeEventOid;
		}
		return eventOid == null ? null : eventOid + ".sqlite3";
	}

    /**
     * Unlike getEventDBName there is no fallback to the active oid: "abc" gives "database-abc.db"
     * and null gives null.
     */
    public static String getEventDBSourceName(String eventOid)
    {
        return eventOid == null ? null : "database-" + eventOid + ".db";
    }

    /**
     * Only records the oid; no database is opened or closed. EventContentProvider serves queries
     * only for this oid.
     */
    public static void setEventDatabaseOid(String eventDatabaseOid)
    {
        activeEventOid = eventDatabaseOid;
    }

    public static String getEventDatabaseOid()
    {
        return activeEventOid;
    }

    /**
     * Created on first call and then reused for the instance's lifetime.
     */
    public DatabaseQueryHelper getDatabaseQueryHelper()
    {
        if (queryHelper == null)
        {
            queryHelper = new DatabaseQueryHelper();
        }
        return queryHelper;
    }

    private DatabaseQueryHelper queryHelper;

    /**
     * Returns an active writable database for the requested Context.
     *
     * @param dbContext the context for attempting to get the database
     * @return an active writable database for the Context
     */
    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(DBContext dbContext)
    {
        // The check only logs, so UI-thread access still proceeds.
        uiThreadCheck();
        synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT))
        {
            DatabaseHelper dbHelper = getDatabaseOpenHelper(dbContext);
            return (dbHelper != null) ? dbHelper.getWritableDatabase() : null;
        }
    }

    /**
     * Not locked itself; the helper getters take their own mutex. EVENT resolves through the
     * active oid, and every other type, null included, gets the app helper.
     */
    protected SQLiteDatabaseHolder getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType)
    {
        if (com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT.equals(dbContextType)) {
            DatabaseHelper dbHelper = getDatabaseOpenHelper(dbContextType);
            return (dbHelper != null) ? dbHelper.getWritableDatabase() : null;
        }
        return getAppDatabaseOpenHelper().getWritableDatabase();
    }

    /**
     * Returns a writable {@link SQLiteDatabaseHolder} for the active event database.
     *
     * @return an opened {@link SQLiteDatabaseHolder} or null if no event database is available.
     */
    public SQLiteDatabaseHolder getWritableDatabase()
    {
        // Returns null when no event is active or when no helper could be made for the active oid.
        uiThreadCheck();
        return getWritableDatabaseForDBContext(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT);
    }

    protected DatabaseHelper getAppDatabaseOpenHelper()
    {
        synchronized (APP_DB_MUTEX)
        {
            if (appDatabaseHelper == null)
            {
                appDatabaseHelper = new AppDatabaseOpenHelper(ApplicationDelegate.getContext());
            }
            return appDatabaseHelper;
        }
    }

    /**
     * This will make sure we have a DB Helper for the event of the given context.
     */
    public DatabaseHelper getEventDatabaseOpenHelper(DBContext dbContext)
    {
        DatabaseHelper localEventDatabaseHelper = null;
        String eventDbOid = dbContext.getEventOid() != null ?  dbContext.getEventOid() : null;

        if (eventDbOid != null)
        {
            synchronized (EVENT_DB_MUTEX)
            {
                // A helper whose getDBName() is null is logged and not cached, so a later call for
                // the same oid tries again.
                if (eventDatabases.get(eventDbOid) == null)
                {
                    EventDatabaseOpenHelper eventDatabaseHelper = new EventDatabaseOpenHelper(ApplicationDelegate.getContext(), eventDbOid);
                    if (eventDatabaseHelper.getDBName() == null)
                    {
                        CCLogger.warn(TAG, "getEventDatabaseOpenHelper: ", "attempted to open event database without event");
                        return localEventDatabaseHelper;
                    }
                    eventDatabases.put(eventDbOid, eventDatabaseHelper);
                }
                localEventDatabaseHelper = eventDatabases.get(eventDbOid);
            }
        }
        // A context with a null event oid returns null without taking the lock.
        return localEventDatabaseHelper;
    }

    /**
     * Returns a DatabaseHelper for a given context type
     *
     * @param dbContextType - The type of database requested, App or current Event
     * @return a DatabaseHelper
     */
    protected DatabaseHelper getDatabaseOpenHelper(com.pelnenix.bearing.client.annotation.DBContext.DBContextType dbContextType)
    {
        DatabaseHelper returnOpenHelper = null;
        if (com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP == dbContextType)
        {
            returnOpenHelper = getAppDatabaseOpenHelper();
        }
        else
        {
            // The event context comes from activeEventOid, so with no active event this returns
            // null.
            DBContext dbContext = getCurrentDbContext();
            returnOpenHelper = dbContext == null ? null : getDatabaseOpenHelper(dbContext);
        }
        return returnOpenHelper;
    }

    protected DatabaseHelper getDatabaseOpenHelper(DBContext dbContext)
    {
        DatabaseHelper toReturn;
        //App
        if (dbContext instanceof DBContext.AppDb)
        {
            toReturn = getAppDatabaseOpenHelper();
        }
        //Event
        else
        {
            toReturn = getEventDatabaseOpenHelper(dbContext);
        }
        return toReturn;
    }

    /**
     * Keyed by event oid and guarded by EVENT_DB_MUTEX; helpers for several events can be cached
     * at the same time.
     */
    private final Map<String, DatabaseHelper> eventDatabases = new HashMap<String, DatabaseHelper>();

    public void closeEventDatabase(String eventDatabaseOid)
    {
        // A null oid is only logged; nothing is closed.
        if (eventDatabaseOid == null)
        {
            CCLogger.warn(TAG, "event oid is null");
        }
        else
        {
            DBContext.EventDb dbContext = new DBContext.EventDb(eventDatabaseOid);
            closeEventDatabase(dbContext);
        }
    }

    public void closeEventDatabase(DBContext dbContext)
    {
        if (DEBUG)
        {
            CCLogger.log(TAG,
                         "closeEventDatabase",
                         String.format("event oid = %s, _eventDatabaseHelper is open : %s ", StorageManager.getEventDatabaseOid(), eventDatabases.get(dbContext.getEventOid()) != null));
        }

        synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT))
        {
            // The helper is closed and removed, so the next getEventDatabaseOpenHelper for this
            // oid builds a new one; an oid not in the map is ignored.
            if (eventDatabases.get(dbContext.getEventOid()) != null)
            {
                eventDatabases.get(dbContext.getEventOid()).close();
                eventDatabases.remove(dbContext.getEventOid());
            }
        }
    }

    /**
     * Closes the app database and releases its helper.
     */
    public void closeAppDatabase()
    {
        if (DEBUG)
        {
            CCLogger.log(String.format("%s:closeAppDatabase", this.getClass().getSimpleName()));
        }

        synchronized (getMutexObject(com.pelnenix.bearing.client.annotation.DBContext.DBContextType.APP))
        {
            if (this.appDatabaseHelper != null)
            {
                appDatabaseHelper.close();
                this.appDatabaseHelper = null;
            }
        }
    }

    public void forceReloadDatabase(DBContext dbContext)
    {
        synchronized (EVENT_DB_MUTEX)
        {
            // Acts on the helper cached for activeEventOid, then resets the app helper and finally
            // invalidates the EntityMetadata cache.
            if (eventDatabases.get(activeEventOid) != null)
            {
                eventDatabases.get(activeEventOid).close();
                eventDatabases.remove(activeEventOid);
            }
        }
        this.forceReloadAppDatabase();
        EntityMetadata.invalidateCache();
    }

    /**
     * Same effect as closeAppDatabase without the debug log: the next getAppDatabaseOpenHelper
     * builds a new helper.
     */
    public void forceReloadAppDatabase()
    {
        synchronized (APP_DB_MUTEX)
        {
            if (appDatabaseHelper != null)
            {
                this.appDatabaseHelper.close();
                this.appDatabaseHelper = null;
            }
        }
    }

    public static void initAssetFileSystem()
    {
        String assetPath = FileManager.getAssetAbsolutePath();
        try
        {
            File path = new File(assetPath);

            if ( path.exists() == false )
            {
                boolean value = path.mkdirs();
                // A mkdirs failure is only logged; the method goes on to create the marker file.
                if ( value == false )
                {
                    CCLogger.error("StorageManager failed to make asset file path directory");
                }
            }
            // create .nomedia file to prevent media scanning
            File nomedia = new File(assetPath + ".nomedia");
            // The name is joined to assetPath with no separator, so assetPath is expected to end
            // with one. createNewFile returns false when the file already exists, so the debug
            // message appears only on first creation.
            if (nomedia.createNewFile() && DEBUG)
            {
                CCLogger.log("----------created .nomedia file to prevent media indexing----------");
            }
        }
        catch (Exception ex)
        {
            // IO or security failures are logged and reported to ErrorTracker, not rethrown, so
            // the caller continues.
            CCLogger.error(TAG,
                           "initAssetFileSystem",
                           String.format("Error - failed to create .nomedia file. assetPath = %s Error message = %s", assetPath, ex.getLocalizedMessage()),
                           ex);
            ErrorTracker.logSilentException(StorageManager.class, ex);
        }
    }

    private DBContext getCurrentDbContext()
    {
        return activeEventOid == null ? null : new DBContext.EventDb(activeEventOid);
    }

    /**
     * Returns whether the caller is on the main thread and only logs at verbose level; neither
     * call site in this class uses the return value.
     */
    public static boolean uiThreadCheck()
    {
        boolean bool;
        if (isOnUIThread())
        {
            bool = true;
            CCLogger.verbose(TAG, "query: ", String.format("database access from UI thread.  This is known to cause lockups.  In the future this will throw an exception."));
        }
        else
        {
            bool = false;
        }
        return bool;
    }

    private static boolean isOnUIThread()
    {
        // The main thread is identified by comparing the main Looper's thread with the current
        // thread.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

}

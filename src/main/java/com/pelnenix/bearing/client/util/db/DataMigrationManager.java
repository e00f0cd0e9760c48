package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

/**
 * Tells whether the app database must be made again from the bundled one: when the version recorded
 * for it is not the version this build bundles.
 */
public class DataMigrationManager
{
    /**
     * The bundled app database's version; StartupService records it once the database is made.
     */
    public static final int APP_DB_VERSION = 114;

    private static DataMigrationManager instance;

    private DataMigrationManager()
    {
    }

    public static synchronized DataMigrationManager getInstance()
    {
        if (instance == null)
        {
            instance = new DataMigrationManager();
        }
        return instance;
    }

    public boolean databaseRecopyNeeded()
    {
        return PreferencesHelper.getAppDbVersion() != APP_DB_VERSION;
    }
}

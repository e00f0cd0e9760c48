package com.pelnenix.bearing.client.util.db;

import android.content.Context;

/**
 * The app database: the event directory, app settings, the user and the table-to-model mapping.
 */
public class AppDatabaseOpenHelper extends DatabaseHelper
{
    public static final String DB_NAME = "app.sqlite3";

    public AppDatabaseOpenHelper(Context context)
    {
        super(context);
    }

    @Override
    public String getDBName()
    {
        return DB_NAME;
    }

    @Override
    protected String getSchemaAssetName()
    {
        return "db/app_schema.sql";
    }
}

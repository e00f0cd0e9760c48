/*
 * Exposes six game tables as content URIs under one authority. A static UriMatcher maps each
 * "game/<resource>/" path and its "game/<resource>/#" item form to an integer code. getTableName
 * folds each pair of codes into one table name and rejects any other URI. Each CRUD method
 * resolves the table, runs the SQL through the instrumentation wrapper on the shared static helper
 * that onCreate creates, and notifies observers of the request URI when rows change. An item URI
 * selects the same table as its collection URI, and the id in the path does not narrow the
 * operation, so callers filter through selection.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class GameContentProvider extends ContentProvider {

    /**
     * Collection codes are 10x and item codes are 20x with the same last digit; getTableName only
     * relies on each pair resolving to one table.
     */
    private static final int ACHIEVEMENTS = 100;
    private static final int ACHIEVEMENT_ID = 200;
    private static final int CATEGORIES = 101;
    private static final int CATEGORY_ID = 201;
    private static final int GAME_INFO = 102;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTION_ID = 203;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYERS = 105;
    private static final int PLAYER_ID = 205;

    /**
     * The matcher registrations and getUri both use this authority, so the URIs built by getUri
     * are ones this provider matches.
     */
    private static final String AUTHORITY = "com.pelnenix.appzKdGybuBUF.game.provider";

    /**
     * This is static, so every instance shares the helper that the most recent onCreate assigned;
     * it is null until onCreate has run.
     */
    private static GameDatabaseHelper database;
    /**
     * The NO_MATCH root makes unregistered URIs return -1, which falls to the default branch in
     * getTableName and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENT_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTION_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYERS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ID);
    }

    private static String getBasePath(String resourceName) {
        return "game/" + resourceName + "/";
    }

    /**
     * In UriMatcher "#" matches one numeric segment, so "game/achievements/#" matches an item path
     * such as "game/achievements/7".
     */
    private static String getItemBasePath(String resourceName) {
        return getBasePath(resourceName) + "#";
    }

    public static Uri getUri(String resourceName) {
        return Uri.parse("content://" + AUTHORITY + "/" + getBasePath(resourceName));
    }

    @Override
    public boolean onCreate() {
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);
        // The first call to getWritableDatabase opens or creates the file, which runs the helper's
        // onCreate, onUpgrade and onOpen hooks before the query.
        SQLiteDatabase db = database.getWritableDatabase();
        // The two nulls are groupBy and having, so the projection, selection and sort order come
        // straight from the caller.
        Cursor cursor = SQLiteInstrumentation.query(db,tableName, projection, selection, selectionArgs, null, null, sortOrder);
        if(cursor != null) {
            // Registering the request URI lets the notifyChange calls in insert, update, delete
            // and bulkInsert reach observers of this cursor, provided the URIs match.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        long rowId = SQLiteInstrumentation.insert(db,tableName, null, values);

        // SQLite's insert returns -1 on failure, so the caller gets Uri.EMPTY instead of null and
        // no change is broadcast.
        Uri returnUri = Uri.EMPTY;
        if(rowId >= 0) {
            // This builds the URI from the table name, which works because every table name equals
            // the resource name registered in the matcher.
            returnUri = ContentUris.withAppendedId(getUri(tableName), rowId);

            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int deletedRows = SQLiteInstrumentation.delete(db,tableName, selection, selectionArgs);
        // Observers are notified only when at least one row changed, so an empty delete does not
        // make cursors requery.
        if(deletedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deletedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        int updatedRows = SQLiteInstrumentation.update(db,tableName, values, selection, selectionArgs);
        if(updatedRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return updatedRows;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        int rowsInserted = 0;
        // All inserts share one transaction: if insertOrThrow throws, the exception skips
        // setTransactionSuccessful and endTransaction in the finally block rolls back the whole
        // batch.
        db.beginTransaction();
        try {
            for (ContentValues values: contentValues) {
                long rowId = SQLiteInstrumentation.insertOrThrow(db,tableName,null,values);
                if( rowId < 0) {
                    // A negative id stops the loop; the rows inserted before it are still
                    // committed below.
                    break;
                }
                rowsInserted ++;
            }
            if (rowsInserted >= 0) {
                // Without this mark, endTransaction in the finally block would roll back every
                // insert in the batch.
                db.setTransactionSuccessful();
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } finally {
            db.endTransaction();
        }

        return rowsInserted;
    }

    /**
     * Both the collection code and the item code of a resource map to the same table, for example
     * ACHIEVEMENT_ID and ACHIEVEMENTS both resolve to "achievements".
     */
    private String getTableName(Uri uri) {
        int uriType = uriMatcher.match(uri);
        String tableName = null;
        switch (uriType) {
            case ACHIEVEMENT_ID:
            case ACHIEVEMENTS:
                tableName = GameDatabaseHelper.TABLE_ACHIEVEMENTS;
                break;
            case CATEGORY_ID:
            case CATEGORIES:
                tableName = GameDatabaseHelper.TABLE_CATEGORIES;
                break;
            case GAME_INFO_ID:
            case GAME_INFO:
                tableName = GameDatabaseHelper.TABLE_GAME_INFOS;
                break;
            case RULE_ACTION_ID:
            case RULE_ACTIONS:
                tableName = GameDatabaseHelper.TABLE_RULE_ACTIONS;
                break;
            case PLAYER_ID:
            case PLAYERS:
                tableName = GameDatabaseHelper.TABLE_PLAYER;
                break;
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS:
                tableName = GameDatabaseHelper.TABLE_PLAYER_PROGRESS;
                break;
            default:
                // Unmatched URIs fail here, before any database access, so no operation runs on an
                // unknown table.
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
        return tableName;
    }
}

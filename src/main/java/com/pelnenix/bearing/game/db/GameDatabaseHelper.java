/*
 * Builds and maintains the SQLite schema of "game.db" for six game tables, gated by the "game"
 * feature flag in ApplicationSettings. onCreate creates the tables only while the flag is on.
 * onOpen runs onCreate later if the flag is on and the player table is missing, which covers a
 * database that was first created with the flag off. onUpgrade drops the game tables and recreates
 * them, so their stored rows are lost on a version bump. The table-name constants are public
 * because the content provider maps its URIs onto them.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

public class GameDatabaseHelper extends SQLiteOpenHelper{
    public static final String TABLE_ACHIEVEMENTS = "achievements";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_GAME_INFOS = "game_info";
    public static final String TABLE_RULE_ACTIONS = "rule_actions";

    public static final String TABLE_PLAYER = "player";
    public static final String TABLE_PLAYER_PROGRESS = "player_progress";

    /**
     * Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade the next time the database is
     * opened.
     */
    private static final String DATABASE_NBAME = "game.db";
    private static final int DATABASE_VERSION = 9;

    public GameDatabaseHelper(Context context) {
        super(context, DATABASE_NBAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // With the game feature off, no tables are created; onOpen creates them once it is on.
        if (!ApplicationSettings.isFeatureEnabled("game")) {return;}
        // Plain CREATE TABLE fails if the table already exists, which is why onOpen calls onCreate
        // only when the player table is absent.
        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_ACHIEVEMENTS  +

                " (event_oid varchar(255) NOT NULL" +
                ",uid varchar(255) NOT NULL" +
                ",category_uid  varchar(255) NOT NULL" +
                ",name varchar(255) NOT NULL" +
                ",completion_title varchar(255) NOT NULL" +
                ",completion_text text" +
                ",points INTEGER" +
                ",position INTEGER" +
                ")");

        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_CATEGORIES +

                " (event_oid varchar(255) NOT NULL" +
                ",uid varchar(255) NOT NULL" +
                ",name varchar(255) NOT NULL" +
                ",position INTEGER" +
                ")");

        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_GAME_INFOS +

                " (event_oid varchar(255) NOT NULL" +
                ",enabled INTEGER" +
                ",ends_at datetime" +
                ",end_date datetime" +
                ",end_time datetime" +
                ",time_zone varchar(255)" +
                ")");

        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_RULE_ACTIONS +

                "(event_oid varchar(255) NOT NULL" +
                ",achievement_uid varchar(255) NOT NULL" +
                ",trigger_name varchar(255) NOT NULL" +
                ",times INTEGER" +
                ")");

        // The booleans here and the INTEGER flag in game_info are stored as SQLite numbers, so
        // readers see them as 0 or 1.
        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_PLAYER +

                " (event_oid varchar(255) NOT NULL" +
                ",uuid varchar(255)" +
                ",anonymous_access_token varchar(255)" +
                ",rank integer" +
                ",score integer" +
                ",player_visible boolean" +
                ",game_opt_out boolean" +
                ")");

        SQLiteInstrumentation.execSQL(database,"CREATE TABLE " + TABLE_PLAYER_PROGRESS +

                " (event_oid varchar(255) NOT NULL" +
                ",player_uuid varchar(255) NOT NULL" +
                ",achievement_uid varchar(255) NOT NULL" +
                ",trigger_name varchar(255) NOT NULL" +
                ",total INTEGER" +
                ",completed INTEGER" +
                ")");
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        // The flag is checked first, so sqlite_master is only queried when the feature is on; a
        // count of zero for the player table means the schema was never built.
        if (ApplicationSettings.isFeatureEnabled("game")
                && DatabaseUtils.queryNumEntries(database, "sqlite_master", "type = 'table' AND name = ?", new String[] {TABLE_PLAYER}) == 0) {
            onCreate(database);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // With the flag off nothing is dropped, yet SQLiteOpenHelper still records the new
        // version, so a later onOpen creates the tables once the flag is on.
        if (!ApplicationSettings.isFeatureEnabled("game")) {return;}
        // Each table is dropped with IF EXISTS, so tables that were never created, such as those
        // from a database made with the flag off, do not make the upgrade fail.
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_ACHIEVEMENTS );
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_CATEGORIES );
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_GAME_INFOS );
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_RULE_ACTIONS );
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_PLAYER );
        // The user_progress table is dropped only when upgrading from version 1.
        if(oldVersion == 1){
            SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS user_progress");
        }
        SQLiteInstrumentation.execSQL(database,"DROP TABLE IF EXISTS " + TABLE_PLAYER_PROGRESS );

        // The tables are rebuilt with the current schema and start empty; the game data is
        // expected to be loaded again through the provider.
        onCreate(database);

    }
}

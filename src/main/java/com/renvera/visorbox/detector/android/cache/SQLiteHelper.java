/*
 * Creates and migrates the local SQLite file that holds two key-value tables, point_cache and
 * box_hardware_cache. Each table maps a text id, its primary key, to a JSON string. DataCache
 * opens the file once and reads, replaces and deletes rows by id.
 */
package com.renvera.visorbox.detector.android.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvera.visorbox.detector.android.BuildConfig;

import timber.log.Timber;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String INTERNAL_DATABASE_NAME = "vbdetector.db";
    /**
     * The version comes from the build configuration. Raising it makes SQLiteOpenHelper call
     * onUpgrade on the next open.
     */
    private static final int DATABASE_VERSION = BuildConfig.DATABASE_VERSION;

    public static final String TABLE_POINT_CACHE = "point_cache";
    public static final String TABLE_BOX_HARDWARE_CACHE = "box_hardware_cache";

    public static final String CACHE_ID = "id";
    public static final String CACHE_DATA = "data";
    /**
     * DataCache looks up the data column by name with getColumnIndexOrThrow, so reads do not
     * depend on this column order.
     */
    public static final String[] TABLE_CACHE_ALL_COLUMNS = new String[] { CACHE_ID, CACHE_DATA };

    // Table creation and deletion SQL statements
    public static final String CREATE_POINT_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_POINT_CACHE
        + "(" + CACHE_ID + " text primary key, " + CACHE_DATA + " text not null);";
    public static final String CREATE_BOX_HARDWARE_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_BOX_HARDWARE_CACHE
        + "(" + CACHE_ID + " text primary key, " + CACHE_DATA + " text not null);";
    public static final String DROP_POINT_CACHE_TABLE = "DROP TABLE IF EXISTS " + TABLE_POINT_CACHE + ";";
    public static final String DROP_BOX_HARDWARE_CACHE_TABLE = "DROP TABLE IF EXISTS " + TABLE_BOX_HARDWARE_CACHE + ";";

    public SQLiteHelper(Context context) {
        super(context, INTERNAL_DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_POINT_CACHE_TABLE);
        database.execSQL(CREATE_BOX_HARDWARE_CACHE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Timber.d("onUpgrade: " + oldVersion + " / " + newVersion);
        // The blocks run cumulatively. From version 4 or lower both run, so vb_cache is dropped
        // and the tables created by the first block are recreated empty by the second. From
        // version 5 only the second block runs, which clears both caches. From 6 upward nothing
        // changes.
        if (oldVersion <= 4) {
            database.execSQL("DROP TABLE IF EXISTS vb_cache;");
            database.execSQL(CREATE_POINT_CACHE_TABLE);
            database.execSQL(CREATE_BOX_HARDWARE_CACHE_TABLE);
        }

        if (oldVersion <= 5) {
            database.execSQL(DROP_POINT_CACHE_TABLE);
            database.execSQL(CREATE_POINT_CACHE_TABLE);
            database.execSQL(DROP_BOX_HARDWARE_CACHE_TABLE);
            database.execSQL(CREATE_BOX_HARDWARE_CACHE_TABLE);
        }
    }
}

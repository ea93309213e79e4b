/*
 * Keeps beacon records in a single SQLite table in beacons.db, version 1. Callers build the
 * adapter, call open to get the writable database, then add, update, list or disable rows, and
 * close when done. Every data method uses the db field that open sets, so open must come first.
 */
package com.welvatix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's beacons, kept in one SQLite table.
 */
public class DBBeaconsAdapter {

    private static final String DATABASE_NAME = "beacons.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BEACONS = "beacons";

    /**
     * Columns in the order a full-row query returns them, _id at index 0 through timeout at 10;
     * the beacon test reads the cursor by these indexes.
     */
    private static final String CREATE_BEACONS = "CREATE TABLE " + TABLE_BEACONS + " (_id INTEGER PRIMARY KEY, enabled INTEGER, "
            + "uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, "
            + "distance TEXT, timeout INTEGER)";

    private final DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_BEACONS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public DBBeaconsAdapter(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public DBBeaconsAdapter open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void disableAllBeacons() {
        ContentValues values = new ContentValues();
        // SQLite stores the boolean as an integer, so every row ends with enabled 0; as the beacon
        // test shows, rows no longer listed stay at 0.
        values.put("enabled", false);
        db.update(TABLE_BEACONS, values, null, null);
    }

    public Cursor getAllBeacons() {
        // All columns of all rows, in no set order; the caller owns the cursor and must close it.
        return db.query(TABLE_BEACONS, null, null, null, null, null, null);
    }

    public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // The caller supplies the primary key; inserting an _id that already exists fails, and
        // insert then returns -1 rather than throwing.
        values.put("_id", id);
        return db.insert(TABLE_BEACONS, null, values);
    }

    public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = beaconValues(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
        // Returns the number of rows changed: 0 when no row has this _id, so updating never
        // creates a beacon.
        return db.update(TABLE_BEACONS, values, "_id = ?", new String[] { String.valueOf(id) });
    }

    private static ContentValues beaconValues(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
            String message, String redirectUrl, String distance, int timeout) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled);
        values.put("uuid", uuid);
        values.put("major", major);
        values.put("minor", minor);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("message", message);
        values.put("redirect_url", redirectUrl);
        values.put("distance", distance);
        values.put("timeout", timeout);
        return values;
    }
}

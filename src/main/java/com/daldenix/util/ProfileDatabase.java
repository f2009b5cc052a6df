/*
 * Stores the swiper profile in a one-column SQLite table that holds only its model number.
 * initializeDB must run before any other database call, because it creates the helper and opens
 * db. updateProfileFromDB loads the first row into the profile held in memory, and getProfile and
 * setProfile read and replace that profile. insertResultIntoDB replaces the table's contents with
 * that profile's model number.
 */
package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * Keeps the swiper profile that auto-config found, so later starts connect with it.
 */
public class ProfileDatabase {

    private static final String DATABASE_NAME = "unimag_profile.db";
    private static final String TABLE_PROFILE = "profile";
    private static final String KEY_MODEL_NUMBER = "model_number";

    private final Context context;
    private SQLiteOpenHelper helper;
    private SQLiteDatabase db;
    private StructConfigParameters profile;

    public ProfileDatabase(Context context) {
        this.context = context;
    }

    public void initializeDB() {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only the model number has a column, so no other profile setting survives a
                // restart.
                db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (" + KEY_MODEL_NUMBER + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        db = helper.getWritableDatabase();
    }

    /** A stored profile is used in place of a new auto-config. */
    public boolean getIsUseAutoConfigProfile() {
        return updateProfileFromDB();
    }

    public boolean updateProfileFromDB() {
        try (Cursor cursor = db.query(TABLE_PROFILE, new String[]{KEY_MODEL_NUMBER}, null, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return false;
            }
            // A new profile replaces any held one, and only its model number is filled from the
            // row.
            profile = new StructConfigParameters();
            profile.setModelNumber(cursor.getString(0));
            return true;
        }
    }

    public StructConfigParameters getProfile() {
        return profile;
    }

    public void setProfile(StructConfigParameters profile) {
        this.profile = profile;
    }

    public void insertResultIntoDB() {
        ContentValues values = new ContentValues();
        values.put(KEY_MODEL_NUMBER, profile.getModelNumber());
        // Deleting first keeps the table at a single row, so the next load reads this profile.
        db.delete(TABLE_PROFILE, null, null);
        db.insert(TABLE_PROFILE, null, values);
    }

    public void closeDB() {
        if (helper != null) {
            helper.close();
        }
    }
}

package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daldenix.type.Event;

/**
 * Key/value settings stored in global_settings inside VBOTouch.db. The scan log and sold ticket
 * adapters use the same file. Whichever helper creates the file runs only its own onCreate, so
 * this table may exist only after createTablesIFNotExists.
 */
public class GlobalDBAdapter {


	public static final String KEY_ID = "_id";
	public static final String KEY_META_KEY = "meta_key";
	/**
	 * Column indexes follow table order, which matches the projection in getKeyMetaValue: _id 0,
	 * meta_key 1, meta_value 2.
	 */
	public static final int META_KEY_COLUMN = 1;

	public static final String KEY_META_VALUE = "meta_value";
	public static final int META_VALUE_COLUMN = 2;

	/**
	 * Database creation sql statement
	 * Query to create table
	 * global_settings :
	 * ===================
	 * _id             |  Primary key , auto increment
	 * META_KEY        |  name of field
	 * META_VALUE      |  value of corresponding field
	 */

	private static final String DATABASE_CREATE =
			"create table if not exists global_settings "
					+ "(_id integer primary key autoincrement, "
					+ KEY_META_KEY + " TEXT not null, "
					+ KEY_META_VALUE + " TEXT not null);";

	public static final String DATABASE_NAME = "VBOTouch.db";
	private static final String DATABASE_TABLE = "global_settings";
	/**
	 * Must match the other adapters on VBOTouch.db. A different number on the same file makes the
	 * helper try to upgrade or downgrade on open.
	 */
	public static final int DATABASE_VERSION = 2;

	// Variable to hold the database instance
	private SQLiteDatabase db;
	// Context of the application using the database.
	private final Context context;
	// Database open/upgrade helper
	private myDbHelper dbHelper;

	public GlobalDBAdapter(Context _context) {
		context = _context;
		dbHelper = new myDbHelper(context, DATABASE_NAME,
		                          null, DATABASE_VERSION);
	}

	/**
	 * db stays null until this runs, so every other method needs open() first. This may create or
	 * upgrade the file.
	 */
	public GlobalDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Needed when another adapter created the shared file, because this helper's onCreate then
	 * never runs.
	 */
	public void createTablesIFNotExists() {
		db.execSQL(DATABASE_CREATE);
	}

	public void close() {
		db.close();
	}


	// Insert a new global settings
	public long insertEntry(String meta_key, String meta_value) {
		// Create a new row of values to insert.
		ContentValues newGlobalSettingsValues = new ContentValues();
		// Assign values for key and value.
		newGlobalSettingsValues.put(KEY_META_KEY, meta_key);
		// meta_key has no uniqueness rule, so inserting the same key twice adds a second row.
		// Returns -1 if the insert fails, for example on a null value in a not-null column.
		newGlobalSettingsValues.put(KEY_META_VALUE, meta_value);
		// Insert the row.
		return db.insert(DATABASE_TABLE, null, newGlobalSettingsValues);
	}

	public boolean isKeyExist(String meta_key) {
		boolean keyExist = false;
		// True when at least one row has the key, duplicates included. A null key is bound as the
		// text "null".
		Cursor cursor = db.query(true, DATABASE_TABLE, new String[]{KEY_ID},KEY_META_KEY + "=?",new String[]{String.valueOf(meta_key)}, null, null, null, null);
		if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
			keyExist = true;
		}
		cursor.close();

		return keyExist;
	}

	public boolean isMatched(String mkey,String mvalue) {
		boolean isMatched = false;
		// Key and value must both match. SQLite's default comparison is case sensitive for TEXT.
		Cursor cur = db.query(true, DATABASE_TABLE, new String[]{KEY_ID},KEY_META_KEY +"=?"+" and "+KEY_META_VALUE +"=?", new String[]{String.valueOf(mkey), String.valueOf(mvalue)}, null, null, null, null);
		if ((cur.getCount() > 0) && cur.moveToFirst()) {
			isMatched = true;
		}
		if(cur!=null)cur.close();
		return isMatched;
	}

	// Remove a setting based on its meta key
	public boolean removeEntry(String meta_key) {
		// Removes every row with this key, duplicates included. Returns true if at least one row
		// went.
		return db.delete(DATABASE_TABLE, KEY_META_KEY + "=?", new String[]{String.valueOf(meta_key)}) > 0;
	}

	// Get meta_value based on its meta key
	public String getKeyMetaValue(String META_KEY) {
		// Specify the columns we want to include in the result.
		String[] result_columns = new String[]{KEY_ID, KEY_META_KEY, KEY_META_VALUE};

		// Where clause matching the given meta key.
		String where = KEY_META_KEY + "=?";

		// An absent key yields an empty string, not null.
		String value = "";

		// Search for the result.
		Cursor cursor = db.query(true, DATABASE_TABLE, result_columns, where, new String[]{String.valueOf(META_KEY)}, null, null, null, null);

		if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
			// With duplicate keys no order is given, so which row's value comes back is not fixed.
			value = cursor.getString(META_VALUE_COLUMN);
		}
		cursor.close();

		return value;
	}

	// Returns an empty event
	public Event getEntry(long _rowIndex) {
		return new Event();
	}

	// Update the value of an existing setting
	public int updateEntry(String key, String meta_value) {
		// Specify the where clause that will limit our results.
		String where = KEY_META_KEY + "=?";

		// Create a new row of values to insert.
		ContentValues newValue = new ContentValues();
		// Assign values for each row.
		newValue.put(KEY_META_VALUE, meta_value);

		// Update the row with the specified key with the new values.
		return db.update(DATABASE_TABLE, newValue, where, new String[]{String.valueOf(key)});
	}

	/**
	 * Only the first adapter to open a version 1 file runs its onUpgrade. The file is then at
	 * version 2, and the other adapters' onUpgrade does not run for it.
	 */
	private static class myDbHelper extends SQLiteOpenHelper {

		public myDbHelper(Context context, String name,
		                  SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DATABASE_CREATE);
		}

		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Log the version upgrade.
			Log.w("TaskDBAdapter", "Upgrading from version global "
					+ _oldVersion + " to "
					+ _newVersion + ", which will destroy all old data");

			/*Adds the time_stamp column to the scan_log table*/
			_db.execSQL("ALTER TABLE scan_log  ADD COLUMN time_stamp TEXT");
		}
	}
}

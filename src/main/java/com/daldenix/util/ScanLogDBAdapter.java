/*
 * Records barcode scans per event and event date in the scan_log SQLite table, and answers count,
 * lookup and check-in/check-out questions over it. Callers construct the adapter and call open()
 * to set db, optionally call createTablesIFNotExists(), then query or write, and call close() at
 * the end; every query method uses db and fails if open() has not run. verifyBCAndUpdateDB
 * combines a lookup with updateEntry and getTimeStamp to flip a ticket between in and out. It
 * builds an XML reply and writes the status into the shared static
 * AppConstants.SERVER_RESPONSE_CODE. The database file name and version are the same as in the
 * sold-ticket adapter, so both use one file.
 */
package com.daldenix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.fenrotia.code.R;

public class ScanLogDBAdapter {


	/**
	 * Database creation sql statement
	 * Query to create table
	 * scan_log :
	 * ===================
	 * _id               |  Primary key, auto increment
	 * EVENTID           |  Event id
	 * EVENT_DATE_ID     |  Event date id
	 * BARCODE           |  Barcode as a key
	 * CHECK_TYPE        |  in, out, na
	 * DATE_TIME    |  In / out date and time
	 * TIMESTAMP    |  In / out timestamp
	 */

	public static final String
			KEY_ID = "_id";
	/**
	 * Each *_COLUMN index is the position of its column in the CREATE statement, with _id at 0. It
	 * is valid only for cursors whose projection lists the columns in that same order, such as the
	 * one from getAllLogEntries.
	 */
	public static final String KEY_EVENTID = "eventid";
	public static final int EVENTID_COLUMN = 1;
	public static final String
			KEY_EVENT_DATE_ID = "eventdateid";
	public static final int EVENT_DATE_ID_COLUMN = 2;
	public static final String
			KEY_BARCODE = "barcode";
	public static final int BARCODE_COLUMN = 3;
	public static final String
			KEY_CHECK_TYPE = "check_type";
	public static final int CHECK_TYPE_COLUMN = 4;

	public static final String KEY_DATE_TIME = "date_time";
	public static final int DATE_TIME_COLUMN = 5;

	public static final String KEY_TIMESTAMP = "time_stamp";
	public static final int TIMESTAMP_COLUMN = 6;

	/**
	 * Counts every row in scan_log across all events and dates; any failure, such as a missing
	 * table, yields 0 instead of an exception.
	 */
	public int getBarcodes() {
		int count;
		try {
			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, null, null, null, null, null);
			count = cursor.getCount();
		}
		catch (Exception e) {
			count = 0;
		}
		return count;
	}

	/**
	 * Removes all rows but keeps the table; errors are swallowed, so the caller gets no signal
	 * when nothing was deleted.
	 */
	public void DeleteBarcodes() {
		try {
			db.delete(DATABASE_TABLE, null, null);
		}
		catch (Exception e) {
		}
	}

	/**
	 * The table has no unique constraint on event id, event date id and barcode, so the same
	 * triple can appear in several rows; updateEntry then changes all of them and oldCheckType
	 * reports the last one.
	 */
	private static final String DATABASE_CREATE =
			"create table if not exists scan_log "
					+ "(_id INTEGER primary key autoincrement, "
					+ KEY_EVENTID + " INTEGER not null, "
					+ KEY_EVENT_DATE_ID + " INTEGER not null, "
					+ KEY_BARCODE + " TEXT, "
					+ KEY_CHECK_TYPE + " TEXT, "
					+ KEY_DATE_TIME + " TEXT, " +
					KEY_TIMESTAMP + " TEXT "+");";

	/**
	 * SQLiteOpenHelper runs onCreate only when the file is first created. Whichever helper opens
	 * this shared file first therefore creates only its own table, and the other adapters depend
	 * on createTablesIFNotExists.
	 */
	public static final String DATABASE_NAME = "VBOTouch.db";
	private static final String DATABASE_TABLE = "scan_log";
	public static final int DATABASE_VERSION = 2;

	// Variable to hold the database instance
	private SQLiteDatabase db;
	// Context of the application using the database.
	private final Context context;
	// Database open/upgrade helper
	private myDbHelper dbHelper;

	public ScanLogDBAdapter(Context _context) {
		context = _context;
		dbHelper = new myDbHelper(context, DATABASE_NAME,
		                          null, DATABASE_VERSION);
	}

	/**
	 * Must run before any other method, since every query uses the db assigned here;
	 * getWritableDatabase may create or upgrade the file through myDbHelper.
	 */
	public ScanLogDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	/**
	 * Needed after open() when another adapter created the shared file first, because this
	 * helper's onCreate then never runs; the IF NOT EXISTS clause makes repeated calls harmless.
	 */
	public void createTablesIFNotExists() {
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Returns the number of rows for the event and date, whatever their check type. On a query
	 * failure it shows the download-data toast and returns -1, so callers can tell a failure from
	 * an empty count of 0.
	 */
	public int getAllTickets(String eventid, String datetimeid) {
		int size = -1;

		try {

			String where_statement = KEY_EVENTID + "=?"
					+ " and " + KEY_EVENT_DATE_ID + "=?";
			String[] where_args = new String[]{String.valueOf(eventid), String.valueOf(datetimeid)};

			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, where_statement, where_args, null, null, null);
			size = cursor.getCount();
		}
		catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.please_download_data), Toast.LENGTH_SHORT).show();
		}
		return size;
	}

	/**
	 * Like getAllTickets but counts only rows whose check_type is lowercase 'in'; SQLite's default
	 * comparison is case-sensitive, so rows stored as 'IN' are not counted.
	 */
	public int getCheckedInTickets(String eventid, String datetimeid) {
		int size = -1;

		try {
			String where_statement = KEY_EVENTID + "=?"
					+ " and " + KEY_EVENT_DATE_ID + "=?" +
					" and " + KEY_CHECK_TYPE + " = 'in'";
			String[] where_args = new String[]{String.valueOf(eventid), String.valueOf(datetimeid)};

			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, where_statement, where_args, null, null, null);
			size = cursor.getCount();
		}
		catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.please_download_data), Toast.LENGTH_SHORT).show();
		}
		return size;
	}

	/**
	 * Counts rows with check_type 'out' for the event and date, returning -1 with a toast on
	 * failure.
	 */
	public int getCheckoutTickets(String eventid, String datetimeid) {
		int size = -1;

		try {
			String where_statement = KEY_EVENTID + "=?"
					+ " and " + KEY_EVENT_DATE_ID + "=?" +
					" and " + KEY_CHECK_TYPE + " = 'out'";
			String[] where_args = new String[]{String.valueOf(eventid), String.valueOf(datetimeid)};

			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, where_statement, where_args, null, null, null);
			size = cursor.getCount();
		}
		catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.please_download_data), Toast.LENGTH_SHORT).show();
		}
		return size;
	}

	/**
	 * Reads time_stamp from the first matching row: a null or empty value gives "", and a
	 * non-empty one is passed through Utilities.getDateTimeFromTimeStamp. With no matching row,
	 * moveToFirst fails and getString throws, so the toast shows and null is returned.
	 */
	public String getTimeStamp(String eventid, String datetimeid, String barcode) {
		String time_stamp = null;
		try {

			String where_statement = KEY_EVENTID + "= ?"
					+ " and " + KEY_EVENT_DATE_ID + "= ?" +
					" and " + KEY_BARCODE + " = ?";
			String[] where_args = new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)};

			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_TIMESTAMP}, where_statement, where_args, null, null, null);

			cursor.moveToFirst();
			if (cursor.getString(0) != null && !cursor.getString(0).isEmpty()) {
				Log.e("scanned time", cursor.getString(0));
				time_stamp = Utilities.getDateTimeFromTimeStamp(cursor.getString(0));
			} else {
				time_stamp = "";
			}
			cursor.close();
		}
		catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.please_download_data), Toast.LENGTH_SHORT).show();
		}
		return time_stamp;
	}


	/**
	 * Returns the raw date_time text of the first matching row, which may be null; a missing row
	 * throws inside the try, so the toast shows and null is returned.
	 */
	public String getDateTime(String eventid, String datetimeid, String barcode) {
		String dateandtime = null;
		try {

			String where_statement = KEY_EVENTID + "= ?"
					+ " and " + KEY_EVENT_DATE_ID + "= ?" +
					" and " + KEY_BARCODE + " = ?";
			String[] where_args = new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)};

			Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_DATE_TIME}, where_statement, where_args, null, null, null);

			cursor.moveToFirst();
			dateandtime = cursor.getString(0);
		}
		catch (Exception e) {
			Toast.makeText(context, context.getString(R.string.please_download_data), Toast.LENGTH_SHORT).show();
		}
		return dateandtime;
	}


	// Get all of the Event Log entries from the database.
	public Cursor getAllLogEntries(String eventid, String datetimeid) {

		// Rows with check type NA, or any value other than in and out, are left out of the result.
		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?"
				+ " and ( " + KEY_CHECK_TYPE + " = 'in'" + " or "
				+ KEY_CHECK_TYPE + " = 'out')";

		// The projection follows the table's column order, so the *_COLUMN constants index this
		// cursor directly; the caller owns the returned cursor and must close it.
		return db.query(DATABASE_TABLE, new String[]{
						KEY_ID,
						KEY_EVENTID,
						KEY_EVENT_DATE_ID,
						KEY_BARCODE,
						KEY_CHECK_TYPE,
						KEY_DATE_TIME,
						KEY_TIMESTAMP},
				where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(datetimeid)},
				null,
				null,
				null);
	}


	// Check log entry if bar code already exists
	public boolean isExist(String eventid, String datetimeid, String barcode) {
		// Unlike isExitsBarCode, this method lets a query error propagate to the caller.
		boolean exist = false;

		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?" +
				" and " + KEY_BARCODE + "=?";

		Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID}, where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)},
				null,
				null,
				null);

		if ((cursor.getCount() > 0) && cursor.moveToFirst()) {
			exist = true;
		}
		cursor.close();
		return exist;
	}

	/**
	 * Walks every row for the triple and keeps the check_type of the last row that is not null, so
	 * with duplicates the result depends on row order. An empty string means there was no row, or
	 * that every type was null.
	 */
	public String oldCheckType(String eventid, String datetimeid, String barcode) {
		String check_type = "";
		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?" +
				" and " + KEY_BARCODE + "=?";

		Cursor cur = db.query(DATABASE_TABLE,
				new String[]{KEY_ID, KEY_CHECK_TYPE}, where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)},
				null,
				null,
				null);

		if ((cur.getCount() > 0) && cur.moveToFirst()) {
			do {
				// check_type is the second column of this query
				if (!cur.isNull(1)) {
					check_type = cur.getString(1);
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return check_type;
	}

	// Insert a new Log entry on db
	public long insertEntry(String eventid, String datetimeid, String barcode, String check_type, String date_time,String timestamp) {

		// Create a new row of values to insert.
		ContentValues newPosValues = new ContentValues();
		// Assign values for each row.
		newPosValues.put(KEY_EVENTID, eventid);
		// All six values are stored as given, with no check that the barcode already exists. The
		// insert returns the new row id, or -1 when SQLite rejects the row, for example a null
		// eventid against the not-null column.
		newPosValues.put(KEY_EVENT_DATE_ID, datetimeid);
		newPosValues.put(KEY_BARCODE, barcode);
		newPosValues.put(KEY_CHECK_TYPE, check_type);
		newPosValues.put(KEY_DATE_TIME, date_time);
		newPosValues.put(KEY_TIMESTAMP, timestamp);

		// Insert the row.
		return db.insert(DATABASE_TABLE, null, newPosValues);
	}

	// Update an existing logentry
	public int updateEntry(String eventid, String datetimeid, String barcode, String check_type, String date_time,String time_stamp) {

		/**
		 * Specify the where clause that will limit our results.
		 */
		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?" +
				" and " + KEY_BARCODE + "=?";

		/* Create a new row of values to insert */

		ContentValues newPosValues = new ContentValues();
		// Assign values for each row.
		newPosValues.put(KEY_CHECK_TYPE, check_type);
		// The update applies to every row matching the triple and returns how many changed; the
		// count is 0 when the barcode was never inserted.
		newPosValues.put(KEY_DATE_TIME, date_time);
		newPosValues.put(KEY_TIMESTAMP, time_stamp);

		// Update the matching rows with the new values.
		return db.update(DATABASE_TABLE, newPosValues, where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)});
	}

	/**
	 * Changes only check_type and leaves date_time and time_stamp as they were.
	 */
	public int updateEntry(String eventid, String datetimeid, String barcode, String check_type) {

		/**
		 * Specify the where clause that will limit our results.
		 */
		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?" +
				" and " + KEY_BARCODE + "=?";

		/* Create a new row of values to insert */

		ContentValues newPosValues = new ContentValues();
		// Assign values for each row.
		newPosValues.put(KEY_CHECK_TYPE, check_type);

		// Update the matching rows with the new values.
		return db.update(DATABASE_TABLE, newPosValues, where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(datetimeid), String.valueOf(barcode)});
	}

	/**
	 * Toggles a scanned barcode between in and out for an event and date, and reports the outcome
	 * as an XML string that starts with the declaration. For checktype "in" (any case), a stored
	 * out or NA becomes in with status 1, and anything else gives status 3 plus the stored scan
	 * time. For any other checktype, a stored in or NA becomes out with status 2, and anything
	 * else gives status 4 with the scan time. With no matching row, only the declaration is
	 * returned and SERVER_RESPONSE_CODE is left untouched.
	 */
	public String verifyBCAndUpdateDB(String barcode, String checktype, int eventid, int eventdateid) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");

		String where_statement = KEY_EVENTID + "=?"
				+ " and " + KEY_EVENT_DATE_ID + "=?" +
				" and " + KEY_BARCODE + "=?";

		Cursor cur = db.query(DATABASE_TABLE,
				new String[]{KEY_ID, KEY_EVENTID, KEY_EVENT_DATE_ID,
						KEY_BARCODE, KEY_CHECK_TYPE}, where_statement,
				new String[]{String.valueOf(eventid), String.valueOf(eventdateid), String.valueOf(barcode)},
				null,
				null,
				null);

		try {
			while (cur.moveToNext()) {
				// CHECK_TYPE_COLUMN is 4, which matches the fifth entry of this projection (_id,
				// eventid, eventdateid, barcode, check_type). A null check_type throws on
				// equalsIgnoreCase; the catch below ends the loop and the XML built so far is
				// returned.
				String check_type = cur.getString(CHECK_TYPE_COLUMN);

				if (checktype.equalsIgnoreCase("in")) {
					if (check_type.equalsIgnoreCase("out") || check_type.equalsIgnoreCase("NA")) {
						stringBuilder.append("<Barcode><Status>1</Status>" +
								"<Name>ODS</Name>" +
								"<OrderID>#ODS</OrderID>" +
								"<Seat>ODS</Seat>" +
								"<NoOfSeat>1/1</NoOfSeat>" +
								"<IsTixPic>0</IsTixPic>" +
								"<TixPic></TixPic>" +
								"</Barcode>");
						// Each branch writes this shared static field; with duplicate rows, the
						// value left is the one from the last row processed.
						AppConstants.SERVER_RESPONSE_CODE = "1";
						// The pattern gives the day, the full month name, a four-digit year and
						// 12-hour time with an AM/PM marker. The same text is stored in date_time
						// and converted for time_stamp.
						String currentDate = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
						// Every row for the triple is updated at once, duplicates included.
						updateEntry(String.valueOf(eventid), String.valueOf(eventdateid), barcode, "in", currentDate, Utilities.getTimeStampFromDate(currentDate));
					} else {
						stringBuilder.append("<Barcode><Status>3</Status><ScanDate>");
						// getTimeStamp runs its own query and returns "" for an empty stored
						// stamp, or null when that lookup fails; StringBuilder appends the text
						// "null" in that case.
						stringBuilder.append(getTimeStamp(String.valueOf(eventid), String.valueOf(eventdateid), barcode));
						stringBuilder.append("</ScanDate></Barcode>");
						AppConstants.SERVER_RESPONSE_CODE = "3";
					}
				} else {
					// Any checktype other than "in", including "out" or an unknown word, takes
					// this branch.
					if (check_type.equalsIgnoreCase("in") || check_type.equalsIgnoreCase("NA")) {
						stringBuilder.append("<Barcode><Status>2</Status></Barcode>");
						AppConstants.SERVER_RESPONSE_CODE = "2";
						String currentDate = Utilities.getCurrentFormattedDate("d MMMM yyyy hh:mm:ss a");
						updateEntry(String.valueOf(eventid), String.valueOf(eventdateid), barcode, "out", currentDate, Utilities.getTimeStampFromDate(currentDate));
					} else {
						stringBuilder.append("<Barcode><Status>4</Status><ScanDate>");
						stringBuilder.append(getTimeStamp(String.valueOf(eventid), String.valueOf(eventdateid), barcode));
						stringBuilder.append("</ScanDate></Barcode>");
						AppConstants.SERVER_RESPONSE_CODE = "4";
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		cur.close();
		return stringBuilder.toString();
	}

	/**
	 * Same lookup as isExist, but it takes int ids and catches errors, returning false when the
	 * query fails.
	 */
	public boolean isExitsBarCode(String barcode, int eventid, int eventdateid) {

		boolean isBarcodeExits = false;
		try {

			String where_statement = KEY_EVENTID + "=?"
					+ " and " + KEY_EVENT_DATE_ID + "=?" +
					" and " + KEY_BARCODE + "=?";

			Cursor cur = db.query(DATABASE_TABLE,
					new String[]{KEY_EVENTID, KEY_EVENT_DATE_ID,
							KEY_BARCODE, KEY_CHECK_TYPE}, where_statement,
					new String[]{String.valueOf(eventid), String.valueOf(eventdateid), String.valueOf(barcode)},
					null,
					null,
					null);

			if ((cur.getCount() > 0) && cur.moveToFirst()) {
				isBarcodeExits = true;
			}
			cur.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isBarcodeExits;
	}

	/**
	 * Returns true when any row exists for the event id, whatever the date or barcode. The int is
	 * written straight into the where clause, so no selection arguments are passed.
	 */
	public boolean isEventIDSame(int eventid) {
		boolean isEventIDExits = false;
		try {

			String where_statement = KEY_EVENTID + "=" + eventid;
			Cursor cur = db.query(DATABASE_TABLE,
					new String[]{
							KEY_EVENTID,
							KEY_EVENT_DATE_ID,
							KEY_BARCODE,
							KEY_CHECK_TYPE},
					where_statement,
					null,
					null,
					null,
					null);

			if ((cur.getCount() > 0) && cur.moveToFirst()) {
				isEventIDExits = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return isEventIDExits;
	}

	/**
	 * Opens the shared database file; its onCreate creates only the scan_log table.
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
			Log.w("TaskDBAdapter", "Upgrading from version scan"
					+ _oldVersion + " to "
					+ _newVersion + ", which will destroy all old data");
			// Adds time_stamp to scan_log when moving to version 2; rows already in the table keep
			// their data and get a null time_stamp.
			_db.execSQL("ALTER TABLE scan_log  ADD COLUMN time_stamp TEXT");
			Log.w("TaskDBAdapter", "ALTER TABLE scan_log  ADD COLUMN time_stamp TEXT");
		}
	}
}
